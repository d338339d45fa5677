// Stand-in for MPAndroidChart's LineChart (com.github.mikephil.charting.charts): draws each data set as a polyline.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Draws each set as a polyline with dots; unlike MPAndroidChart, which writes point values by
 * default, it draws no value text.
 */
public class LineChart extends BarLineChartBase<LineData> {

	public LineChart(Context context) {
		super(context);
	}

	@Override
	protected void drawSeries(Canvas canvas) {
		for (ILineDataSet set : mData.getDataSets()) {
			List<Entry> entries = set.getEntries();
			if (entries.isEmpty()) continue;
			Path path = new Path();
			path.moveTo(px(entries.get(0).getX()), py(entries.get(0).getY()));
			for (int i = 1; i < entries.size(); i++)
				path.lineTo(px(entries.get(i).getX()), py(entries.get(i).getY()));
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(dp(1.5f));
			mPaint.setColor(set.getColor(0));
			canvas.drawPath(path, mPaint);
			if (!set.isDrawCirclesEnabled()) continue;
			mPaint.setStyle(Paint.Style.FILL);
			for (int i = 0; i < entries.size(); i++) {
				mPaint.setColor(set.getColor(i));
				canvas.drawCircle(px(entries.get(i).getX()), py(entries.get(i).getY()), dp(3), mPaint);
			}
		}
	}
}
