package com.mivenex.Cmd;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;

/**
 * Shows the lang text "msg" of the node in the top activity's tip bar for "time" ms (3000 when
 * unset) and goes on at once.
 */
public class ActionDialogTips implements IAction {
	@Override
	public int execute(TreeNode cfg, TreeNode params, int vid, int slot) {
		int time = cfg.getInt("time");
		ConfigActivity.topActivity().showTips(Lang.get(cfg.get("msg")), null, time > 0 ? time : 3000);
		return CmdHelper.sendMessage(slot, 0, new TreeNode(), true);
	}
}
