/*
 * Builds a single-line labelled input from a configuration TreeNode. create splits the rectangle
 * horizontally, giving the label the left share set by ratio and the EditText the rest, and picks
 * the keyboard type from the node's input key. It then applies style from the node or its
 * stylelink and can draw a one-pixel separator along the bottom. updateField fills the box from a
 * record, falling back to a stored variable named by initload and then to def. setField writes the
 * text back under the field key, encoding long passwords, and may also store it under initsave.
 * saveField pushes the text to the node's bind.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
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
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;
import com.mivenex.export.UtilsVar;

public class CreatorTextField extends IViewCreator {
	TextView _label;
	EditText _text;
	/**
	 * Set only when input is "password"; the later methods compare against it to encode on save
	 * and to blank on load.
	 */
	int _input;
	TreeNode _node;
	View _line;

	public CreatorTextField() {
	}

	@Override
	public int create(int elementid, MyRelativeLayout layout, TreeNode node, Rect r, float ratio) {
		final float scale = node.getFloat("scale");
		_node = node;

		int scaletype = scale < 0.01 ? -1 : (scale == 0.01 ? 0 : 1);

		LayoutParams lpLabel = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// All offsets scale with r.height(). With r = (0,0,600,100) and ratio 0.3, the label gets
		// left 30, top 5, width 174, height 90.
		lpLabel.leftMargin = (int) (r.left + r.height() * 0.3f);
		lpLabel.topMargin = (int) (r.top + r.height() * 0.05f);
		lpLabel.width = (int) (r.width() * ratio * 0.97);
		lpLabel.height = (int) (r.height() * 0.9f);

		LayoutParams lpText = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The text box starts exactly at the ratio split. With the same numbers it gets left 180,
		// width 420 - 10 = 410, top 5 and height 90.
		lpText.leftMargin = (int) (r.left + r.width() * ratio);
		lpText.width = (int) (r.width() * (1.f - ratio) - r.height() * 0.1);
		lpText.topMargin = (int) (r.top + r.height() * 0.05f);
		lpText.height = (int) (r.height() * 0.9f);

		_label = new TextView(layout.getContext());
		_text = new EditText(layout.getContext());

		_label.setTextColor(layout.getContext().getResources().getColor(R.color.black));
		_label.setText(Lang.get(node, "label"));
		_label.setHint(Lang.get(node, "hint"));
		// The label font is 0.3 of the row height in dip; the text below uses 0.35.
		_label.setTextSize((float) (0.3 * DensityUtil.px2dip(layout.getContext(), r.height())));
		_label.setGravity(UtilsField.getTextAlignment(_node.node("style.label")));

		String strInput = node.get("input");
		// Input names are matched case-insensitively. Any name not listed falls back to plain
		// text, and "hex" adds a filtering watcher instead of setting a type.
		if (strInput.compareToIgnoreCase("password") == 0) {
			_input = InputType.TYPE_TEXT_VARIATION_PASSWORD;
			// With mode "number" a password uses the numeric keypad with hidden digits.
			if (node.get("mode").equals("number"))
				_text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
			else
				_text.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD);
		} else if (strInput.compareToIgnoreCase("phone") == 0) {
			_text.setInputType(InputType.TYPE_CLASS_PHONE);
		} else if (strInput.compareToIgnoreCase("number") == 0) {
			_text.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else if (strInput.compareToIgnoreCase("datetime") == 0) {
			_text.setInputType(InputType.TYPE_CLASS_DATETIME);
		} else if (strInput.compareToIgnoreCase("url") == 0) {
			_text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		} else if (strInput.compareToIgnoreCase("hex") == 0) {
			// strips a non-hex character; setText re-triggers this for any remaining ones
			_text.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					String hex_txt = s.toString();
					if (hex_txt.length() > 0) {

						String temp = hex_txt;
						// temp is rebuilt from the unchanged hex_txt at each bad character, so
						// after the backward scan only the leftmost bad character is removed. For
						// "1G2H", the first pass gives "12H" and the re-triggered pass gives "12".
						for (int pos = hex_txt.length() - 1; pos >= 0; pos--) {
							if ((hex_txt.charAt(pos) >= '0' && hex_txt.charAt(pos) <= '9') || (hex_txt.charAt(pos) >= 'A' && hex_txt.charAt(pos) <= 'F')
									|| (hex_txt.charAt(pos) >= 'a' && hex_txt.charAt(pos) <= 'f')) {
							} else {
								if ((pos + 1) == hex_txt.length()) {
									temp = hex_txt.substring(0, pos);
								} else {
									temp = hex_txt.substring(0, pos) + hex_txt.substring(pos + 1);
								}
							}
						}

						if (!s.toString().equals(temp)) {
							_text.setText(temp);
							if (temp.length() > 0) {
								// setText moves the cursor to the start, so it is put back at the
								// end of the cleaned text.
								_text.setSelection(_text.getText().toString().length());
							}
						}
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		} else {
			_text.setInputType(InputType.TYPE_CLASS_TEXT);
		}
		_text.setTextSize((float) (0.35 * DensityUtil.px2dip(layout.getContext(), r.height())));
		_text.setGravity(UtilsField.getTextAlignment(_node.node("style.text")));

		String max = node.get("maxlen");
		// This maxlen filter is replaced if style.text.length is also set, because setFilters
		// swaps the whole array.
		if (!max.isEmpty())
			_text.setFilters(new InputFilter[] { new InputFilter.LengthFilter(node.getInt("maxlen")) });

		if (!_node.get("hint").isEmpty()) {
			_text.setHint(Lang.get(_node.get("hint")));
		}

		layout.addView(_label, lpLabel);
		layout.addView(_text, lpText);

		TreeNode nodestyle;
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
			// Only the exact string "0" disables editing.
			if (nodestyle.get("style.text.enable").equals("0"))
				_text.setEnabled(false);

			String length = nodestyle.get("style.text.length");
			if (!length.isEmpty()) {
				// Integer.parseInt throws NumberFormatException on a non-numeric length.
				_text.setFilters(new InputFilter[] { new InputFilter.LengthFilter(Integer.parseInt(length)) });
			}

			String color = nodestyle.get("style.text.color");
			if (!color.isEmpty()) {
				_text.setTextColor(DensityUtil.getRgb(color));
			}

			// 背景
			String bkpic = nodestyle.get("style.text.background");
			// "transparent" is checked first. A name starting with '@' is looked up as a resource
			// and ignored if ResUtil.getDraw returns zero or less. Anything else is loaded as an
			// asset image through the main activity.
			if (bkpic.equalsIgnoreCase("transparent")) {
				_text.setBackgroundResource(R.drawable.transparent);
			} else if (!bkpic.isEmpty()) {
				if (bkpic.charAt(0) == '@') {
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

		if (nodestyle.get("separator.enable").compareTo("1") == 0) {
			_line = new View(layout.getContext());

			String color = nodestyle.get("separator.color");
			if (!color.isEmpty()) {
				_line.setBackgroundColor(DensityUtil.getRgb(color));
			} else {
				_line.setBackgroundColor(layout.getResources().getColor(R.color.devide_line));
			}

			LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			lp.leftMargin = r.left;
			// The separator is the rectangle's last pixel row; for r = (0,0,600,100) it lies at
			// top 99, full width, height 1.
			lp.topMargin = r.top + r.height() - 1;
			lp.width = r.width();
			lp.height = 1;
			layout.addView(_line, lp);
		}

		// The bound value goes through updateField, so the initload and def fallbacks apply to it
		// as well.
		if (ViewHelper.hasBind(node)) {
			TreeNode root = new TreeNode();
			root.set(_node.get("field"), ViewHelper.getBind(node));
			updateField(root);
		}

		// This runs after the bind step, so a non-empty initload always replaces the bound value
		// in the box, even when the stored variable reads as empty.
		if (!node.get("initload").isEmpty()) {
			_text.setText(UtilsVar.getString("field." + node.get("initload")));
		}

		return r.height();
	}

	@Override
	public boolean setField(TreeNode root) {
		if (_text != null) {
			String val = _text.getText().toString();
			if (_input == (InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
				// With output "none" a password is stored as typed. Otherwise, as in the text
				// area, six or more characters are passed through Password.encode, so "abc" stays
				// raw while "abcdef" is encoded.
				if (_node.get("output").equals("none")) {
					root.set(_node.get("field"), val.toString());
				} else {
					if (val.length() < 6)
						root.set(_node.get("field"), val.toString());
					else {
						root.set(_node.get("field"), Password.encode(val.toString()));
					}
				}
			} else {
				root.set(_node.get("field"), val);
			}
			// The raw text, not the encoded form, is saved under "field." plus initsave, for a
			// later initload to read; a password is never saved.
			if (!_node.get("initsave").isEmpty() && _input != (InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
				UtilsVar.setString("field." + _node.get("initsave"), val);
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void saveField() {
		if (ViewHelper.hasBind(_node))
			ViewHelper.setBind(_node, _text.getText().toString());
	}

	@Override
	public boolean updateField(TreeNode root) {
		if ((_text == null) || (root == null)) {
			return false;
		}

		String textval = root.get(_node.get("field"));
		// Fallback order: the record's value, then the initload variable if that is empty, then
		// def for non-password fields.
		if (textval.isEmpty() && !_node.get("initload").isEmpty()) {
			textval = UtilsVar.getString("field." + _node.get("initload"));
		}

		if (_input != (InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
			if (textval.isEmpty() && !_node.get("def").isEmpty())
				textval = _node.get("def");

			_text.setText(textval);
		} else
			_text.setText("");

		return true;
	}

	@Override
	public String getLabel() {
		// Returns the field key, not the displayed label text.
		return _node.get("field");
	}

	@Override
	public boolean verify() {
		return false;
	}
}
