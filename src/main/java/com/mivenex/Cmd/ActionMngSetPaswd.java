package com.mivenex.Cmd;

import com.mivenex.Utils.DbUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsVar;

/**
 * Sets a secret. "mode" pattern or locknumber stores the field of that name as the local unlock
 * pattern or lock number and makes it the lock mode (1 or 2, UtilsField.locCheckMode); otherwise
 * the login password is changed on the server (fields paswd, newpaswd) and the stored credential
 * follows.
 */
public class ActionMngSetPaswd extends ActionCmd {
	@Override
	public int execute(TreeNode cfg, TreeNode params, int vid, int slot) {
		String mode = cfg.get("mode");
		if (mode.equals("pattern")) {
			DbUtil.getInstance().setPattern(params.get("pattern"));
			UtilsVar.setString("field.lockmode", "1");
		} else if (mode.equals("locknumber")) {
			UtilsVar.setString("field.locknumber", params.get("locknumber"));
			UtilsVar.setString("field.lockmode", "2");
		} else
			return super.execute(cfg, params, vid, slot);
		return CmdHelper.sendMessage(slot, 0, new TreeNode(), true);
	}

	@Override
	protected int onReply(TreeNode reply) {
		UtilsField.setCredential(UtilsField.lname(), _params.get("newpaswd"));
		return 0;
	}
}
