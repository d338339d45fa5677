package com.mivenex.Utils;

import android.os.Build;

/**
 * Device build facts for the request header (Android gives "unknown", never null, when unset).
 */
public class HardwareUtils {
	public static String getBuildManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getBuildModel() {
		return Build.MODEL;
	}

	public static String getBuildRelease() {
		return Build.VERSION.RELEASE;
	}
}
