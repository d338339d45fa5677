package com.mivenex.Cmd;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.TreeNode;

/**
 * Closes the top page, or the pop-up window when "pop" is 1.
 */
public class ActionMngFinish implements IAction {
	@Override
	public int execute(TreeNode cfg, TreeNode params, int vid, int slot) {
		if (cfg.get("pop").equals("1"))
			ControllerHelper.removeWidget();
		else
			ControllerHelper.popControler(true);
		return CmdHelper.sendMessage(slot, 0, new TreeNode(), true);
	}
}
