/*
 * Creates a ButtonListView for a config node, lets the view lay out its content and adopts the
 * height it reports. Later it switches the view's visibility and background image from a data
 * node. The converted height is capped at getBheight minus rect.top before layout, and the final
 * width is rect.right.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.ButtonListView;
import com.mivenex.View.MyRelativeLayout;

public class CreatorButtonList extends IViewCreator {
	ButtonListView _view;
	TreeNode _node;
	int _input;
	String _simg;
	
	@Override
	public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		Rect viewRect = new Rect();
		_node = node;

		_view = new ButtonListView(parent.getContext());
		
		if (_view == null) return -1;
		
		float w = node.getFloat("width");
		float h = node.getFloat("height");
		float x = parent.getX(node.getFloat("left"), w, h);
		float rw = parent.getX(w, w, h);
		float y = parent.getY(node.getFloat("top"), rw, w, h) + rect.top;
		float rh = parent.getY(h, rw, w, h);
		if (rh > ConfigActivity.getBheight() - rect.top) rh = ConfigActivity.getBheight() - rect.top;

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// Centres the converted width inside rect, e.g. rect width 1000 and rw 600 add 200 to x.
		lp.leftMargin = (int)(x + (rect.width() - rw)/2);
		lp.width = (int)rw;
		lp.height = (int)rh;
		lp.topMargin = (int)y;

		viewRect.left = 0;
		viewRect.top = 0;
		viewRect.right = lp.width;
		viewRect.bottom = lp.height;

		// initView gets a box at the origin and returns the height its content needs, which
		// replaces the converted height.
		int childh = _view.initView(_node, viewRect);
		lp.width = rect.right;
		if (viewRect.bottom > ConfigActivity.getBheight() - rect.top) viewRect.bottom = ConfigActivity.getBheight() - rect.top;
		lp.topMargin = (int)y;
		lp.height = childh;
		// The view never starts above rect.top.
		if (lp.topMargin < rect.top) lp.topMargin = rect.top;
		
	    if (node.get("hasspace").equals("1")) {
			lp.topMargin = rect.top;
			parent.addView(_view, lp);
		    return lp.height;
		} 
		parent.addView(_view, lp);

		return 0;
	}
	
	@Override
	public void setTrans(String trans) {
		super.setTrans(trans);
		// The view may not exist yet if setTrans comes before create, hence the null check.
		if (_view != null) _view._trans = trans;
	}

	// 更新field：update command
	@Override
	public boolean updateField(TreeNode pnode) {
		boolean isvisibile = false;

		TreeNode node = _node.node("visibile");
		String field = _node.get("field");
		// Visibility is only evaluated when a field is set; without one, isvisibile stays false
		// and the image step below is skipped.
		if (!field.isEmpty()) { 
			String mapv = pnode.get(field);
			// Unlike the web view creator, an empty value maps straight to "default".
			mapv = mapv.isEmpty() ? "default" : mapv;

			String cfg = node.get(mapv);
			if (cfg.isEmpty()) cfg = node.get("default");
			if (cfg.equals("1") || cfg.equalsIgnoreCase("true")) {
				isvisibile = true;
				if (_view.getVisibility() != View.VISIBLE) _view.setVisibility(View.VISIBLE);
			} else {
				if (_view.getVisibility() != View.GONE) _view.setVisibility(View.GONE);
			}
		}

		if (!isvisibile) return true;
		
		node = _node.node("image");
		field = _node.get("field");
		int i = 0;
		{
			String mapv = "";
			String combined = "";
			// concatenate field, field1, field2 ... up to the first empty value
			do {
				mapv = pnode.get(field);
				combined = combined + mapv;
				i++;
				field = _node.get("field" + i);
				if (mapv.isEmpty()) break;
			} while (true);
			// E.g. values "x", "y", then "" for field, field1 and field2 give "xy", which is then
			// looked up in the "image" map.
			mapv = combined;
			
			mapv = mapv.isEmpty() ? "default" : mapv;
			String cfg = node.get(mapv);
			if (cfg.isEmpty()) cfg = node.get("default");
			if (!cfg.isEmpty()) {
				// _simg remembers the loaded file so the asset is only reloaded when the chosen
				// image changes; when no image is configured, the background is cleared.
				if (!cfg.equals(_simg)) {
					_simg = cfg;
					_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), cfg));
				}
			} else {
				_simg = null;
				_view.setBackgroundResource(0);
			}
		}

		return true;
	}

	@Override
	public String getLabel() {
		return null;
	}

	@Override
	public boolean setField(TreeNode n) {
		return true;
	}

	@Override
	public boolean verify() {
		return false;
	}

}
