package com.mivenex.Cmd;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;

/**
 * Opens the side drawer when "mode" is open, else toggles it.
 */
public class ActionSliding implements IAction {
	@Override
	public int execute(TreeNode cfg, TreeNode params, int vid, int slot) {
		if (cfg.get("mode").equals("open"))
			ConfigActivity._mainActivity.openMenu();
		else
			ConfigActivity._mainActivity.switchMenu();
		return CmdHelper.sendMessage(slot, 0, new TreeNode(), true);
	}
}
