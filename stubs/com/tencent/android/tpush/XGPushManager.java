// Stand-in for the Tencent XG/TPNS push SDK's XGPushManager. Registration answers with a token made on
// the device (a random UUID kept in SharedPreferences); the activity hook does nothing more.
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class XGPushManager {

	/** Hears the device token once registration is done. */
	public interface RegisterCallback {
		void onSuccess(String token);
	}

	public static void onActivityStarted(Activity activity) {
	}

	/** Registers this device; the callback gets its token on the main thread, the same token every time. */
	public static void registerPush(Context context, final RegisterCallback callback) {
		SharedPreferences sp = context.getApplicationContext().getSharedPreferences("tpush", Context.MODE_PRIVATE);
		String token = sp.getString("token", "");
		if (token.isEmpty()) {
			token = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("token", token).apply();
		}
		if (callback == null) return;
		final String t = token;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onSuccess(t);
			}
		});
	}
}
