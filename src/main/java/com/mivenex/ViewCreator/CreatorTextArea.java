/*
 * Builds a labelled multi-line text box from a configuration TreeNode. create places a TextView
 * label above an EditText inside the given rectangle, sizing both from the node's labelheight, and
 * styles them from the node itself or from the app-config node named by stylelink. After that,
 * updateField copies a record's entry for the node's field key into the box. setField writes the
 * box's text back into a record under that key, and saveField pushes it to the node's bind through
 * ViewHelper. setField and updateField return false until create has built the box.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.Password;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

public class CreatorTextArea extends IViewCreator {
	TextView _label;
	EditText _text;
	int _input;
	TreeNode _node;

	public CreatorTextArea() {
	}

	@Override
	public int create(int elementid, MyRelativeLayout layout, TreeNode node, Rect r, float ratio) {
		final float scale = node.getFloat("scale");
		// labelheight is given in dip and converted to pixels here; every margin and size below is
		// a fraction of it.
		final float LABEL_HEIGHT = DensityUtil.dip2px(layout.getContext(), node.getFloat("labelheight"));
		_node = node;

		int scaletype = scale < 0.01 ? -1 : (scale == 0.01 ? 0 : 1);

		LayoutParams lpLabel = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The label is inset by 0.3 of the label height on each side. With LABEL_HEIGHT 100 and r
		// = (0,0,500,600), the label sits at left 30, width 440, height 70.
		lpLabel.leftMargin = (int) (r.left + 0.3 * LABEL_HEIGHT);
		lpLabel.topMargin = r.top;
		lpLabel.width = (int) (r.width() - 0.6 * LABEL_HEIGHT);
		lpLabel.height = (int) (0.7 * LABEL_HEIGHT);

		LayoutParams lpText = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lpText.leftMargin = (int) (r.left + 0.3 * LABEL_HEIGHT);
		lpText.width = (int) (r.width() - 0.6 * LABEL_HEIGHT);
		// The text box starts 0.8 below the rectangle top, leaving a 0.1 gap under the 0.7-high
		// label. With the numbers above it gets top 80 and height 600 - 130 = 470, ending 50
		// pixels above the rectangle bottom.
		lpText.topMargin = (int) (r.top + 0.8 * LABEL_HEIGHT);
		lpText.height = (int) (r.height() - 1.3 * LABEL_HEIGHT);

		_label = new TextView(layout.getContext());
		_text = new EditText(layout.getContext());

		_label.setTextColor(layout.getContext().getResources().getColor(R.color.black));
		_label.setText(Lang.get(node, "label"));
		// Label and text share one font size: 0.32 of LABEL_HEIGHT after DensityUtil.px2dip
		// converts it back.
		_label.setTextSize((float) (0.32 * DensityUtil.px2dip(layout.getContext(), LABEL_HEIGHT)));
		_label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		_text.setTextSize((float) (0.32 * DensityUtil.px2dip(layout.getContext(), LABEL_HEIGHT)));
		_text.setGravity(Gravity.LEFT | Gravity.TOP);
		_text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		_text.setMinLines(10);

		TreeNode nodestyle;
		// An empty stylelink means the style keys are read from this node; otherwise they come
		// from the named node of the app configuration.
		if (_node.get("stylelink").isEmpty())
			nodestyle = _node;
		else
			nodestyle = UtilsApp.gsAppCfg().node(_node.get("stylelink"));

		if (nodestyle.has("style.label")) {
			String color = nodestyle.get("style.label.color");
			if (!color.isEmpty()) {
				_label.setTextColor(DensityUtil.getRgb(color));
			}

			String font = nodestyle.get("style.label.font");
			if (!font.isEmpty()) {
				Typeface tf = FontUtil.getFont(layout.getContext(), font);
				if (tf != null) {
					_label.setTypeface(tf);
				}
			}
		}

		if (nodestyle.has("style.text")) {
			String length = nodestyle.get("style.text.length");
			if (!length.isEmpty()) {
				// setFilters replaces any earlier filter array. Integer.parseInt throws
				// NumberFormatException if the length is not a plain integer.
				_text.setFilters(new InputFilter[] { new InputFilter.LengthFilter(Integer.parseInt(length)) });
			}

			String color = nodestyle.get("style.text.color");
			if (!color.isEmpty()) {
				_text.setTextColor(DensityUtil.getRgb(color));
			}

			// 背景
			String bkpic = nodestyle.get("style.text.background");
			// A layer in "draw" mode wins over style.text.background. Next comes the literal
			// "transparent", then a resource reference starting with '@', and otherwise an asset
			// file path.
			if (nodestyle.get("style.layer.mode").equals("draw")) {
				_text.setBackgroundDrawable(DensityUtil.getLayer(nodestyle.node("style.layer")));
			} else if (bkpic.equalsIgnoreCase("transparent")) {
				_text.setBackgroundResource(R.drawable.transparent);
			} else if (!bkpic.isEmpty()) {
				if (bkpic.charAt(0) == '@') {
					// ResUtil.getDraw resolves the '@' name; a result of zero or less leaves the
					// default background.
					int resBack = ResUtil.getDraw(bkpic);
					if (resBack > 0)
						_text.setBackgroundResource(resBack);
				} else {

					_text.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, bkpic));
				}
			}

			String font = nodestyle.get("style.text.font");
			if (!font.isEmpty()) {
				Typeface tf = FontUtil.getFont(layout.getContext(), font);
				if (tf != null) {
					_text.setTypeface(tf);
				}
			}
		}

		// The bound value is wrapped in a temporary record under the field key, so updateField can
		// load it the same way it loads a real record.
		if (ViewHelper.hasBind(node)) {
			TreeNode root = new TreeNode();
			root.set(_node.get("field"), ViewHelper.getBind(node));
			updateField(root);
		}

		layout.addView(_label, lpLabel);
		layout.addView(_text, lpText);

		// The full rectangle height is returned, whatever share the label and text took.
		return r.height();
	}

	@Override
	public boolean setField(TreeNode root) {
		if (_text != null) {
			// In the password case, text shorter than six characters is stored as typed; six or
			// more go through Password.encode.
			if (_input == (InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
				if (_text.getText().length() < 6)
					root.set(_node.get("field"), _text.getText().toString());
				else {
					root.set(_node.get("field"), Password.encode(_text.getText().toString()));
				}
			} else
				root.set(_node.get("field"), _text.getText().toString());
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void saveField() {
		// Writes back only when the node has a bind, storing the raw text.
		if (ViewHelper.hasBind(_node))
			ViewHelper.setBind(_node, _text.getText().toString());
	}

	@Override
	public boolean updateField(TreeNode root) {
		if ((_text == null) || (root == null)) {
			return false;
		}

		// In the password case the box is cleared instead of showing the stored value.
		if (_input != (InputType.TYPE_TEXT_VARIATION_PASSWORD))
			_text.setText(root.get(_node.get("field")));
		else
			_text.setText("");

		return true;
	}

	@Override
	public String getLabel() {
		return _node.get("field");
	}

	@Override
	public boolean verify() {
		return false;
	}

}
