package com.mivenex.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's SharedPreferences, where UtilsVar ("var.*") and UtilsField ("user.*") keep their
 * values.
 */
public class SpUtil {
	private static SpUtil instance;

	private SharedPreferences _sp;

	public static synchronized SpUtil getInstance() {
		if (instance == null)
			instance = new SpUtil();
		return instance;
	}

	public void init(Context ctx) {
		_sp = ctx.getSharedPreferences("app", Context.MODE_PRIVATE);
	}

	/**
	 * "" for an unset key, and before init.
	 */
	public String getString(String key) {
		return _sp == null ? "" : _sp.getString(key, "");
	}

	public void setString(String key, String value) {
		if (_sp != null)
			_sp.edit().putString(key, value).apply();
	}
}
