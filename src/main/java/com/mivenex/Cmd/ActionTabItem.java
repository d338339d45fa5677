package com.mivenex.Cmd;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;

/**
 * Selects the main tab "idx" (0 is the first page).
 */
public class ActionTabItem implements IAction {
	@Override
	public int execute(TreeNode cfg, TreeNode params, int vid, int slot) {
		ConfigActivity._mainActivity.setTabItem(cfg.getInt("idx"));
		return CmdHelper.sendMessage(slot, 0, new TreeNode(), true);
	}
}
