// Stand-in for MPAndroidChart's YAxis (com.github.mikephil.charting.components): only the axis a data set is plotted against.
package com.github.mikephil.charting.components;

public class YAxis {

	/** The charts here have one value axis, on the left. */
	public enum AxisDependency { LEFT }
}
