// Stand-in for MPAndroidChart's IDataSet (com.github.mikephil.charting.interfaces.datasets): what a chart reads from a data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

public interface IDataSet<T extends Entry> {

	List<T> getEntries();

	String getLabel();

	/** Colour of the entry at index, cycling through the set's colours. */
	int getColor(int index);
}
