// Stand-in for MPAndroidChart's Chart (com.github.mikephil.charting.charts): a view that keeps its data and draws it with its title and key.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

public abstract class Chart<T extends ChartData<?>> extends View {

	protected T mData;
	protected Description mDescription = new Description();
	protected final Legend mLegend = new Legend();
	private String mNoDataText = "No chart data available.";
	private int mNoDataTextColor = Color.GRAY;
	protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public Chart(Context context) {
		super(context);
	}

	public void setData(T data) {
		mData = data;
		invalidate();
	}

	public T getData() {
		return mData;
	}

	public void setDescription(Description desc) {
		mDescription = desc;
		invalidate();
	}

	public Description getDescription() {
		return mDescription;
	}

	public Legend getLegend() {
		return mLegend;
	}

	public void setNoDataText(String text) {
		mNoDataText = text;
	}

	public void setNoDataTextColor(int color) {
		mNoDataTextColor = color;
	}

	protected float dp(float v) {
		return v * getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mPaint.setStyle(Paint.Style.FILL);
		if (mData == null || mData.getEntryCount() == 0) {
			mPaint.setColor(mNoDataTextColor);
			mPaint.setTextSize(dp(12));
			mPaint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mPaint);
			return;
		}
		float legendH = mLegend.isEnabled() ? drawLegend(null, 0) : 0;
		drawData(canvas, getHeight() - legendH);
		if (legendH > 0) drawLegend(canvas, getHeight() - legendH);
		if (mDescription.isEnabled()) {
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(mDescription.getTextColor());
			mPaint.setTextSize(dp(12));
			mPaint.setTextAlign(mDescription.getTextAlign());
			if (mDescription.hasPosition())
				canvas.drawText(mDescription.getText(), mDescription.getX(), mDescription.getY(), mPaint);
			else
				canvas.drawText(mDescription.getText(), getWidth() - dp(5), getHeight() - dp(5), mPaint);
		}
	}

	/** Draws the data above the given bottom edge (the key sits below it). */
	protected abstract void drawData(Canvas canvas, float bottom);

	/**
	 * Lays out the key from top down (and draws it unless canvas is null): a colour square and the
	 * label of each data set, rows wrapping when word wrap is on. Returns the height it takes.
	 */
	protected float drawLegend(Canvas canvas, float top) {
		float text = dp(mLegend.getTextSize()), form = dp(mLegend.getFormSize()), gap = dp(6);
		float rowH = Math.max(text, form) + gap;
		mPaint.setTextSize(text);
		mPaint.setTextAlign(Paint.Align.LEFT);
		mPaint.setStyle(Paint.Style.FILL);
		float x = gap;
		int rows = 1;
		for (IDataSet<?> set : mData.getDataSets()) {
			String label = set.getLabel() == null ? "" : set.getLabel();
			float w = form + gap / 2 + mPaint.measureText(label) + gap;
			if (mLegend.isWordWrapEnabled() && x > gap && x + w > getWidth()) {
				x = gap;
				rows++;
			}
			if (canvas != null) {
				float y = top + rows * rowH - gap / 2;
				mPaint.setColor(set.getColor(0));
				canvas.drawRect(x, y - form, x + form, y, mPaint);
				mPaint.setColor(Color.DKGRAY);
				canvas.drawText(label, x + form + gap / 2, y, mPaint);
			}
			x += w;
		}
		return rows * rowH;
	}
}
