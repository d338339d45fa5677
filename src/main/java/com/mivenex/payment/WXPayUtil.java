package com.mivenex.payment;

import com.allure.thirdpay.weixin.WXPay;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.export.UtilsVar;

public class WXPayUtil {
	private static boolean _paid = false;
	private static String _msg = "";

	/**
	 * The pay-result receiver (pass it to WXPay.pay): keeps the outcome and raises the pay-jump flag,
	 * then lets checkLogin consume it as on the return from the pay app.
	 */
	public static final WXPay.PayCallback RECEIVER = new WXPay.PayCallback() {
		@Override
		public void onPayResult(boolean paid, String message) {
			_paid = paid;
			_msg = message;
			UtilsVar.setPayJump("1");
			if (ConfigActivity.topActivity() != null) ConfigActivity.topActivity().checkLogin(false);
		}
	};

	/** Tells the user how the payment ended (checkLogin queries the expiry right after). */
	public static void payRsp() {
		String tip = _paid ? Lang.get("lang.pay.success") : Lang.get("lang.pay.fail") + " " + _msg;
		if (ConfigActivity.topActivity() != null) ConfigActivity.topActivity().showTips(tip, null, 3000);
	}
}
