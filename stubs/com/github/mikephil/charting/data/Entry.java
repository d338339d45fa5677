// Stand-in for MPAndroidChart's Entry (com.github.mikephil.charting.data): one (x, y) point of a chart.
package com.github.mikephil.charting.data;

public class Entry {

	private float mX;
	private float mY;

	public Entry(float x, float y) {
		mX = x;
		mY = y;
	}

	public float getX() {
		return mX;
	}

	public void setX(float x) {
		mX = x;
	}

	public float getY() {
		return mY;
	}
}
