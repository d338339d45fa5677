package com.mivenex.Cmd;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;

/**
 * Asks first (lang keys "title" and "msg" of the node), then sends the command on OK; cancel
 * ends the run with code 1, so the "failure" follow-up runs.
 */
public class ActionCmdConfirm extends ActionCmd {
	@Override
	public int execute(final TreeNode cfg, final TreeNode params, final int vid, final int slot) {
		ActionDialogConfirm.ask(cfg, Lang.get("lang.common.ok"), Lang.get("lang.common.cancel"), new Runnable() {
			@Override
			public void run() {
				ActionCmdConfirm.super.execute(cfg, params, vid, slot);
			}
		}, slot);
		return 0;
	}
}
