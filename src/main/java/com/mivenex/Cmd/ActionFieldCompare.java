package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;

/**
 * Compares the collected fields "field" and "field2" (e.g. a password and its repeat): when they
 * differ the lang text "msg" is shown and the run ends with 1.
 */
public class ActionFieldCompare implements IAction {
	@Override
	public int execute(TreeNode cfg, TreeNode params, int vid, int slot) {
		if (!params.get(cfg.get("field")).equals(params.get(cfg.get("field2"))))
			return ActionFieldCheck.fail(cfg.get("msg"), slot);
		return CmdHelper.sendMessage(slot, 0, new TreeNode(), true);
	}
}
