package com.mivenex.Utils;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;

/**
 * Display and system-bar measurements.
 */
public class ScreenUtil {
	private static Boolean _full;

	/**
	 * True when application.window.fullscreen is "1": content is laid out under transparent
	 * system bars. Read once, so the answer stays the same for the whole run.
	 */
	public static synchronized boolean showFullScreen() {
		if (_full == null)
			_full = UtilsApp.gsAppCfg().get("application.window.fullscreen").equals("1");
		return _full;
	}

	/**
	 * The status-bar height in px, 0 when unknown.
	 */
	public static int getFullActivityTopHeight(Activity act) {
		int id = act.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? act.getResources().getDimensionPixelSize(id) : 0;
	}

	/**
	 * The room the navigation bar takes now: the real display height less the usable height,
	 * 0 when the bar is hidden or absent.
	 */
	public static int getNavigationBarHeightIfRoom(Activity act) {
		Display display = act.getWindowManager().getDefaultDisplay();
		Point real = new Point();
		Point size = new Point();
		display.getRealSize(real);
		display.getSize(size);
		return Math.max(0, real.y - size.y);
	}

	/**
	 * The physical display height in px, system bars included.
	 */
	public static int getScreenRealHeight(Activity act) {
		Point real = new Point();
		act.getWindowManager().getDefaultDisplay().getRealSize(real);
		return real.y;
	}

	public static boolean isNavigationBarShow(Activity act) {
		return getNavigationBarHeightIfRoom(act) > 0;
	}
}
