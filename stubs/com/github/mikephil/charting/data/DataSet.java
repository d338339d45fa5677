// Stand-in for MPAndroidChart's DataSet (com.github.mikephil.charting.data): entries, label and colours of one series.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> implements IDataSet<T> {

	private final List<T> mEntries;
	private final String mLabel;
	private List<Integer> mColors = new ArrayList<>();

	public DataSet(List<T> entries, String label) {
		mEntries = entries == null ? new ArrayList<T>() : entries;
		mLabel = label;
		mColors.add(Color.rgb(140, 234, 255));
	}

	/** There is one value axis, so the dependency changes nothing. */
	public void setAxisDependency(YAxis.AxisDependency dependency) {
	}

	public void setColor(int color) {
		mColors = new ArrayList<>();
		mColors.add(color);
	}

	public void setColors(List<Integer> colors) {
		mColors = colors;
	}

	/** Taps are not handled, so there is nothing to highlight. */
	public void setHighlightEnabled(boolean enabled) {
	}

	@Override
	public List<T> getEntries() {
		return mEntries;
	}

	@Override
	public String getLabel() {
		return mLabel;
	}

	@Override
	public int getColor(int index) {
		return mColors.isEmpty() ? Color.GRAY : mColors.get(index % mColors.size());
	}
}
