package com.mivenex.Cmd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;

/**
 * Asks first (lang keys "title" and "msg" of the node), then sends the command on OK; cancel
 * ends the run with code 1, so the "failure" follow-up runs.
 */
public class ActionCmdConfirm extends ActionCmd {
	@Override
	public int execute(final TreeNode cfg, final TreeNode params, final int vid, final int slot) {
		final Activity act = ConfigActivity.topActivity();
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(act)
						.setTitle(Lang.get(cfg.get("title")))
						.setMessage(Lang.get(cfg.get("msg")))
						.setCancelable(false)
						.setPositiveButton(Lang.get("lang.common.ok"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int which) {
								ActionCmdConfirm.super.execute(cfg, params, vid, slot);
							}
						})
						.setNegativeButton(Lang.get("lang.common.cancel"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int which) {
								CmdHelper.sendMessage(slot, 1, new TreeNode(), true);
							}
						})
						.show();
			}
		});
		return 0;
	}
}
