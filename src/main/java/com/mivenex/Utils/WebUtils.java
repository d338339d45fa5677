/*
 * Fetches an image over HTTP on a new thread, decodes it to a bitmap and inserts it into the
 * device's pictures under a time-stamped title; any failure is only logged, and the caller is not
 * told.
 */
package com.mivenex.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Saving web images.
 */
public class WebUtils {
	/**
	 * Downloads the image at url on a worker thread and adds it to the device's pictures.
	 */
	public static void url2bitmap(final String url) {
		new Thread() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					InputStream in = conn.getInputStream();
					Bitmap bm;
					try {
						bm = BitmapFactory.decodeStream(in);
					} finally {
						// Runs even when decoding throws, so the stream and connection are
						// released before the image is stored.
						in.close();
						conn.disconnect();
					}
					// decodeStream returns null for data it cannot decode, and then nothing is
					// saved.
					if (bm != null)
						MediaStore.Images.Media.insertImage(MyApplication.getInstance().getContentResolver(), bm,
								"img" + System.currentTimeMillis(), "");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
