package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.export.UtilsDialog;

/**
 * An alert with the lang texts "title" and "msg" of the node; the run goes on when it is closed.
 */
public class ActionDialogAlert implements IAction {
	@Override
	public int execute(TreeNode cfg, TreeNode params, int vid, final int slot) {
		UtilsDialog.showAlert(Lang.get(cfg.get("title")), Lang.get(cfg.get("msg")), Lang.get("lang.common.ok"),
				new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message msg) {
						CmdHelper.sendMessage(slot, 0, new TreeNode(), true);
					}
				});
		return 0;
	}
}
