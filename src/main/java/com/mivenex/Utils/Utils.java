package com.mivenex.Utils;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.mivenex.Controller.ConfigActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Process, manifest, resource and runtime-permission helpers. Permission requests are made on
 * the top activity and their answers are not awaited.
 */
public class Utils {
	/**
	 * The name of the process with this pid, or null when it is not found.
	 */
	public static String getProcessName(Context ctx, int pid) {
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procs = am == null ? null : am.getRunningAppProcesses();
		if (procs != null)
			for (ActivityManager.RunningAppProcessInfo p : procs)
				if (p.pid == pid)
					return p.processName;
		return null;
	}

	/**
	 * The manifest meta-data value for key, "" when absent.
	 */
	public static String getMetaValue(Context ctx, String key) {
		try {
			ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle meta = ai.metaData;
			if (meta != null && meta.get(key) != null)
				return meta.get(key).toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static Bitmap readBitMap(Context ctx, int resId) {
		return BitmapFactory.decodeResource(ctx.getResources(), resId);
	}

	// Requests the permissions not granted yet; true when all were granted already.
	private static boolean request(int code, String... perms) {
		ConfigActivity act = ConfigActivity.topActivity();
		if (act == null)
			return false;
		List<String> need = new ArrayList<String>();
		for (String p : perms)
			if (ContextCompat.checkSelfPermission(act, p) != PackageManager.PERMISSION_GRANTED)
				need.add(p);
		if (need.isEmpty())
			return true;
		ActivityCompat.requestPermissions(act, need.toArray(new String[0]), code);
		return false;
	}

	public static void requestWrite() {
		request(ConfigActivity.WRITE_EXTERNAL_STORAGE_REQUEST_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * The location permission the map pages need (vehicle and phone positions).
	 */
	public static void checkPermission() {
		request(ConfigActivity.RESULT_LOAC, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	/**
	 * True when the camera may be used; asks for it otherwise.
	 */
	public static boolean canCamera() {
		return request(ConfigActivity.REQUEST_CAPTURE, Manifest.permission.CAMERA);
	}
}
