package com.mivenex.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Images from the APK assets, by path relative to the assets root. Decoded bitmaps are cached
 * until clear(); "", "@name" and missing files give null.
 */
public class AssetsUtil {
	private static final Map<String, Bitmap> _cache = new HashMap<String, Bitmap>();

	public static synchronized Bitmap getImageFromAssetsFile(Context ctx, String path) {
		if (path == null || path.isEmpty() || path.startsWith("@"))
			return null;
		if (_cache.containsKey(path))
			return _cache.get(path);
		if (ctx == null)
			ctx = MyApplication.getInstance();
		Bitmap bm = null;
		try {
			InputStream in = ctx.getAssets().open(path);
			try {
				bm = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// A missing asset is cached as null too.
		}
		_cache.put(path, bm);
		return bm;
	}

	/**
	 * A new drawable on each call, so views never share one drawable's bounds and state.
	 */
	public static Drawable getImageDrawableFromAssetsFile(Context ctx, String path) {
		Bitmap bm = getImageFromAssetsFile(ctx, path);
		if (bm == null)
			return null;
		return new BitmapDrawable((ctx != null ? ctx : MyApplication.getInstance()).getResources(), bm);
	}

	public static synchronized void clear() {
		_cache.clear();
	}
}
