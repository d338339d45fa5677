// Stand-in for the com.bigkoo.pickerview library (not served by Maven Central): an options picker
// shown as a dialog with one wheel (NumberPicker) over the given list; OK hands the chosen index to
// the listener. With an empty list the wheel shows one blank entry and OK hands index 0.
package com.bigkoo.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

public class OptionsPickerView<T> {

	public interface OnOptionsSelectListener {
		void onOptionsSelect(int options1, int options2, int options3, View v);
	}

	public static class Builder {
		private Context mContext;
		private OnOptionsSelectListener mListener;

		public Builder(Context context, OnOptionsSelectListener listener) {
			mContext = context;
			mListener = listener;
		}

		public <T> OptionsPickerView<T> build() {
			return new OptionsPickerView<>(mContext, mListener);
		}
	}

	private Context mContext;
	private OnOptionsSelectListener mListener;
	private List<T> mItems = new ArrayList<>();
	private int mSelected;

	private OptionsPickerView(Context context, OnOptionsSelectListener listener) {
		mContext = context;
		mListener = listener;
	}

	public void setPicker(List<T> items) {
		mItems = items;
		if (mSelected >= items.size())
			mSelected = 0;
	}

	public void show() {
		String[] labels = new String[Math.max(1, mItems.size())];
		labels[0] = "";
		for (int i = 0; i < mItems.size(); i++)
			labels[i] = String.valueOf(mItems.get(i));
		final NumberPicker wheel = new NumberPicker(mContext);
		wheel.setMinValue(0);
		wheel.setMaxValue(labels.length - 1);
		wheel.setDisplayedValues(labels);
		wheel.setWrapSelectorWheel(false);
		wheel.setValue(mSelected);
		new AlertDialog.Builder(mContext)
				.setView(wheel)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mSelected = wheel.getValue();
						mListener.onOptionsSelect(mSelected, 0, 0, wheel);
					}
				})
				.show();
	}
}
