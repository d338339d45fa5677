package com.mivenex.View;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.widget.Button;

import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.ViewCreator.ViewHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutually exclusive option buttons in one row, from the widget node: "options" (each with label
 * and value), the start value from the widget's bind or else its defval, "msg" (text or lang key)
 * as the warning while nothing is selected, and the background colours color_sel / color_nor.
 */
public class ButtonSelectView extends MyRelativeLayout {
	private final List<Button> _buttons = new ArrayList<Button>();
	private final List<String> _values = new ArrayList<String>();
	private String _value = "";
	private String _msg = "";
	private int _sel, _nor;

	public ButtonSelectView(Context context) {
		super(context);
	}

	/**
	 * Builds the buttons inside r (at this view's origin).
	 */
	public void initView(TreeNode node, Rect r) {
		removeAllViews();
		_buttons.clear();
		_values.clear();
		_msg = node.get("msg");
		_sel = node.get("color_sel").isEmpty() ? Color.LTGRAY : DensityUtil.getArgb(node.get("color_sel"));
		_nor = node.get("color_nor").isEmpty() ? Color.TRANSPARENT : DensityUtil.getArgb(node.get("color_nor"));
		TreeNode opts = node.node("options");
		int n = opts.size();
		if (n == 0) return;
		int bw = r.width() / n;
		int i = 0;
		for (String k : opts.enumerator(-14)) {
			TreeNode o = opts.node(k);
			final String v = o.get("value");
			Button b = new Button(getContext());
			b.setText(Lang.get(o.get("label")));
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					select(v);
				}
			});
			LayoutParams lp = new LayoutParams(bw, r.height());
			lp.leftMargin = r.left + i * bw;
			lp.topMargin = r.top;
			addView(b, lp);
			_buttons.add(b);
			_values.add(v);
			i++;
		}
		select(ViewHelper.hasBind(node) ? ViewHelper.getBind(node) : node.get("defval"));
	}

	private void select(String v) {
		_value = _values.contains(v) ? v : "";
		for (int i = 0; i < _buttons.size(); i++) {
			boolean on = _values.get(i).equals(_value);
			_buttons.get(i).setSelected(on);
			_buttons.get(i).setBackgroundColor(on ? _sel : _nor);
		}
	}

	/**
	 * The selected option's value; "" while nothing is selected.
	 */
	public String getValue() {
		return _value;
	}

	/**
	 * The warning while nothing is selected, else "".
	 */
	public String getMsg() {
		return _value.isEmpty() ? Lang.get(_msg) : "";
	}
}
