package com.mivenex.export;

import com.mivenex.Utils.SpUtil;

/**
 * Persisted app variables, kept in SpUtil's preferences under "var.<name>". Unset values read as
 * "" or 0. top, width and height are buffered and written by save(); every other setter writes
 * at once.
 */
public class UtilsVar {
	private static int _top = -1;
	private static int _width;
	private static int _height;

	private static String get(String key) {
		return SpUtil.getInstance().getString("var." + key);
	}

	private static void put(String key, String value) {
		SpUtil.getInstance().setString("var." + key, value);
	}

	/**
	 * "0.0.0" (the default) loads the bundled assets; any other value names the folder of a
	 * downloaded config, UtilsFile.getPath(cfgVer()).
	 */
	public static String cfgVer() {
		String v = get("cfgver");
		return v.isEmpty() ? "0.0.0" : v;
	}

	public static String cfgSkin() {
		return get("cfgskin");
	}

	/**
	 * The status-bar height in px, 0 until ConfigActivity has measured it.
	 */
	public static synchronized int getTop() {
		if (_top < 0)
			_top = (int) getLong("top");
		return _top;
	}

	public static synchronized void setTop(int top) {
		_top = top;
	}

	public static synchronized void setWidth(int width) {
		_width = width;
	}

	public static synchronized void setHeight(int height) {
		_height = height;
	}

	public static synchronized void save() {
		put("top", "" + getTop());
		put("width", "" + _width);
		put("height", "" + _height);
	}

	/**
	 * Values saved by input widgets, keys "field.<initsave>".
	 */
	public static String getString(String key) {
		return get(key);
	}

	public static void setString(String key, String value) {
		put(key, value);
	}

	public static long getLong(String key) {
		try {
			return Long.parseLong(get(key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Above 0 when the app comes back from a payment.
	 */
	public static int payJump() {
		return (int) getLong("payjump");
	}

	public static void setPayJump(String v) {
		put("payjump", v);
	}

	/**
	 * "1" while app settings wait to be uploaded.
	 */
	public static String appSave() {
		return get("appsave");
	}

	public static void setAppSave(String v) {
		put("appsave", v);
	}

	/**
	 * The MAC of the BLE key being connected for a device; getBTMac reads it back.
	 */
	public static void setBTMac(String tid, String mac) {
		put("btmac." + tid, mac);
	}

	public static String getBTMac(String tid) {
		return get("btmac." + tid);
	}
}
