package com.mivenex.Utils;

import android.content.Context;

/**
 * Drawable resources named in the config.
 */
public class ResUtil {
	/**
	 * The id of "@name" or "@drawable/name" in the app's drawables, 0 when there is none.
	 */
	public static int getDraw(String name) {
		if (name.startsWith("@"))
			name = name.substring(1);
		if (name.startsWith("drawable/"))
			name = name.substring("drawable/".length());
		if (name.isEmpty())
			return 0;
		Context ctx = MyApplication.getInstance();
		return ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
	}
}
