package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;

import com.mivenex.Utils.TreeNode;
import com.mivenex.export.UtilsVar;
import com.mivenex.push.PushUtils;

/**
 * Registers the phone for push, then sends its token (field "token") with the node's "code" to
 * the server, so the server can push the device's alarms to it.
 */
public class ActionDevicePushReg extends ActionCmd {
	@Override
	public int execute(final TreeNode cfg, final TreeNode params, final int vid, final int slot) {
		PushUtils.regXgPush();
		// The token is stored on the main looper; the request goes after it.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ActionDevicePushReg.super.execute(cfg, params, vid, slot);
			}
		});
		return 0;
	}

	@Override
	protected void prepare(TreeNode params) {
		params.set("token", UtilsVar.getString("push.token"));
	}
}
