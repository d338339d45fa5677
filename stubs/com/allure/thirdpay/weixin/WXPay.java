// Stand-in for allure thirdpay's WeChat pay (WXPay). The pay service is not reachable here: every
// payment is answered as not paid.
package com.allure.thirdpay.weixin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class WXPay {

	/** The outcome of one payment. */
	public interface PayCallback {
		void onPayResult(boolean paid, String message);
	}

	private static String sAppId = "";

	public static void init(Context context, String appId) {
		sAppId = appId;
	}

	/** Starts a payment with the order's pay parameters; the callback hears, on the main thread, that it is unpaid. */
	public static void pay(String payParams, final PayCallback callback) {
		if (callback == null) return;
		final String why = sAppId.isEmpty() ? "pay not set up" : "pay service not reachable";
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onPayResult(false, why);
			}
		});
	}
}
