// Stand-in for MPAndroidChart's ValueFormatter (com.github.mikephil.charting.formatter): turns chart values into label text.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/**
 * Subclasses override either form; the charts ask the axis form, which falls back to the plain one.
 */
public abstract class ValueFormatter {

	public String getFormattedValue(float value) {
		return String.format("%.1f", value);
	}

	public String getFormattedValue(float value, AxisBase axis) {
		return getFormattedValue(value);
	}
}
