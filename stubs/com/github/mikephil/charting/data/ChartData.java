// Stand-in for MPAndroidChart's ChartData (com.github.mikephil.charting.data): the data sets a chart shows.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T extends IDataSet<? extends Entry>> {

	private final List<T> mDataSets;

	public ChartData(List<T> dataSets) {
		mDataSets = dataSets == null ? new ArrayList<T>() : dataSets;
	}

	public List<T> getDataSets() {
		return mDataSets;
	}

	/** Number of entries over all sets. */
	public int getEntryCount() {
		int n = 0;
		for (T set : mDataSets) n += set.getEntries().size();
		return n;
	}
}
