/*
 * Returns at once and ends the run later on the main looper, so the slot stays open while it
 * waits.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;

import com.mivenex.Utils.TreeNode;

/**
 * Goes on after "time" ms.
 */
public class ActionMngDelay implements IAction {
	@Override
	public int execute(TreeNode cfg, TreeNode params, int vid, final int slot) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				CmdHelper.sendMessage(slot, 0, new TreeNode(), true);
			}
		}, cfg.getLong("time"));
		// This 0 only means the wait began; the run's result comes from the delayed message.
		return 0;
	}
}
