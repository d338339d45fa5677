// Stand-in for MPAndroidChart's PieChart (com.github.mikephil.charting.charts): draws the entries as arcs with their labels and values.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

public class PieChart extends Chart<PieData> {

	private final ValueFormatter mFormatter = new ValueFormatter() {};
	private float mHoleRadius = 50f;
	private float mTransparentCircleRadius = 55f;
	private float mRotationAngle = 270f;
	private float mOffLeft, mOffTop, mOffRight, mOffBottom;
	private boolean mDrawEntryLabels = true;

	public PieChart(Context context) {
		super(context);
	}

	/** Radius of the hole in the middle, in percent of the pie radius. */
	public void setHoleRadius(float percent) {
		mHoleRadius = percent;
	}

	/** Radius of the half-transparent ring round the hole, in percent of the pie radius. */
	public void setTransparentCircleRadius(float percent) {
		mTransparentCircleRadius = percent;
	}

	/** Angle in degrees where the first slice starts (0 = 3 o'clock, clockwise). */
	public void setRotationAngle(float angle) {
		mRotationAngle = angle;
	}

	/** Extra space round the pie in dp. */
	public void setExtraOffsets(float left, float top, float right, float bottom) {
		mOffLeft = left;
		mOffTop = top;
		mOffRight = right;
		mOffBottom = bottom;
	}

	/** The pie does not follow touches, so it never rotates. */
	public void setRotationEnabled(boolean enabled) {
	}

	/** Taps are not handled, so there is nothing to highlight. */
	public void setHighlightPerTapEnabled(boolean enabled) {
	}

	public void setDrawEntryLabels(boolean enabled) {
		mDrawEntryLabels = enabled;
	}

	/** No centre text can be set here, so there is none to draw. */
	public void setDrawCenterText(boolean enabled) {
	}

	@Override
	protected void drawData(Canvas canvas, float bottom) {
		PieDataSet set = mData.getDataSet();
		List<PieEntry> entries = set.getEntries();
		boolean outside = set.getYValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE;
		float l = dp(mOffLeft), t = dp(mOffTop), r = getWidth() - dp(mOffRight), b = bottom - dp(mOffBottom);
		float cx = (l + r) / 2, cy = (t + b) / 2;
		float radius = Math.min(r - l, b - t) / 2 * (outside ? 0.75f : 0.95f);
		if (radius <= 0) return;
		RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);

		float total = 0;
		for (PieEntry e : entries) total += Math.abs(e.getValue());
		if (total <= 0) return;
		float gap = (float) Math.toDegrees(dp(set.getSliceSpace()) / radius);
		float textSize = dp(mData.getValueTextSize());
		float angle = mRotationAngle;
		for (int i = 0; i < entries.size(); i++) {
			PieEntry e = entries.get(i);
			float sweep = Math.abs(e.getValue()) / total * 360f;
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(set.getColor(i));
			canvas.drawArc(oval, angle + gap / 2, Math.max(0f, sweep - gap), true, mPaint);

			double mid = Math.toRadians(angle + sweep / 2);
			float cos = (float) Math.cos(mid), sin = (float) Math.sin(mid);
			mPaint.setTextSize(textSize);
			mPaint.setTextAlign(Paint.Align.CENTER);
			if (mDrawEntryLabels && e.getLabel() != null) {
				mPaint.setColor(Color.WHITE);
				canvas.drawText(e.getLabel(), cx + cos * radius * 0.6f, cy + sin * radius * 0.6f, mPaint);
			}
			if (mData.isDrawValuesEnabled()) {
				String value = mFormatter.getFormattedValue(e.getValue());
				if (outside) {
					// A line from inside the slice to just outside it, then the value beside its end.
					float r1 = radius * set.getValueLinePart1OffsetPercentage() / 100f, r2 = radius * 1.12f;
					float ex = cx + cos * r2, ey = cy + sin * r2, tx = ex + (cos >= 0 ? dp(8) : -dp(8));
					mPaint.setStyle(Paint.Style.STROKE);
					mPaint.setStrokeWidth(dp(1));
					mPaint.setColor(set.getValueLineColor());
					canvas.drawLine(cx + cos * r1, cy + sin * r1, ex, ey, mPaint);
					canvas.drawLine(ex, ey, tx, ey, mPaint);
					mPaint.setStyle(Paint.Style.FILL);
					mPaint.setColor(mData.getValueTextColor());
					mPaint.setTextAlign(cos >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
					canvas.drawText(value, tx + (cos >= 0 ? dp(2) : -dp(2)), ey + textSize / 3, mPaint);
				} else {
					mPaint.setColor(mData.getValueTextColor());
					canvas.drawText(value, cx + cos * radius * 0.6f, cy + sin * radius * 0.6f + textSize * 1.2f, mPaint);
				}
			}
			angle += sweep;
		}

		mPaint.setStyle(Paint.Style.FILL);
		if (mTransparentCircleRadius > mHoleRadius) {
			mPaint.setColor(Color.argb(100, 255, 255, 255));
			canvas.drawCircle(cx, cy, radius * mTransparentCircleRadius / 100f, mPaint);
		}
		if (mHoleRadius > 0) {
			mPaint.setColor(Color.WHITE);
			canvas.drawCircle(cx, cy, radius * mHoleRadius / 100f, mPaint);
		}
	}
}
