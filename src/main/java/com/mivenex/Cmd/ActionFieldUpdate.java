package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.ViewCreator.ViewHelper;

/**
 * Shows the collected fields (the node's "body" and "fields" sources: trans, swap, dev, ...) in
 * the widgets of the calling view.
 */
public class ActionFieldUpdate implements IAction {
	@Override
	public int execute(TreeNode cfg, TreeNode params, int vid, int slot) {
		ViewHelper.updateField(vid, params);
		return CmdHelper.sendMessage(slot, 0, new TreeNode(), true);
	}
}
