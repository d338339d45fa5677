/*
 * Shows "V" plus the app version from Distribute in a TextView placed by the config node's
 * left/top/width/height. create computes the pixel box through the parent's getX/getW/getY/getH
 * mapping, applies visibility and "style.label" styling, and adds the view. onResize repeats the
 * same box calculation from the stored _node and replaces the view's layout params, so it needs
 * create to have run first. The form methods contribute nothing: setField and updateField return
 * true, verify returns false and getLabel returns null.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

public class CreatorAbsVersion extends IViewCreator {
	TreeNode _node;
	TextView _view;
	int _idx;
	
	@Override
	public void onResize(){
		MyRelativeLayout parent = _parent;
		
        float w = _node.getFloat("width");
        float h = _node.getFloat("height");
        // A width or height below 0.001 is taken from the opposite edges, as in create, so a
        // resize yields the same box for unchanged input.
        if (w < 0.001){
        	w = _node.getFloat("right") - _node.getFloat("left");
        }
        if (h < 0.001){
        	h = _node.getFloat("bottom") - _node.getFloat("top");
        }
		
		float x = parent.getX(_node.getFloat("left"), w, h);
		float W = parent.getW(w, w, h);
		float y = parent.getY(_node.getFloat("top"), W, w, h);
		float H = parent.getH(h, W, w, h);

		RelativeLayout.LayoutParams la = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		la.leftMargin = (int)x;
		la.topMargin  = (int)y;
		la.width      = (int)W;
		la.height     = (int)H;

		_view.setLayoutParams(la);
	}
	
	@Override
	public int create(int Idx, MyRelativeLayout parent, TreeNode ptree, Rect rcParent, float fScale){

		super.create(Idx, parent, ptree,rcParent,fScale);

		_idx  = Idx;
		_node = ptree;
		_view = new TextView(parent.getContext());
		if (_view == null) return -1;

        float w = ptree.getFloat("width");
        float h = ptree.getFloat("height");
        if (w < 0.001){
        	w = ptree.getFloat("right") - ptree.getFloat("left");
        }
        if (h < 0.001){
        	h = ptree.getFloat("bottom") - _node.getFloat("top");
        }
		
		float x = parent.getX(_node.getFloat("left"), w, h);
		float W = parent.getW(w, w, h);
		float y = parent.getY(_node.getFloat("top"), W, w, h);
		float H = parent.getH(h, W, w, h);

		RelativeLayout.LayoutParams la = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		la.leftMargin = (int)x;
		la.topMargin  = (int)y;
		la.width      = (int)W;
		la.height     = (int)H;

		// The view stays visible only when "visibile.default" is exactly "1"; a missing or other
		// value makes it GONE.
		if (ptree.get("visibile.default").equals("1") == false){
			_view.setVisibility(View.GONE);
		}
		_view.setText("V"+Distribute.getAppVersion());
		// Default text size is 40% of the parent rectangle's height in dip, e.g. 50 dp gives 20. A
		// "style.label.scale" above 0.01 replaces it with this view's own height times that scale.
		_view.setTextSize((float)(DensityUtil.px2dip(parent.getContext(), rcParent.height())*0.4));
		_view.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		
		if(_node.has("style.label")){
    		float fv = _node.getFloat("style.label.scale");
        	if(fv > 0.01){
        		_view.setTextSize(DensityUtil.px2dip(parent.getContext(), H)*fv);
        	}
        	String color = _node.get("style.label.color"); 
			if(!color.isEmpty())
				_view.setTextColor(DensityUtil.getRgb(color));
        	
	    	String background = _node.get("style.label.background");
	    	if(background.equalsIgnoreCase("transparent")){
	    		_view.setBackgroundResource(R.drawable.transparent);
	    	}else if(!background.isEmpty()){
				Drawable drawable = AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, background);
				_view.setBackgroundDrawable(drawable);
	    	}
		}else{
			// Without a label style the text gets the fixed colour "ffa500".
			_view.setTextColor(DensityUtil.getRgb("ffa500"));
		}
		
		parent.addView(_view, la);
		
		// Returns 0 instead of a row height.
		return 0;
	}
	
	@Override
	public boolean updateField(TreeNode node) {
		return true;
	}
	
	@Override
	public boolean setField(TreeNode node) {
		return true;
	}
	
	@Override
	public boolean verify() {
		return false;
	}

	@Override
	public String getLabel() {
		return null;
	}
}
