/*
 * Vibrates the phone through the system vibrator service and ends the run with 0 at once, without
 * waiting for the vibration to finish.
 */
package com.mivenex.Cmd;

import android.content.Context;
import android.os.Vibrator;

import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;

/**
 * Vibrates the phone for "time" ms (500 when unset).
 */
public class ActionDeviceVibrate implements IAction {
	@Override
	public int execute(TreeNode cfg, TreeNode params, int vid, int slot) {
		long time = cfg.getLong("time");
		Vibrator v = (Vibrator) MyApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
		// A zero or negative "time" falls back to 500 ms.
		v.vibrate(time > 0 ? time : 500);
		return CmdHelper.sendMessage(slot, 0, new TreeNode(), true);
	}
}
