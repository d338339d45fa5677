/*
 * Creates a Button from a config node, places it by the node's "align" rules, and styles its text
 * and background. The style comes from the node itself or from the app-config node named by
 * "stylelink". Clicks go to CmdHelper.viewAction with the index, node and transition stored at
 * create time, so create has to run before the listener can fire. The return value tells the
 * caller how far to advance: the node's "return" value if present, else the final height.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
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

public class CreatorButton extends IViewCreator {
	int _idx;
	TreeNode _node;
	Button _button;
	int _input;
	String _imgNor;
	String _imgSel;
	
	/**
	 * Reads _idx and _node when clicked; create sets both before attaching this listener.
	 */
	private View.OnClickListener btnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
			CmdHelper.viewAction(_idx, _node, null, _trans);
        }
    };

    @Override
	public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		float factor = node.getFloat("scale");

		_node = node;
		_idx = idx;
		_button = new Button(parent.getContext());

		_gv = _button;
		
		if (_gv == null) return -1;

		_button.setText(Lang.get(node, "text"));
	    _button.setGravity(Gravity.CENTER);
		
	    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	    // These margins are only a starting point: resetRect overwrites them for every known align
	    // mode, and for an unknown mode they stay alongside MATCH_PARENT width and height.
	    lp.topMargin = rect.top;
	    lp.leftMargin += rect.left;
	    
	    resetRect(node, parent, rect, lp);

	    // Style keys are read from the linked app-config node when stylelink is set, else from the
	    // button's own node; status images still come from the node itself.
	    TreeNode style = _node.get("stylelink").isEmpty() ? _node : UtilsApp.gsAppCfg().node(_node.get("stylelink"));

	    if (style.has("style.button")) 
	    {
	        float scale = style.getFloat("style.text.scale");
	        if (scale > 0.01) 
	            _button.setTextSize(DensityUtil.px2dip(parent.getContext(), rect.height()) * scale);
	        
	        String color = style.get("style.button.color");
	        if (!color.isEmpty()) 
	            _button.setTextColor(DensityUtil.getRgb(color));
	    }
	    
	    // This size is set on every path, so it replaces the style.text.scale size set just above;
	    // the base is the rect height in dip, e.g. 40 dip gives 14 with the 0.35 default.
	    float textSize = style.getFloat("style.button.size");
	    if (textSize > 0)
	    	_button.setTextSize(DensityUtil.px2dip(parent.getContext(), rect.height()) * style.getFloat("style.button.size"));
	    else
	    	_button.setTextSize((float) (DensityUtil.px2dip(parent.getContext(), rect.height()) * 0.35));
	    
	    String align = style.get("style.button.align");
	    // Any other align value keeps the centred gravity set earlier.
	    if (align.equals("left")) _button.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
	    else if (align.equals("right")) _button.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
	    
	    // Background priority is "transparent", then a "@" resource name (used only if it resolves
	    // to a positive id), then an asset file, then style.layer, then status images, and finally
	    // the default blue selector.
	    String clrImage = style.get("style.button.background");
	    if (clrImage.equalsIgnoreCase("transparent")) 
	    {
	        _button.setBackgroundResource(R.drawable.transparent);
	    }
	    else if (!clrImage.isEmpty()) 
	    {
	    	if (clrImage.charAt(0) == '@') 
	    	{
		    	int id = ResUtil.getDraw(clrImage);
		    	if (id > 0) 
		    	{
		            _button.setBackgroundResource(id);
		    	}
	    	}
	    	else 
	    	{
		        _button.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, clrImage));
	    	}
	    } 
	    else if (style.has("style.layer")) {
	        _button.setBackgroundDrawable(DensityUtil.getLayerStatus(style.node("style.layer")));
	    } 
	    else if (!_node.get("status.normal").isEmpty()) 
	    {
	        _imgNor = _node.get("status.normal");
	        _imgSel = _node.get("status.selected");
	        _button.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_button.getContext(), _imgNor));
	        _button.setOnTouchListener(new View.OnTouchListener() {
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
		            // Press-like actions show the selected image when one is set; every other
		            // action, such as up or cancel, restores the normal one.
		            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_BUTTON_PRESS || event.getAction() == MotionEvent.ACTION_HOVER_ENTER || event.getAction() == MotionEvent.ACTION_MOVE) {
		            	if (!_imgSel.isEmpty()) {
		            		_button.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_button.getContext(), _imgSel));
		            	}
		            } else { 
		            	_button.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_button.getContext(), _imgNor));
		            }
	                // Returning false leaves the event unconsumed, so the click listener still
	                // fires.
	                return false;
	            }
	        });
	    } 
	    else 
	    {
	        _button.setBackgroundResource(R.drawable.btn_blue_rect_selector);
	    }

	    parent.addView(_button, lp);
		_button.setOnClickListener(btnClick);

	    // A "return" key lets the node choose how far the caller advances, independent of the
	    // button's height.
	    if (_node.has("return")) return _node.getInt("return");
	    return lp.height;
	}

	/**
	 * Computes the button's margins and size inside rect according to align.mode, using the
	 * parent's stored _width and _height for right and bottom placement.
	 */
	private void resetRect(TreeNode n, MyRelativeLayout parent, Rect rect, RelativeLayout.LayoutParams lp) {
	    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)parent.getLayoutParams();

	    int sh = parent._height;
	    int sw = parent._width;

	    float offset = n.getFloat("offset");
	    TreeNode align = n.node("align");
	    
	    String mode = align.get("mode");
	    // An offset above 0.97 is used as pixels, zero becomes 15% of the rect width, and anything
	    // between is a fraction of the width; e.g. width 400 and offset 0 give 60.
	    if (offset > 0.97) {
		}
		else if (offset < 0.001) {
			offset = 0.15f*rect.width();
		}
		else {
			offset *= rect.width();
		}

	    // With no mode the button is inset by the offset on both sides: in the 400/60 example,
	    // leftMargin is rect.left + 60, width is 280, and height is 90% of the rect.
	    if (mode.isEmpty()) {
	    	lp.leftMargin = (int)(rect.left + offset);
	    	lp.topMargin = rect.top;
	    	lp.width = (int)(rect.width() - offset*2);
	    	lp.height = (int)(rect.height() * 0.9f);
	    } else if (mode.equals("left")) {
	        int bottom = rect.bottom;
	        float height = align.getFloat("height");
	        if (height < 0.1) bottom = rect.bottom;

	        float scale = align.getFloat("scale");
	        float margintop = align.getFloat("marginTop");

	        lp.leftMargin = (int)align.getFloat("marginLeft");
	        lp.rightMargin = align.getInt("marginRight");
	        lp.topMargin = rect.top;
	        // Scale is applied unconditionally, so a missing scale gives width 0.
	        lp.width = (int) (rect.width()*scale);
	        lp.height = rect.height();
	    } else if (mode.equals("right")) {
	        int bottom = rect.bottom;
	        float height = align.getFloat("height");
	        if (height < 0.1) bottom = rect.bottom;

	        float scale = align.getFloat("scale");
	        float margintop = align.getFloat("marginTop");

	        // Right alignment counts from the parent width, e.g. sw 1080, marginRight 20, width
	        // 400 and scale 0.5 give leftMargin 860.
	        lp.leftMargin = (int) (sw-align.getFloat("marginRight")-rect.width()*scale);
	        lp.rightMargin = align.getInt("marginRight");
	        lp.topMargin = rect.top;
	        lp.width = (int) (rect.width()*scale);
	        lp.height = rect.height();
	    } else if (mode.equals("leftBottom")) {
	        int bottom = rect.bottom;
	        float height = align.getFloat("height");
	        if (height < 0.1) bottom = rect.bottom;

	        float scale = align.getFloat("scale");
	        // Bottom alignment puts the top at parent height minus marginBottom minus the rect
	        // height.
	        float margintop = sh - align.getFloat("marginBottom")-rect.height();

	        lp.leftMargin = (int) align.getFloat("marginLeft");
	        lp.rightMargin = align.getInt("marginRight");
	        lp.topMargin = (int) margintop;
	        lp.width = (int) (rect.width()*scale);
	        lp.height = rect.height();
	    } else if (mode.equals("rightBotton") || mode.equals("rightBottom")) {
	        float height = DensityUtil.dip2px(parent.getContext(), align.getFloat("height"));

	        if (height < 0.1) 
	            height = rect.height();
	        
			float scale = align.getFloat("scale");
			float margintop = sh-align.getFloat("marginBottom")-height;

	        lp.leftMargin = (int) (sw-align.getFloat("marginRight")-rect.width()*scale);
	        lp.rightMargin = align.getInt("marginRight");
	        lp.topMargin = (int) margintop;
	        lp.width = (int) (rect.width()*scale);
	        lp.height = (int)height;
	        _button.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
	    } else if (mode.equals("centerBotton")) {
	        float height = align.getFloat("height");
	        if (height < 0.1) 
	            height = rect.height();
	        else
	            height = DensityUtil.dip2px(parent.getContext(), height);
	            
			float scale = align.getFloat("scale");
			float margintop = sh-align.getFloat("marginBottom") - height;

			lp.leftMargin = (int)((sw-rect.width()*scale)/2.0f);
	        lp.topMargin = (int) margintop;
	        lp.width = (int)(rect.width()*scale);
	        lp.height = (int)height;
	    }
	}

	@Override
	public boolean setField(TreeNode n) {
		return true;
	}

	@Override
	public boolean updateField(TreeNode pnode) {
		return true;
	}

	@Override
	public String getLabel() {
		return null;
	}

	@Override
	public boolean verify() {
		return false;
	}
}
