// Stand-in for allure thirdlogin's SocialApi: the share service. It is not reachable here, so every
// share is accepted and answered with onError, as the service answers when it cannot be reached.
package com.allure.thirdlogin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.allure.thirdlogin.share_media.ShareWebMedia;

public class SocialApi {

	private static SocialApi sInstance;

	public static synchronized SocialApi get(Context context) {
		if (sInstance == null) sInstance = new SocialApi();
		return sInstance;
	}

	/** Answers the listener on the main thread with onError. */
	public void doShare(Activity activity, final PlatformType type, final ShareWebMedia media, final ShareListener listener) {
		if (listener == null) return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String why = PlatformConfig.getAppId(type).isEmpty() ? "no app id set" : "service not reachable";
				listener.onError(type, "share of " + media.getWebPageUrl() + " failed: " + why);
			}
		});
	}
}
