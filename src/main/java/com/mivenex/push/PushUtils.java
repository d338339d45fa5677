package com.mivenex.push;

import com.mivenex.Utils.MyApplication;
import com.mivenex.export.UtilsVar;
import com.tencent.android.tpush.XGPushManager;

public class PushUtils {

	/** Registers this device for push; the token is kept as UtilsVar "push.token" for the pushreg action. */
	public static void regXgPush() {
		XGPushManager.registerPush(MyApplication.getInstance(), new XGPushManager.RegisterCallback() {
			@Override
			public void onSuccess(String token) {
				UtilsVar.setString("push.token", token);
			}
		});
	}
}
