/*
 * Builds a Button placed from its node's size and edge values, labels it, and takes its text size,
 * colour and background from either the node or a shared style node named by stylelink. The
 * background follows a fixed order of precedence, and only the image-pair case installs a touch
 * listener that swaps between normal and selected images. A click runs the node's action through
 * CmdHelper with the current _trans. onResize repeats the placement arithmetic for a new layout
 * size.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

public class CreatorAbsBtn extends IViewCreator
{

    TreeNode _node;
	int _idx;
    Button _view;
    String _imgNor, _imgSel;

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

    public int create(int idx, MyRelativeLayout layout, TreeNode node, Rect clips, float scale)
    {
        super.create(idx, layout, node, clips, scale);
        _idx = idx;
        _node = node;

		//--1.init
        _view = new Button(layout.getContext());
        _gv = _view;
		if (_gv == null)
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

		//--2.init widget
        if (! node.get("visibile.default").equals("1"))
            _view.setVisibility(View.GONE);
        // The text is the Lang value of label_prefix followed by that of label.
        _view.setText(Lang.get(node, "label_prefix") + Lang.get(node, "label"));        
        // The default text size is 35% of the button height in dip; e.g. a height of 40 dip gives
        // a text size of 14.
        _view.setTextSize( (float)(DensityUtil.px2dip(layout.getContext(), h) * 0.35) );
        _view.setPadding(5, 5, 5, 5);
        //--设置样式
        TreeNode nst = _node;
		// With stylelink set, styles come from the named node of the app config instead of the
		// button's own node, and the background choice below reads from that node too.
		String cssName = _node.get("stylelink");
        if (! cssName.isEmpty())
            nst = UtilsApp.gsAppCfg().node(_node.get("stylelink"));
        if (nst.has("style.button"))
        {
			//--字体大小
			float fs = nst.getFloat("style.text.scale");
			// A style.text.scale above 0.01 replaces the 0.35 factor used above.
			if ( fs > 0.01)
				_view.setTextSize( DensityUtil.px2dip(layout.getContext(), h) * fs );
			//--字体颜色
			String scolor = nst.get("style.button.color");
			if (! scolor.isEmpty())
			{
                _view.setTextColor(DensityUtil.getRgb(scolor));
			}
		}

        //--按钮背景，渐变或正常
		String sbtn = nst.get("style.button.background");
        if (sbtn.equalsIgnoreCase("transparent"))
        {
            //--透明背景
			_view.setBackgroundResource(R.drawable.transparent);
        }
        else if (! sbtn.isEmpty())
		{
			if (sbtn.charAt(0) == '@')
			{
				int nbk = ResUtil.getDraw(sbtn);
                // An id of 0 or less means the name was not resolved, and the background is left
                // unchanged.
                if (nbk > 0)
                    _view.setBackgroundResource(nbk);
			}
			else
				_view.setBackgroundDrawable( AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, sbtn) );
		}
		else if (nst.has("style.layer"))
		{
            _view.setBackgroundDrawable( DensityUtil.getLayerStatus(nst.node("style.layer")) );
        }
        else if (! _node.get("status.normal").isEmpty())
        {
            _imgNor = _node.get("status.normal");
            _imgSel = _node.get("status.selected");
            _view.setBackgroundDrawable( AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), _imgNor) );
            _view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Down, press, hover-enter and move show the selected image when one is set;
                    // any other action, such as up or cancel, restores the normal image.
                    if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_BUTTON_PRESS || event.getAction() == MotionEvent.ACTION_HOVER_ENTER || event.getAction() == MotionEvent.ACTION_MOVE)
                    {
                        if (! _imgSel.isEmpty())
                            _view.setBackgroundDrawable( AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), _imgSel) );
                    }
                    else
                        _view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), _imgNor));
                    // Returning false leaves the event unconsumed, so the click listener still
                    // receives the tap.
                    return false;
                }
            });
        }
		else
			_view.setBackgroundResource(R.drawable.btn_blue_rect_selector);

		//--按钮事件
		_view.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				CmdHelper.viewAction(_idx, _node, null, _trans);
			}
		});

		layout.addView(_view, rp);
        // Always returns 0, since hasspace is not read here.
        return 0;
    }

    public boolean setField(TreeNode node)
    {
        return true;
    }
    public boolean updateField(TreeNode node)
    {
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
