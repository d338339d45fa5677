package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;

/**
 * Branches on the collected field "field": "op" eq (when unset) or ne compares its text with
 * "value", gt or lt compares them as numbers. True ends the run with 0 ("success" follows),
 * false with 1 ("failure" follows).
 */
public class ActionMngIF implements IAction {
	@Override
	public int execute(TreeNode cfg, TreeNode params, int vid, int slot) {
		String field = cfg.get("field"), op = cfg.get("op");
		boolean ok;
		if (op.equals("gt"))
			ok = params.getDouble(field) > cfg.getDouble("value");
		else if (op.equals("lt"))
			ok = params.getDouble(field) < cfg.getDouble("value");
		else
			ok = params.get(field).equals(cfg.get("value")) != op.equals("ne");
		return CmdHelper.sendMessage(slot, ok ? 0 : 1, new TreeNode(), true);
	}
}
