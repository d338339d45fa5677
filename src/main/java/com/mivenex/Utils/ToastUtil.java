/*
 * Shows toasts from any thread by running the toast-building code on the main thread, either at
 * once or by posting it to a main-looper Handler. One variant draws its own coloured TextView, and
 * the other uses the platform toast with a gravity.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Toasts, shown from any thread.
 */
public class ToastUtil {
	private static void ui(Runnable r) {
		// On the main thread the toast is shown at once, before the call returns; other threads
		// post it, so it appears after the current main-thread work.
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			new Handler(Looper.getMainLooper()).post(r);
	}

	/**
	 * A toast whose text has the given colour, on a dark background.
	 */
	public static void makeText(final Context ctx, final String text, final int duration, final int textColor) {
		ui(new Runnable() {
			@Override
			public void run() {
				TextView tv = new TextView(ctx);
				tv.setText(text);
				tv.setTextColor(textColor);
				tv.setBackgroundColor(0xCC333333);
				int pad = DensityUtil.dip2px(ctx, 12);
				tv.setPadding(pad, pad / 2, pad, pad / 2);
				Toast toast = new Toast(ctx.getApplicationContext());
				toast.setView(tv);
				toast.setDuration(duration);
				toast.show();
			}
		});
	}

	/**
	 * A short toast placed by gravity (Gravity.CENTER = 17).
	 */
	public static void makeText(final String text, final int gravity) {
		ui(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(MyApplication.getInstance(), text, Toast.LENGTH_SHORT);
				toast.setGravity(gravity, 0, 0);
				toast.show();
			}
		});
	}
}
