package com.mivenex.Utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces from font files in the assets, cached by name.
 */
public class FontUtil {
	private static final Map<String, Typeface> _fonts = new HashMap<String, Typeface>();

	/**
	 * The typeface of the asset path font ("fonts/x.ttf"), or null when it does not load.
	 */
	public static synchronized Typeface getFont(Context ctx, String font) {
		if (font == null || font.isEmpty())
			return null;
		if (!_fonts.containsKey(font)) {
			Typeface tf = null;
			try {
				tf = Typeface.createFromAsset(ctx.getAssets(), font);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			_fonts.put(font, tf);
		}
		return _fonts.get(font);
	}
}
