package com.mivenex.Utils;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Short sounds from the app's raw resources, by bare name ("fob_sound2").
 */
public class MediaUtil {
	private static Context _ctx;

	public MediaUtil(Context ctx) {
		_ctx = ctx.getApplicationContext();
	}

	/**
	 * Plays the raw sound name n times in a row; a missing sound plays nothing.
	 */
	public static void onMP(String name, Context ctx, final int n) {
		Context c = _ctx != null ? _ctx : ctx.getApplicationContext();
		int id = c.getResources().getIdentifier(name, "raw", c.getPackageName());
		if (id == 0 || n <= 0)
			return;
		final MediaPlayer mp = MediaPlayer.create(c, id);
		if (mp == null)
			return;
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			int played = 1;

			@Override
			public void onCompletion(MediaPlayer player) {
				if (played++ < n)
					player.start();
				else
					player.release();
			}
		});
		mp.start();
	}
}
