/*
 * Adds one TextView showing the node's "label" text from Lang.get inside rect, and returns rect's
 * height so the caller moves down by it. Text size and horizontal inset both scale with the rect
 * height. An optional style.label block overrides colour, font and background.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

public class CreatorLabel extends IViewCreator {
	int _vid;
	TreeNode _node;

	TextView _label;

	@Override
	public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		float factor = node.getFloat("scale");

		_node = node;

		_label = new TextView(parent.getContext());
		_vid = idx;
		_gv = _label;
		if (_gv == null) return -1;
		
		_label.setTextColor(parent.getContext().getResources().getColor(R.color.black));
		_label.setText(Lang.get(node, "label"));
		_label.setTextSize((float) (DensityUtil.px2dip(parent.getContext(), rect.height()) * 0.3));
		_label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The text is inset by 30% of the rect height on each side, e.g. a rect 100 high and 1000
		// wide gives leftMargin rect.left + 30 and width 940.
		lp.leftMargin = (int) (rect.left + rect.height() * 0.3);
		lp.topMargin = rect.top;
		lp.width = (int) (rect.width() - rect.height() * 0.6);
		lp.height = rect.height();

		if (_node.has("style.label")) {
			String cfg = _node.get("style.label.color");
			if (!cfg.isEmpty()) _label.setTextColor(DensityUtil.getRgb(cfg));
			cfg = _node.get("style.label.font");
			if (!cfg.isEmpty()) {
				Typeface ff = FontUtil.getFont(parent.getContext(), cfg);
				// A font that cannot be loaded leaves the default typeface.
				if (ff != null) _label.setTypeface(ff);
			}
			cfg = _node.get("style.label.background");
			// Background order matches the button: "transparent", then a "@" resource name with a
			// positive id, then an asset file.
			if (cfg.equalsIgnoreCase("transparent")) {
				_label.setBackgroundResource(R.drawable.transparent);
			} else if (!cfg.isEmpty()) {
				if (cfg.charAt(0) == '@') {
			    	int id = ResUtil.getDraw(cfg);
			    	if (id > 0) {
						_label.setBackgroundResource(id);
			    	}
				} else {
					_label.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, cfg));
				}
			}
		}
		
		parent.addView(_label, lp);
		return rect.height();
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
	public boolean updateField(TreeNode pnode) {
		return true;
	}

	@Override
	public boolean verify() {
		return false;
	}

}
