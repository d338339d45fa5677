// Stand-in for MPAndroidChart's PieDataSet (com.github.mikephil.charting.data): the slices of a PieChart and how they are drawn.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class PieDataSet extends DataSet<PieEntry> {

	public enum ValuePosition { INSIDE_SLICE, OUTSIDE_SLICE }

	private float mLinePart1Offset = 75f;
	private int mValueLineColor = Color.BLACK;
	private ValuePosition mYValuePosition = ValuePosition.INSIDE_SLICE;
	private float mSliceSpace = 0f;

	public PieDataSet(List<PieEntry> entries, String label) {
		super(entries, label);
	}

	/** Where, in percent of the radius, the line to an outside value starts. */
	public void setValueLinePart1OffsetPercentage(float percent) {
		mLinePart1Offset = percent;
	}

	public void setValueLineColor(int color) {
		mValueLineColor = color;
	}

	public void setYValuePosition(ValuePosition position) {
		mYValuePosition = position;
	}

	/** Gap between slices in dp. */
	public void setSliceSpace(float space) {
		mSliceSpace = space;
	}

	public float getValueLinePart1OffsetPercentage() {
		return mLinePart1Offset;
	}

	public int getValueLineColor() {
		return mValueLineColor;
	}

	public ValuePosition getYValuePosition() {
		return mYValuePosition;
	}

	public float getSliceSpace() {
		return mSliceSpace;
	}
}
