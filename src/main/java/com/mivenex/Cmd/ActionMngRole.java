package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

/**
 * Switches the user's role ("roleid" field); the reply carries the user again, as a login does.
 * Then the status list of the new role is asked for, as on resume.
 */
public class ActionMngRole extends ActionCmd {
	@Override
	protected int onReply(TreeNode reply) {
		UtilsField.setUser(reply.node("body"));
		if (UtilsField.roleid().contains("R025"))
			SendAction.listtermst();
		else
			SendAction.listinstst();
		return 0;
	}
}
