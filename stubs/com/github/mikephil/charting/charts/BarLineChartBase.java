// Stand-in for MPAndroidChart's BarLineChartBase (com.github.mikephil.charting.charts): the x/y plot shared by line and bar charts.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

/**
 * Sizes the plot on each draw from the entries, draws axes and labels, then calls drawSeries;
 * unlike MPAndroidChart, it takes no touch zoom or drag.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {

	private static final int LABELS = 5;

	protected final XAxis mXAxis = new XAxis();
	/**
	 * Y labels always use this one-decimal format, whereas MPAndroidChart lets each YAxis take its
	 * own formatter.
	 */
	private final ValueFormatter mYFormatter = new ValueFormatter() {};
	private boolean mDrawGridBackground = false;
	private boolean mDrawBorders = false;
	/** Plot area and value ranges of the current draw. */
	protected final RectF mPlot = new RectF();
	protected float mXMin, mXMax, mYMin, mYMax;

	public BarLineChartBase(Context context) {
		super(context);
	}

	public XAxis getXAxis() {
		return mXAxis;
	}

	public void setDrawGridBackground(boolean enabled) {
		mDrawGridBackground = enabled;
	}

	public void setDrawBorders(boolean enabled) {
		mDrawBorders = enabled;
	}

	/** Half the width an entry takes around its x (bars); 0 for points. */
	protected float entryHalfWidth() {
		return 0f;
	}

	protected float px(float x) {
		return mPlot.left + (x - mXMin) / (mXMax - mXMin) * mPlot.width();
	}

	protected float py(float y) {
		return mPlot.bottom - (y - mYMin) / (mYMax - mYMin) * mPlot.height();
	}

	@Override
	protected void drawData(Canvas canvas, float bottom) {
		float hw = entryHalfWidth();
		// The y range ends at the data extremes, whereas MPAndroidChart's YAxis adds ten percent
		// space above and below by default.
		mXMin = mYMin = Float.MAX_VALUE;
		mXMax = mYMax = -Float.MAX_VALUE;
		for (IDataSet<? extends Entry> set : mData.getDataSets())
			for (Entry e : set.getEntries()) {
				mXMin = Math.min(mXMin, e.getX() - hw);
				mXMax = Math.max(mXMax, e.getX() + hw);
				mYMin = Math.min(mYMin, e.getY());
				mYMax = Math.max(mYMax, e.getY());
			}
		if (hw > 0) {
			// Bars stand on zero.
			mYMin = Math.min(mYMin, 0f);
			mYMax = Math.max(mYMax, 0f);
		}
		mXMin = mXAxis.getAxisMinimum(mXMin);
		if (mXMax <= mXMin) mXMax = mXMin + 1;
		if (mYMax <= mYMin) mYMax = mYMin + 1;

		mPaint.setTextSize(dp(10));
		float textH = dp(10);
		float yLabelW = 0;
		for (int i = 0; i <= LABELS; i++)
			yLabelW = Math.max(yLabelW, mPaint.measureText(yLabel(i)));
		boolean xBottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
		mPlot.set(yLabelW + dp(8), dp(8) + (xBottom ? 0 : textH + dp(4)), getWidth() - dp(12),
				bottom - dp(4) - (xBottom ? textH + dp(4) : 0));
		if (mPlot.width() <= 0 || mPlot.height() <= 0) return;

		if (mDrawGridBackground) {
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(Color.rgb(240, 240, 240));
			canvas.drawRect(mPlot, mPaint);
		}
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(dp(1));
		mPaint.setColor(Color.GRAY);
		if (mDrawBorders) canvas.drawRect(mPlot, mPaint);
		canvas.drawLine(mPlot.left, mPlot.top, mPlot.left, mPlot.bottom, mPaint);
		float axisY = xBottom ? mPlot.bottom : mPlot.top;
		canvas.drawLine(mPlot.left, axisY, mPlot.right, axisY, mPaint);

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.DKGRAY);
		mPaint.setTextAlign(Paint.Align.RIGHT);
		for (int i = 0; i <= LABELS; i++)
			canvas.drawText(yLabel(i), mPlot.left - dp(4), py(mYMin + (mYMax - mYMin) * i / LABELS) + textH / 3, mPaint);

		// X labels at multiples of a step that is a whole number of granules, at most LABELS + 1 of them.
		float step = (mXMax - mXMin) / LABELS;
		float g = mXAxis.getGranularity();
		if (g > 0) step = (float) Math.ceil(step / g) * g;
		mPaint.setTextAlign(Paint.Align.CENTER);
		float labelY = xBottom ? mPlot.bottom + textH + dp(2) : mPlot.top - dp(4);
		for (double x = Math.ceil(mXMin / step) * step; x <= mXMax; x += step)
			canvas.drawText(mXAxis.getValueFormatter().getFormattedValue((float) x, mXAxis), px((float) x), labelY, mPaint);

		drawSeries(canvas);
	}

	private String yLabel(int i) {
		return mYFormatter.getFormattedValue(mYMin + (mYMax - mYMin) * i / LABELS);
	}

	/** Draws the data sets inside mPlot, mapping values with px/py. */
	protected abstract void drawSeries(Canvas canvas);
}
