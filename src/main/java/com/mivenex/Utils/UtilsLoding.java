package com.mivenex.Utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * An activity's waiting overlay: a dimmed layer over the content that takes every touch, with a
 * spinner and progress text. Run it on the UI thread.
 */
public class UtilsLoding {
	private final Activity _act;
	private FrameLayout _view;
	private TextView _text;

	public UtilsLoding(Activity act) {
		_act = act;
	}

	public void initLoadView() {
		_view = new FrameLayout(_act);
		_view.setClickable(true);
		_view.setBackgroundColor(0x66000000);
		_view.setVisibility(View.GONE);
		LinearLayout box = new LinearLayout(_act);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setGravity(Gravity.CENTER_HORIZONTAL);
		box.addView(new ProgressBar(_act));
		_text = new TextView(_act);
		_text.setTextColor(Color.WHITE);
		_text.setGravity(Gravity.CENTER);
		box.addView(_text);
		_view.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	/**
	 * Clears the progress text.
	 */
	public void initFlag() {
		if (_text != null)
			_text.setText("");
	}

	/**
	 * Shows the overlay on top, adding it again when setContentView has dropped it.
	 */
	public void showWaiting() {
		if (_view == null)
			initLoadView();
		if (_view.getParent() == null)
			_act.addContentView(_view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		_view.bringToFront();
		_view.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the overlay and clears its text; nothing happens when it is not shown.
	 */
	public void hideWaiting() {
		if (_view == null)
			return;
		_view.setVisibility(View.GONE);
		initFlag();
	}

	/**
	 * Adds a line to the progress text.
	 */
	public void addText(String msg) {
		if (_view == null)
			initLoadView();
		if (_text.length() > 0)
			_text.append("\n");
		_text.append(msg);
	}
}
