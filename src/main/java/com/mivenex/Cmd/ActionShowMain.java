package com.mivenex.Cmd;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;

/**
 * Shows the main view (after the login or loading pages).
 */
public class ActionShowMain implements IAction {
	@Override
	public int execute(TreeNode cfg, TreeNode params, int vid, int slot) {
		ConfigActivity.topActivity().showMain();
		return CmdHelper.sendMessage(slot, 0, new TreeNode(), true);
	}
}
