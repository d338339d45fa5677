package com.mivenex.Cmd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;

/**
 * Asks with the lang texts "title" and "msg" of the node: OK ends the run with 0, so "success"
 * follows; cancel ends it with 1, so "failure" follows.
 */
public class ActionDialogConfirm implements IAction {
	@Override
	public int execute(final TreeNode cfg, TreeNode params, int vid, final int slot) {
		ask(cfg, button(cfg, "ok"), button(cfg, "cancel"), new Runnable() {
			@Override
			public void run() {
				CmdHelper.sendMessage(slot, 0, new TreeNode(), true);
			}
		}, slot);
		return 0;
	}

	/** The caption of the button "ok" or "cancel". */
	protected String button(TreeNode cfg, String key) {
		return Lang.get("lang.common." + key);
	}

	/**
	 * Shows the node's question on the top activity: OK runs onOk, cancel ends the run in slot
	 * with 1.
	 */
	static void ask(final TreeNode cfg, final String ok, final String cancel, final Runnable onOk,
			final int slot) {
		final Activity act = ConfigActivity.topActivity();
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(act)
						.setTitle(Lang.get(cfg.get("title")))
						.setMessage(Lang.get(cfg.get("msg")))
						.setCancelable(false)
						.setPositiveButton(ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int which) {
								onOk.run();
							}
						})
						.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int which) {
								CmdHelper.sendMessage(slot, 1, new TreeNode(), true);
							}
						})
						.show();
			}
		});
	}
}
