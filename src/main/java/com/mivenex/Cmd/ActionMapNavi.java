package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.map.IMap;

/**
 * Hands navigation to the current device to the phone's navigation app.
 */
public class ActionMapNavi implements IAction {
	@Override
	public int execute(TreeNode cfg, TreeNode params, int vid, int slot) {
		IMap.onNaviClick();
		return CmdHelper.sendMessage(slot, 0, new TreeNode(), true);
	}
}
