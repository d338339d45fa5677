package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;

/**
 * Writes the collected fields into the trans store at the node's "path".
 */
public class ActionTransSet implements IAction {
	@Override
	public int execute(TreeNode cfg, TreeNode params, int vid, int slot) {
		UtilsApp.gsTrans().node(cfg.get("path")).copy(params);
		return CmdHelper.sendMessage(slot, 0, new TreeNode(), true);
	}
}
