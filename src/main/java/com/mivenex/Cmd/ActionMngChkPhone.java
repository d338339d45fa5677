package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;

/**
 * Checks the phone number in the collected field "field" ("phone" when unset) against "regex"
 * (5 to 15 digits after an optional + when unset); a bad number shows the lang text "msg" and
 * ends the run with 1.
 */
public class ActionMngChkPhone implements IAction {
	@Override
	public int execute(TreeNode cfg, TreeNode params, int vid, int slot) {
		String field = cfg.get("field"), re = cfg.get("regex");
		String phone = params.get(field.isEmpty() ? "phone" : field).replaceAll("[ -]", "");
		if (!phone.matches(re.isEmpty() ? "\\+?[0-9]{5,15}" : re))
			return ActionFieldCheck.fail(cfg.get("msg"), slot);
		return CmdHelper.sendMessage(slot, 0, new TreeNode(), true);
	}
}
