package com.mivenex.Cmd;

import android.view.Gravity;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;

/**
 * Shows the lang text "msg" of the node as a short toast and goes on at once.
 */
public class ActionDialogToast implements IAction {
	@Override
	public int execute(TreeNode cfg, TreeNode params, int vid, int slot) {
		ToastUtil.makeText(Lang.get(cfg.get("msg")), Gravity.CENTER);
		return CmdHelper.sendMessage(slot, 0, new TreeNode(), true);
	}
}
