// Stand-in for MPAndroidChart's PieData (com.github.mikephil.charting.data): the one slice set of a PieChart and its value text.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.Collections;

public class PieData extends ChartData<PieDataSet> {

	private boolean mDrawValues = true;
	private float mValueTextSize = 10f;
	private int mValueTextColor = Color.BLACK;

	public PieData(PieDataSet dataSet) {
		super(Collections.singletonList(dataSet));
	}

	public void setDrawValues(boolean enabled) {
		mDrawValues = enabled;
	}

	/** Text size in dp. */
	public void setValueTextSize(float size) {
		mValueTextSize = size;
	}

	public void setValueTextColor(int color) {
		mValueTextColor = color;
	}

	public PieDataSet getDataSet() {
		return getDataSets().get(0);
	}

	public boolean isDrawValuesEnabled() {
		return mDrawValues;
	}

	public float getValueTextSize() {
		return mValueTextSize;
	}

	public int getValueTextColor() {
		return mValueTextColor;
	}
}
