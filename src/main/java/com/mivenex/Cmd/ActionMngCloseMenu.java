/*
 * Acts on the static main activity rather than the top one, then ends the run at once.
 */
package com.mivenex.Cmd;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;

/**
 * Closes the side drawer.
 */
public class ActionMngCloseMenu implements IAction {
	@Override
	public int execute(TreeNode cfg, TreeNode params, int vid, int slot) {
		ConfigActivity._mainActivity.closeMenu();
		// Code 0 means the node's success action follows.
		return CmdHelper.sendMessage(slot, 0, new TreeNode(), true);
	}
}
