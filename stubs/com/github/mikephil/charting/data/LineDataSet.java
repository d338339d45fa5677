// Stand-in for MPAndroidChart's LineDataSet (com.github.mikephil.charting.data): one line of a LineChart.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {

	public enum Mode { HORIZONTAL_BEZIER }

	private boolean mDrawCircles = true;

	public LineDataSet(List<Entry> entries, String label) {
		super(entries, label);
	}

	public void setDrawCircles(boolean enabled) {
		mDrawCircles = enabled;
	}

	/** Every line is drawn as a polyline through its points, whatever the mode. */
	public void setMode(Mode mode) {
	}

	@Override
	public boolean isDrawCirclesEnabled() {
		return mDrawCircles;
	}
}
