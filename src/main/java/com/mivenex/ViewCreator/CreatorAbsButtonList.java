/*
 * Places a ButtonListView from its node's size and edge values and hands it the node plus a local
 * rectangle of the same pixel size to lay out its contents. updateField reads a data node. The
 * value under the configured field picks visibility through the visibile map, and for a visible
 * view the values of field, field1, field2 and so on are joined to pick a background image from
 * the image map. setTrans keeps _trans and the view's copy in step.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.ButtonListView;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsButtonList extends IViewCreator {

    TreeNode _node;
	int _input;
    ButtonListView _view;
    String _simg;

	public void onResize()
	{
        MyRelativeLayout lv_layout  = _parent;
        float width  = _node.getFloat("width");
        float height = _node.getFloat("height");

        if (width < 0.001)
            width  = _node.getFloat("right") - _node.getFloat("left");
        if (height < 0.001)
            height = _node.getFloat("bottom") - _node.getFloat("top");

        float x = lv_layout.getX(_node.getFloat("left"), width, height);
        float w = lv_layout.getW(width, width, height);
        float y = lv_layout.getY(_node.getFloat("top"), w, width, height);
        float h = lv_layout.getH(height, w, width, height);

        //--View resize
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rp.leftMargin = (int)x;
        rp.topMargin  = (int)y;
        rp.width = (int)w;
        rp.height = (int)h;
        _view.setLayoutParams(rp);
	}

    /**
     * The view's copy is updated only once the view exists; before create only _trans is set.
     */
    public void setTrans(String trans)
    {
        _trans = trans;
        if (_view != null)
            _view._trans = trans;
    }

    public int create(int idx, MyRelativeLayout layout, TreeNode node, Rect clips, float scale)
    {
        Rect dv = new Rect();

        super.create(idx, layout, node, clips, scale);

		//--2.init widget
        _node = node;
        _view = new ButtonListView(layout.getContext());
        if (_view == null)
            return -1;

        //--位置信息
        float width  = _node.getFloat("width");
        float height = _node.getFloat("height");

        if (width < 0.001)
            width  = node.getFloat("right") - node.getFloat("left");
        if (height < 0.001)
            height = node.getFloat("bottom") - _node.getFloat("top");

        float x = layout.getX(_node.getFloat("left"), width, height);
        float w = layout.getW(width, width, height);
        float y = layout.getY(_node.getFloat("top"), w, width, height);
        float h = layout.getH(height, w, width, height);

        //--View resize
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rp.leftMargin = (int)x;
        rp.topMargin  = (int)y;
        rp.width = (int)w;
        rp.height = (int)h;

        // dv is in the view's own coordinates, from 0,0 to the final pixel width and height.
        dv.left = 0;
        dv.top = 0;
        dv.right = rp.width;
        dv.bottom = rp.height;

        _view.initView(_node, dv);

		layout.addView(_view, rp);
		String hasspace = node.get("hasspace");
		if (hasspace.equals("1"))
			return (int)h;

		return 0;
    }

    public boolean setField(TreeNode node)
    {
        return true;
    }

    public boolean updateField(TreeNode node)
    {
        boolean ret = false;

		TreeNode vi = _node.node("visibile");
        String field = _node.get("field");
        // Without a field, visibility is never changed and ret stays false, so the method returns
        // true below without touching the background.
        if (! field.isEmpty())
        {
            boolean isVisibile = false;
            String s = node.get(field);
            // An empty data value is looked up under the key default, and a value with no mapping
            // falls back to visibile.default; e.g. a value of "on" with visibile.on set to "1"
            // shows the view.
            if (s.isEmpty())
                s = "default";
            String se  = vi.get(s);
            if (se.isEmpty())
                se = vi.get("default");
            // Only "1" or "true" in any case count as visible.
            if (se.equals("1") || se.equalsIgnoreCase("true"))
				isVisibile = true;

			if (isVisibile)
            {
				if (_view.getVisibility() != View.VISIBLE)
					_view.setVisibility(View.VISIBLE);	
                ret = true;
            }
            else if (_view.getVisibility() != View.GONE)
                    _view.setVisibility(View.GONE);
        }
        // A hidden view skips the image update and still reports true.
        if (! ret)
            return true;

        //--显示状态信息
        String si = "";
        TreeNode imgs = _node.node("image");
        String fi = _node.get("field");
		int i = 0;
		String s;
		// Joins the data values of field, field1, field2 and so on, stopping at the first empty
		// value; e.g. "on" and "2" give the key "on2".
		do
		{
			s = node.get(fi);
            si += s;
            i ++;
			fi = _node.get("field" + i);
		} while (! s.isEmpty());
		if (si.isEmpty())
			si = "default";
		String simg = imgs.get(si);
		if (simg.isEmpty())
			simg = imgs.get("default");
		// When neither the key nor default has an image, the background is cleared and _simg
		// reset, so the next image found is applied.
		if (simg.isEmpty())
        {
            _simg = null;
            _view.setBackgroundResource(0);
        }
        else if (! simg.equals(_simg))
        {
            _simg = simg;
            _view.setBackgroundDrawable( AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), simg) );
        }

        return ret;
    }
    public String getLabel()
    {
		return null;
    }
    public boolean verify()
	{
		return false;
	}
}
