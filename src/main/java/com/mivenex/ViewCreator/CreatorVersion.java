/*
 * Builds a non-clickable TextView that shows "V" followed by the app version, sizes and colours it
 * from the target rect and an optional "style.text" node, and attaches it to the parent layout.
 * create fills in the text and its style, then calls resetRect to turn the node's "align" settings
 * into margins and a size before addView. create returns the node's "return" integer when present,
 * and otherwise the computed layout height. The field hooks report success without storing
 * anything, verify reports false and getLabel gives null.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

public class CreatorVersion extends IViewCreator {
	TextView _text;
	TreeNode _node;
	int _idx;
	int _input;

	@Override
	public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect rect, float scale) {
		float scale1 = node.getFloat("scale");
		_node = node;
		_idx = idx;

		_text = new TextView(parent.getContext());
		if(_text == null) {
			return -1;
		}
		_text.setText("V" + Distribute.getAppVersion());
		// The default text size is 40% of the rect height after converting pixels to dp. For
		// example, a 100px rect at density 2 gives 50dp, so the size is 20.
		_text.setTextSize((float) (DensityUtil.px2dip(parent.getContext(), rect.height()) * 0.4));
		_text.setTextColor(DensityUtil.getRgb("ffa500"));
		// Gravity comes from the "style.button" node, not from "style.text".
		_text.setGravity(UtilsField.getTextAlignment(_node.node("style.button")));

		// resetRect overwrites these margins and sizes when the mode is empty or one of the four
		// names it checks. For any other mode the MATCH_PARENT values and the margins set here
		// remain.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.topMargin = rect.top;
		params.leftMargin+= rect.left;
		resetRect(node, parent, rect, params);
		parent.addView(_text, params);
		_text.setClickable(false);
		if (_node.has("style.text")) {
			// A scale at or below 0.01 keeps the 0.4 default from above.
			float fs = _node.getFloat("style.text.scale");
			if (fs > 0.01) {
				_text.setTextSize(DensityUtil.px2dip(parent.getContext(), rect.height()) * fs);
			}
			String color = _node.get("style.text.color");
			if (!color.isEmpty()) {
				_text.setTextColor(DensityUtil.getRgb(color));
			}
			String back = _node.get("style.text.background");
			// "transparent" is matched case-insensitively and uses the bundled drawable. Any other
			// non-empty value is loaded as an image from assets through
			// ConfigActivity._mainActivity.
			if (back.equalsIgnoreCase("transparent")) {
				_text.setBackgroundResource(R.drawable.transparent);
			} else if (!back.isEmpty()) {
				_text.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, back));
			}
			String font = _node.get("style.text.font");
			if (!font.isEmpty()) {
				Typeface tf = FontUtil.getFont(parent.getContext(), font);
				// If the font lookup gives null, the view keeps its default typeface.
				if (tf != null) {
					_text.setTypeface(tf);
				}
			}
		}
		if (_node.has("return")) {
			return _node.getInt("return");
		}
		// This is rect.height() for every mode resetRect handles. Otherwise it is the MATCH_PARENT
		// constant, which is -1.
		return params.height;
	}

	/**
	 * Writes the final margins, width and height into params. The "offset" value is used only when
	 * "align.mode" is empty.
	 */
	private void resetRect(TreeNode node, MyRelativeLayout parent, Rect rect, RelativeLayout.LayoutParams params) {
		RelativeLayout.LayoutParams param0 = (RelativeLayout.LayoutParams) parent.getLayoutParams();

		int ph = parent._height;
		int pw = parent._width;
		float offset = node.getFloat("offset");
		//对齐
		TreeNode align = node.node("align");
		String mode = align.get("mode");
		float h, s;
		if (offset < 0.001) {
			// For example, a 200px wide rect gives an offset of 30, so the view starts 30px in and
			// is 140px wide.
			offset = rect.width() * 0.15f;
		}
		if (mode.isEmpty()) {
			params.leftMargin = (int) (rect.left + offset);
			params.topMargin = rect.top;
			params.width = (int) (rect.width() - offset * 2);
			params.height = rect.height();
			return;
		}
		// Left: the left margin comes from marginLeft in dp and the width is the rect width times
		// align "scale" (a scale of 0 gives width 0). The top stays at rect.top.
		if (mode.equals("left")) {
			if (align.getFloat("height") < 0.1) {
				h = rect.bottom;
			}
			s = align.getFloat("scale");
			float t, il;
			t = DensityUtil.dip2px(parent.getContext(), align.getFloat("marginTop"));
			il = DensityUtil.dip2px(parent.getContext(), align.getFloat("marginLeft"));
			params.leftMargin = (int) il;
			params.rightMargin = DensityUtil.dip2px(parent.getContext(), align.getInt("marginRight"));
			params.topMargin = rect.top;
			params.width = (int) (rect.width() * s);
			params.height = rect.height();
		} else if (mode.equals("right")) {
			if ((float) DensityUtil.dip2px(parent.getContext(), align.getFloat("height")) < 0.1) {
				h = rect.bottom;
			}
			s = align.getFloat("scale");
			float t, il;
			t = DensityUtil.dip2px(parent.getContext(), align.getFloat("marginTop"));
			// The view's right edge sits marginRight from the parent's right edge. For example, pw
			// 1080, a 20px margin, rect width 200 and scale 0.5 give a left margin of
			// 1080-20-100=960.
			il = (pw - (float) DensityUtil.dip2px(parent.getContext(), align.getFloat("marginRight"))) - rect.width() * s;
			params.leftMargin = (int) il;
			params.rightMargin = DensityUtil.dip2px(parent.getContext(), align.getInt("marginRight"));
			params.topMargin = rect.top;
			params.width = (int) (rect.width() * s);
			params.height = rect.height();
		} else if (mode.equals("leftBottom")) {
			if (align.getFloat("height") < 0.1) {
				h = rect.bottom;
			}
			s = align.getFloat("scale");
			float t, il;
			// The view's bottom sits marginBottom above the parent's bottom edge, using the
			// unscaled rect height.
			t = ph - (float) DensityUtil.dip2px(parent.getContext(), align.getFloat("marginBottom")) - rect.height();
			il = DensityUtil.dip2px(parent.getContext(), align.getFloat("marginLeft"));
			params.leftMargin = (int) il;
			params.rightMargin = DensityUtil.dip2px(parent.getContext(), align.getInt("marginRight"));
			params.topMargin = (int) t;
			params.width = (int) (rect.width() * s);
			params.height = rect.height();
		} else if (mode.equals("rightBotton")) {
			if (align.getFloat("height") < 0.1) {
				h = rect.bottom;
			}
			s = align.getFloat("scale");
			float t, il;
			t = ph - (float) DensityUtil.dip2px(parent.getContext(), align.getFloat("marginBottom")) - rect.height();
			il = (pw - (float) DensityUtil.dip2px(parent.getContext(), align.getFloat("marginRight"))) - rect.width() * s;
			params.leftMargin = (int) il;
			params.rightMargin = DensityUtil.dip2px(parent.getContext(), align.getInt("marginRight"));
			params.topMargin = (int) t;
			params.width = (int) (rect.width() * s);
			params.height = rect.height();
		}
	}

	@Override
	public boolean setField(TreeNode field) {
		// Accepts every field without storing it.
		return true;
	}

	@Override
	public boolean updateField(TreeNode field) {
		return true;
	}

	@Override
	public boolean verify() {
		return false;
	}

	
	@Override
	public String getLabel() {
		// Returns null, unlike the base class, which returns an empty string.
		return null;
	}
}
