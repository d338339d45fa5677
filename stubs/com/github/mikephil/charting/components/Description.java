// Stand-in for MPAndroidChart's Description (com.github.mikephil.charting.components): the title text a chart draws.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Paint;

public class Description {

	private boolean mEnabled = true;
	private String mText = "";
	private int mTextColor = Color.BLACK;
	private Paint.Align mAlign = Paint.Align.RIGHT;
	private float mX = Float.NaN, mY = Float.NaN;

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	public void setText(String text) {
		mText = text;
	}

	public void setTextColor(int color) {
		mTextColor = color;
	}

	public void setTextAlign(Paint.Align align) {
		mAlign = align;
	}

	/** Position of the text in pixels of the chart; unset, the text sits at the bottom right. */
	public void setPosition(float x, float y) {
		mX = x;
		mY = y;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public String getText() {
		return mText;
	}

	public int getTextColor() {
		return mTextColor;
	}

	public Paint.Align getTextAlign() {
		return mAlign;
	}

	public boolean hasPosition() {
		return !Float.isNaN(mX);
	}

	public float getX() {
		return mX;
	}

	public float getY() {
		return mY;
	}
}
