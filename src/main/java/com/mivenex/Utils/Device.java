/*
 * Measures the screen, window and content-view sizes of an activity and publishes them.
 * initAppSize writes into ConfigActivity's static size fields and into UtilsVar, then saves
 * UtilsVar. getAreaApplication and getAreaView fill this class's own static height fields. The
 * class also applies view padding and checks whether the app's process is in the foreground.
 */
package com.mivenex.Utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.export.UtilsVar;

import java.util.List;

public class Device {
	static final String TAG = "Device";
	/**
	 * These heights stay 0 until getAreaApplication or getAreaView has run for an activity.
	 */
	static public int applicationHeight;
	static public int statusHeight;
	static public int viewHeight;

	public static Point getAreaScreen(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		Log.d(TAG, "AreaScreen: width="+size.x+" height="+size.y);
		return size;
	}

	public static void initAppSize(Activity activity) {
		Point awindow = new Point();
		Point bwindow = new Point();

		Display display = activity.getWindowManager().getDefaultDisplay();
		// getRealSize gives the full physical display size, including areas taken by system
		// decorations.
		display.getRealSize(awindow);
		Log.d(TAG, "AreaScreen: width="+awindow.x+" height="+awindow.y);

		ConfigActivity._awidth = awindow.x;
		ConfigActivity._width = awindow.x;
		ConfigActivity._twidth = awindow.x;
		ConfigActivity._bwidth = awindow.x;

		ConfigActivity._aheight2 = awindow.y;

		// getSize gives the area available to the app, which excludes system decorations, so it
		// can be smaller than the real size read above.
		display.getSize(bwindow);
		Log.d(TAG, "AreaScreen: width="+bwindow.x+" height="+bwindow.y);

		ConfigActivity._bheight2 = bwindow.y;

		ConfigActivity._theight = (int) UtilsField.mainTabHeight(activity);
		// Usable height minus the main tab bar, e.g. 2000 - 150 = 1850.
		ConfigActivity._height2 = bwindow.y - ConfigActivity._theight;

		UtilsVar.setWidth(ConfigActivity._bwidth);
		// The saved width is the real display width and the saved height is the real display
		// height, not the usable height.
		UtilsVar.setHeight(ConfigActivity._aheight2);
		UtilsVar.save();
	}

	public static void getAreaApplication(Activity activity) {
		Rect rect = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		// The top of the visible display frame is taken as the status bar height, and its height
		// as the height available to the application.
		statusHeight = rect.top;
		applicationHeight = rect.height();

		Log.d(TAG, "AreaApplication: width="+rect.width()+" height="+rect.height()
			+" top="+rect.top+" bottom="+rect.bottom);
	}

	public static void getAreaView(Activity activity) {
		Rect rect = new Rect();
		activity.getWindow().findViewById(Window.ID_ANDROID_CONTENT).getDrawingRect(rect);
		viewHeight = rect.height();

		Log.d(TAG, "AreaView: width="+rect.width()+" height="+rect.height());
	}

	public static void setPadding(View view, int left, int top, int right, int bottom) {
		view.setPadding(left, top, right, bottom);
		// requestLayout makes the new padding take effect in the next layout pass.
		view.requestLayout();
	}

	public static boolean isTopActivity(Activity activity) {
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> pids = am.getRunningAppProcesses();
		// Only the process whose name equals the package name counts. IMPORTANCE_BACKGROUND means
		// background and any other importance counts as foreground. If no such process is listed,
		// the result is false.
		for(ActivityManager.RunningAppProcessInfo appProcess : pids){
			if(appProcess.processName.equals(activity.getPackageName())){
				if(appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND){
					Log.i("dbg后台", appProcess.processName);
					return false;
				}else{
					Log.i("dbg前台", appProcess.processName);
					return true;
				}
			}
		}

		return false;
	}
}
