// Stand-in for the com.bigkoo.pickerview library (not served by Maven Central): a date/time picker
// shown as a dialog with one wheel (NumberPicker) for each of year, month, day, hour, minute and
// second that setType turns on; fields without a wheel keep the value from setDate. OK hands the
// chosen date to onTimeSelect, Cancel or Back calls onCancel.
package com.bigkoo.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Date;

public class TimePickerView {

	public interface OnTimeSelectListener {
		void onTimeSelect(Date date, View v);

		void onCancel();
	}

	public static class Builder {
		private Context mContext;
		private OnTimeSelectListener mListener;
		private boolean[] mType = {true, true, true, false, false, false};

		public Builder(Context context, OnTimeSelectListener listener) {
			mContext = context;
			mListener = listener;
		}

		/** Wheels shown: year, month, day, hour, minute, second. */
		public Builder setType(boolean[] type) {
			mType = type;
			return this;
		}

		public TimePickerView build() {
			return new TimePickerView(mContext, mListener, mType);
		}
	}

	private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
			Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
	private static final int[] MIN = {1970, 1, 1, 0, 0, 0};
	private static final int[] MAX = {2100, 12, 31, 23, 59, 59};
	/** Shown value minus Calendar value (months show 1-12). */
	private static final int[] OFFSET = {0, 1, 0, 0, 0, 0};

	private Context mContext;
	private OnTimeSelectListener mListener;
	private boolean[] mType;
	private Calendar mDate = Calendar.getInstance();

	private TimePickerView(Context context, OnTimeSelectListener listener, boolean[] type) {
		mContext = context;
		mListener = listener;
		mType = type;
	}

	public void setDate(Calendar date) {
		mDate = (Calendar) date.clone();
	}

	public void show() {
		final NumberPicker[] wheels = new NumberPicker[FIELDS.length];
		final LinearLayout row = new LinearLayout(mContext);
		NumberPicker.OnValueChangeListener monthLength = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (wheels[2] != null)
					wheels[2].setMaxValue(read(wheels).getActualMaximum(Calendar.DAY_OF_MONTH));
			}
		};
		for (int i = 0; i < FIELDS.length; i++) {
			if (!mType[i])
				continue;
			NumberPicker wheel = new NumberPicker(mContext);
			wheel.setMinValue(MIN[i]);
			wheel.setMaxValue(i == 2 ? mDate.getActualMaximum(Calendar.DAY_OF_MONTH) : MAX[i]);
			wheel.setValue(mDate.get(FIELDS[i]) + OFFSET[i]);
			if (i < 2)
				wheel.setOnValueChangedListener(monthLength);
			row.addView(wheel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			wheels[i] = wheel;
		}
		new AlertDialog.Builder(mContext)
				.setView(row)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mListener.onCancel();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mListener.onCancel();
					}
				})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mDate = read(wheels);
						mListener.onTimeSelect(mDate.getTime(), row);
					}
				})
				.show();
	}

	/** The date the wheels show; the day is cut to the length of the chosen month. */
	private Calendar read(NumberPicker[] wheels) {
		Calendar c = (Calendar) mDate.clone();
		c.set(Calendar.DAY_OF_MONTH, 1);
		for (int i = 0; i < FIELDS.length; i++)
			if (wheels[i] != null && i != 2)
				c.set(FIELDS[i], wheels[i].getValue() - OFFSET[i]);
		int day = wheels[2] != null ? wheels[2].getValue() : mDate.get(Calendar.DAY_OF_MONTH);
		c.set(Calendar.DAY_OF_MONTH, Math.min(day, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
		return c;
	}
}
