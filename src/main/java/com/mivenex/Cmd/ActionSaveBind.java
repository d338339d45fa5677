package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;

import java.util.List;

/**
 * Has every widget of the calling view store its value into its "bind" variable (saveField).
 */
public class ActionSaveBind implements IAction {
	@Override
	public int execute(TreeNode cfg, TreeNode params, int vid, int slot) {
		List<IViewCreator> views = ViewHelper.getViewList(vid);
		if (views != null) {
			for (IViewCreator c : views)
				c.saveField();
		}
		return CmdHelper.sendMessage(slot, 0, new TreeNode(), true);
	}
}
