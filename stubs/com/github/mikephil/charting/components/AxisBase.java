// Stand-in for MPAndroidChart's AxisBase (com.github.mikephil.charting.components): label step, lower bound and formatter of an axis.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public class AxisBase {

	protected float mGranularity = 0f;
	protected ValueFormatter mFormatter = new ValueFormatter() {};
	protected Float mAxisMinimum = null;

	public void setGranularity(float granularity) {
		mGranularity = granularity;
	}

	public void setValueFormatter(ValueFormatter formatter) {
		mFormatter = formatter;
	}

	public void setAxisMinimum(float min) {
		mAxisMinimum = min;
	}

	public float getGranularity() {
		return mGranularity;
	}

	public ValueFormatter getValueFormatter() {
		return mFormatter;
	}

	/** The set lower bound, or dataMin when none is set. */
	public float getAxisMinimum(float dataMin) {
		return mAxisMinimum == null ? dataMin : mAxisMinimum;
	}
}
