/*
 * Builds one tappable list row inside a parent layout: a clickable container holding a label, an
 * optional icon, a value text, an optional arrow image and an optional one-pixel bottom separator,
 * all sized as fractions of the row rectangle. Style comes from the row's own config node, or from
 * the app config node named by "stylelink" when that is set; the chosen node is kept in ptree and
 * read again by the touch listener. create must run before setField or updateField, since both
 * read _node and _text, which create assigns. updateField writes a formatted value into the text
 * view, setField copies the shown text back into a tree, and a click passes _vid and _node to the
 * command layer.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

public class CreatorListItem extends IViewCreator {
	RelativeLayout _layout;
	View _line;
	TextView _label;
	TextView _text;
	public ImageView _icon;
	public ImageView _arrow;

	/**
	 * Both are stored by create and read later by the click listener and the field methods.
	 */
	TreeNode _node;
	int _vid;

	@Override
	public int create(int vid, MyRelativeLayout win, TreeNode node, Rect rt,
			float pct) {
		_vid = vid;
		_node = node;

		_label = new TextView(win.getContext());
		_layout = new RelativeLayout(win.getContext());
		_line = new View(win.getContext());
		if (_label == null)
			return -1;

		_layout.setClickable(true);
		_layout.setOnClickListener(onClick);

		// label common
		_label.setTextColor(win.getContext().getResources()
				.getColor(R.color.black));
		_label.setText(Lang.get(node, "label") + " ");
		// The size is 32% of the row height converted to dip, so a row 50 dip high gives 16.
		_label.setTextSize((float) (DensityUtil.px2dip(win.getContext(),
				rt.height()) * 0.32));
		_label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		// label style
		String sArrow;
		// An empty stylelink means the row's own node supplies the style and the arrow; otherwise
		// the app config node at that path does. ptree must be assigned here, before any touch
		// listener reads it.
		if (_node.get("stylelink").isEmpty()) {
			ptree = _node;
			sArrow = ptree.get("arrow");
		} else {
			ptree = UtilsApp.gsAppCfg().node(_node.get("stylelink"));
			sArrow = ptree.get("arrow");
		}
		// Background precedence is "transparent", then a value starting with '@' resolved as a
		// drawable resource (ignored when the lookup gives 0 or less), then any other value loaded
		// as an asset image, then a style.layer normal/pressed pair, then the default selector.
		String background = ptree.get("style.button.background");
		if (background.equalsIgnoreCase("transparent"))
			_layout.setBackgroundResource(R.drawable.transparent);
		else if (!background.isEmpty()) {
			if (background.charAt(0) == '@') {
				int res = ResUtil.getDraw(background);
				if (res > 0)
					_layout.setBackgroundResource(res);
			} else
				_layout.setBackgroundDrawable(AssetsUtil
						.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, background));
		} else if (ptree.has("style.layer")) {
			_layout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Down, button-press and hover-enter show the pressed layer, and any other
					// action restores the normal one. Returning false leaves the event unconsumed,
					// so the click listener still fires.
					if (event.getAction() == MotionEvent.ACTION_DOWN
							|| event.getAction() == MotionEvent.ACTION_BUTTON_PRESS
							|| event.getAction() == MotionEvent.ACTION_HOVER_ENTER)
						_layout.setBackgroundDrawable(DensityUtil
								.getLayerPress(ptree.node("style.layer")));
					else
						_layout.setBackgroundDrawable(DensityUtil
								.getLayerStatus(ptree.node("style.layer")));
					return false;
				}
			});
			_layout.setBackgroundDrawable(DensityUtil.getLayerStatus(ptree
					.node("style.layer")));
		} else
			_layout.setBackgroundResource(R.drawable.relative_layout_selector);
		// line common
		if (!ptree.get("separator.enable").equals("0")) {
			if (!ptree.get("separator.color").isEmpty())
				_line.setBackgroundColor(DensityUtil.getArgb(ptree
						.get("separator.color")));
			else
				_line.setBackgroundColor(win.getResources().getColor(
						R.color.devide_line));
		}
		// label size
		if (!ptree.get("style.label.size").isEmpty()
				&& ptree.getDouble("style.label.size") > 1)
			_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					(float) ptree.getDouble("style.label.size"));
		int fOffset;
		// offset is a fraction of the row width. For example, 0.05 on a 400 px row shifts the
		// label, icon and arrow inward by 20 px. Zero or negative means no shift.
		if (ptree.getFloat("offset") > 0)
			fOffset = (int) (rt.width() * ptree.getFloat("offset"));
		else 
			fOffset = 0;
		// layout params
		LayoutParams paramsLayout = new LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		// The row is placed in the parent through margins taken from rt.
		paramsLayout.leftMargin = rt.left;
		paramsLayout.topMargin = rt.top;
		paramsLayout.width = rt.width();
		paramsLayout.height = rt.height();

		// label params
		LayoutParams paramsLabel = new LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		// The label starts past the icon slot, at 1.1 times the height plus the offset. A row 100
		// px high with no offset gives 110.
		paramsLabel.leftMargin = (int) (rt.height() * 1.1) + fOffset;
		paramsLabel.topMargin = 0;
		paramsLabel.width = rt.width() - fOffset;
		paramsLabel.height = rt.height();

		// With hiedicon equal to 1 on either node, the label moves to 30% of the height from the
		// left and is inset 5% at top and bottom.
		if (_node.get("hiedicon").equals("1") || ptree.get("hiedicon").equals("1")) {
			paramsLabel.leftMargin = (int) (rt.height() * 0.3f);
			paramsLabel.topMargin = (int) (rt.height() * 0.05f);
			paramsLabel.width = rt.width() - fOffset;
			paramsLabel.height = (int) (rt.height() * 0.9f);
		}

		// line params
		LayoutParams paramsLine = new LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		paramsLine.leftMargin = 0;
		// The separator is a 1 px strip along the bottom edge of the row.
		paramsLine.topMargin = rt.height() - 1;
		paramsLine.width = rt.width();
		paramsLine.height = 1;
		
		if (ptree.has("style.label")) {
			String sColor1 = ptree.get("style.label.color");
			if (!sColor1.isEmpty())
				_label.setTextColor(DensityUtil.getRgb(sColor1));
		}

		String sIcon = _node.get("icon");
		String sText = _node.get("text");
		// The text falls back from text to desc. A single space is used only when the row also has
		// no field, so field rows may stay empty until a binding or updateField fills them.
		if (sText.isEmpty())
			sText = _node.get("desc");

		if (sText.isEmpty() && _node.get("field").isEmpty())
			sText = " ";

		LayoutParams paramsImage = null;
		if (!sIcon.isEmpty()) {
			_icon = new ImageView(win.getContext());
			paramsImage = new LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);
			// The icon is a square 80% of the row height with 10% above it, starting 20% of the
			// height plus the offset from the left.
			paramsImage.leftMargin = (int) (rt.height() * 0.2) + fOffset;
			paramsImage.topMargin = (int) (rt.height() * 0.1f);
			paramsImage.width = (int) (rt.height() * 0.8f);
			paramsImage.height = (int) (rt.height() * 0.8f);

			_icon.setImageBitmap(AssetsUtil.getImageFromAssetsFile(
					win.getContext(), sIcon));
		}
		LayoutParams paramsArrow = null;
		if (!sArrow.isEmpty()) {
			_arrow = new ImageView(win.getContext());
			paramsArrow = new LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);
			// The arrow square is half the height, placed 0.7 of the height from the right edge.
			// Width 400 and height 100 give left 330 and size 50, so the arrow ends at 380.
			paramsArrow.leftMargin = (int) (rt.width() - rt.height()*0.7)
					- fOffset;
			paramsArrow.topMargin = (int) (rt.height() * 0.25f);
			paramsArrow.width = (int) (rt.height() * 0.5f);
			paramsArrow.height = (int) (rt.height() * 0.5f);

			_arrow.setImageBitmap(AssetsUtil.getImageFromAssetsFile(
					win.getContext(), sArrow));
		}

		// A binding value is used only when text, desc and the space fallback all left sText
		// empty.
		if (sText.isEmpty() && ViewHelper.hasBind(node))
			sText = ViewHelper.getBind(node);

		_text = new TextView(win.getContext());
		LayoutParams paramsText = new LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		// pct is the fraction of the width where the value text begins, and the text stops one row
		// height before the right edge. For example, pct 0.4, width 400 and height 100 give left
		// 160 and width 140.
		paramsText.leftMargin = (int) (rt.width() * pct);
		paramsText.topMargin = 0;
		paramsText.width = (int) (rt.width() * (1 - pct) - rt.height());
		paramsText.height = rt.height();

		_text.setTextColor(win.getContext().getResources()
				.getColor(R.color.black_33));
		_text.setTextSize((float) (DensityUtil.px2dip(win.getContext(),
				rt.height()) * 0.3));
		if (!ptree.get("style.text.align").isEmpty()) {
			_text.setGravity(UtilsField.getTextAlignment(
					ptree.node("style.text")));
		} else
			_text.setGravity(Gravity.CENTER);
		String sColor = ptree.get("style.text.color");
		if (!sColor.isEmpty())
			_text.setTextColor(DensityUtil.getRgb(sColor));

		_text.setText(Lang.get(sText));
		background = ptree.get("style.button.background");
		if (background.equalsIgnoreCase("transparent"))
			_layout.setBackgroundResource(R.drawable.transparent);
		else if (!background.isEmpty()) {
			if (background.charAt(0) == '@') {
				int res = ResUtil.getDraw(background);
				if (res > 0)
					_layout.setBackgroundResource(res);
			} else
				_layout.setBackgroundDrawable(AssetsUtil
						.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, background));
		} else if (ptree.has("style.layer")) {
			_layout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN
							|| event.getAction() == MotionEvent.ACTION_BUTTON_PRESS
							|| event.getAction() == MotionEvent.ACTION_HOVER_ENTER)
						_layout.setBackgroundDrawable(DensityUtil
								.getLayerPress(ptree.node("style.layer")));
					else
						_layout.setBackgroundDrawable(DensityUtil
								.getLayerStatus(ptree.node("style.layer")));
					return false;
				}
			});
			_layout.setBackgroundDrawable(DensityUtil.getLayerStatus(ptree
					.node("style.layer")));
		} else
			_layout.setBackgroundResource(R.drawable.relative_layout_selector);
		// The row is attached first, then its children in the order label, separator, icon, text,
		// arrow. Later children draw above earlier ones where they overlap.
		win.addView(_layout, paramsLayout);
		_layout.addView(_label, paramsLabel);
		if (!ptree.get("separator.enable").equals("0"))
			_layout.addView(_line, paramsLine);
		if (_icon != null)
			_layout.addView(_icon, paramsImage);
		if (_text != null) {
			_layout.addView(_text, paramsText);
		}
		if (_arrow != null)
			_layout.addView(_arrow, paramsArrow);
		// The consumed height is returned; -1 comes only from the early exit.
		return rt.height();
	}

	@Override
	public String getLabel() {
		return null;
	}

	@Override
	public boolean verify() {
		return false;
	}

	@Override
	public boolean setField(TreeNode tree) {
		// Copies the currently shown text into tree under the node's field key. A null tree or an
		// empty field leaves the tree untouched, and every path returns true.
		String sField = _node.get("field");
		if (tree == null)
			return true;
		if (sField.isEmpty())
			return true;
		if (_text != null) {
			tree.set(_node.get("field"), _text.getText().toString());
		}
		return true;
	}

	@Override
	public boolean updateField(TreeNode tree) {
		String sField = _node.get("field");
		if (tree == null)
			return true;
		if (sField.isEmpty())
			return true;
		if (_text != null) {
			// The binding is stored before formatting, so the tree handed to
			// FormatterHelper.format already holds it. The shown value is field_prefix, then the
			// formatted value, then field_subfix.
			if (ViewHelper.hasBind(_node)) {
				tree.set(_node.get("field"), ViewHelper.getBind(_node));
			}
			String sValue = Lang.get(_node, "field_prefix")
					+ FormatterHelper.format(_node, tree)
					+ Lang.get(_node, "field_subfix");
			_text.setText(sValue);
			// stylefield names a key in tree whose value picks a color set. A value of "warn"
			// reads style.warn.color and falls back to style.def.color. An empty value falls back
			// to style.defclr and then to "def". If no color is found, the text keeps its current
			// color.
			if (!_node.get("stylefield").isEmpty()) {
				String style = tree.get(_node.get("stylefield"));
				if (style.isEmpty())
					style = _node.get("style.defclr");
				if (style.isEmpty())
					style = "def";
				String sColor = _node.get("style." + style + ".color");
				if (sColor.isEmpty())
					sColor = _node.get("style." + "def" + ".color");
				if (!sColor.isEmpty())
					_text.setTextColor(DensityUtil.getRgb(sColor));
			}
		}
		return true;
	}
	
	/**
	 * A click calls removeWidget on the top activity, then dispatches the row's action with its
	 * view id and config node.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ConfigActivity.topActivity().removeWidget();
			CmdHelper.viewAction(_vid, _node, null, _trans);
		}
	};
	/**
	 * This is the style node chosen in create. The touch listeners also read it after create
	 * returns, so reassigning it changes which layer drawables they show.
	 */
	TreeNode ptree;
}
