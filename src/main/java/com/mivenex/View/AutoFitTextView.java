package com.mivenex.View;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A label whose text size shrinks from the size set on it until the text fits the view's width
 * and height (wrapped to the width).
 */
public class AutoFitTextView extends TextView {
	// The size set by the caller, in px; the text never grows past it.
	private float _max;

	public AutoFitTextView(Context context) {
		super(context);
		_max = getTextSize();
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		_max = getTextSize();
		refit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		refit();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		super.onTextChanged(text, start, before, after);
		refit();
	}

	private void refit() {
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		if (_max <= 0 || w <= 0 || h <= 0) return;
		String t = getText().toString();
		TextPaint p = new TextPaint(getPaint());
		float s = _max;
		p.setTextSize(s);
		while (s > 1 && new StaticLayout(t, p, w, Layout.Alignment.ALIGN_NORMAL, 1, 0, false).getHeight() > h) {
			s -= 1;
			p.setTextSize(s);
		}
		if (s != getTextSize()) super.setTextSize(TypedValue.COMPLEX_UNIT_PX, s);
	}
}
