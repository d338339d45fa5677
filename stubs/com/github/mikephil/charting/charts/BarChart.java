// Stand-in for MPAndroidChart's BarChart (com.github.mikephil.charting.charts): draws each entry as a rectangle, optionally grouped.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarChart extends BarLineChartBase<BarData> {

	public BarChart(Context context) {
		super(context);
	}

	/**
	 * Puts the i-th entry of every set side by side in group i: groups start at fromX, each is
	 * sets × (bar width + barSpace) + groupSpace wide. Moves the entries' x to their bar centres,
	 * so it needs the data set first.
	 */
	public void groupBars(float fromX, float groupSpace, float barSpace) {
		if (mData == null) return;
		List<IBarDataSet> sets = mData.getDataSets();
		float bw = mData.getBarWidth();
		float groupWidth = sets.size() * (bw + barSpace) + groupSpace;
		for (int j = 0; j < sets.size(); j++) {
			List<BarEntry> entries = sets.get(j).getEntries();
			for (int i = 0; i < entries.size(); i++)
				entries.get(i).setX(fromX + i * groupWidth + groupSpace / 2 + j * (bw + barSpace) + barSpace / 2 + bw / 2);
		}
		invalidate();
	}

	/** Ranges are worked out on every draw, so a redraw is all a change needs. */
	public void notifyDataSetChanged() {
		invalidate();
	}

	@Override
	protected float entryHalfWidth() {
		return mData.getBarWidth() / 2;
	}

	@Override
	protected void drawSeries(Canvas canvas) {
		float hw = entryHalfWidth();
		mPaint.setStyle(Paint.Style.FILL);
		for (IBarDataSet set : mData.getDataSets()) {
			List<BarEntry> entries = set.getEntries();
			for (int i = 0; i < entries.size(); i++) {
				BarEntry e = entries.get(i);
				mPaint.setColor(set.getColor(i));
				canvas.drawRect(px(e.getX() - hw), py(Math.max(e.getY(), 0f)), px(e.getX() + hw), py(Math.min(e.getY(), 0f)), mPaint);
			}
		}
	}
}
