/*
 * Places a ButtonSelectView sized from its node, clamps it to the space left below the clip top,
 * and passes it the node and a local rectangle to build its choices. setField copies the selected
 * value into a data node under the configured field name, plus any alert message the view reports.
 * saveField writes the same value to the node's binding through ViewHelper. onResize recomputes
 * placement and, unlike create, can derive a missing height from hrate.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.ButtonSelectView;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsButtonSelect extends IViewCreator {

    TreeNode _node;
    ButtonSelectView _view;
	int _input;
    String _simg;

	public void onResize()
	{
        MyRelativeLayout lv_layout  = _parent;
        float width  = _node.getFloat("width");
        float height = _node.getFloat("height");

        if (width < 0.001)
            width  = _node.getFloat("right") - _node.getFloat("left");

        if (height < 0.001)
        {
            // Without a height, a non-empty hrate scales the width; e.g. hrate 0.5 and width 200
            // give height 100. Otherwise the height comes from the edges.
            if (_node.get("hrate").isEmpty())
                height = _node.getFloat("bottom") - _node.getFloat("top");
            else
                height = _node.getFloat("hrate") * width;
        }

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

    public int create(int idx, MyRelativeLayout layout, TreeNode node, Rect clips, float scale)
    {
        Rect dv = new Rect();

        super.create(idx, layout, node, clips, scale);

		//--2.init widget
        _node = node;
        _view = new ButtonSelectView(layout.getContext());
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

        //--limit the height to the space left below the clip top
        float sbh = ConfigActivity.getBheight();
        // For example, a getBheight of 800 and a clips.top of 600 cap h at 200, and the capped h
        // also becomes the returned space.
        if (h > sbh - clips.top)
            h = sbh - clips.top;


        //--View resize
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rp.leftMargin = (int)x;
        rp.topMargin  = (int)y;
        rp.width = (int)w;
        rp.height = (int)h;

        dv.left = 0;
        dv.top = 0;
        dv.right = rp.width;
        dv.bottom = rp.height;

        // The view receives a rectangle from 0,0 to its final pixel size, after the clamp.
        _view.initView(_node, dv);

        layout.addView(_view, rp);
		String hasspace = node.get("hasspace");
		if (hasspace.equals("1"))
			return (int)h;

		return 0;
    }

    public boolean setField(TreeNode node)
    {
		//--选择数值
		node.set( _node.get("field"), _view.getValue() );
		//--警告消息
		if (_view.getMsg().length() > 0)
			node.set("alert_msg", _view.getMsg());

		return true;
    }

    public void saveField()
    {
		//--设置绑定
		if ( ViewHelper.hasBind(_node) )
			ViewHelper.setBind(_node, _view.getValue());
    }


    public boolean updateField(TreeNode node) {
        return true;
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
