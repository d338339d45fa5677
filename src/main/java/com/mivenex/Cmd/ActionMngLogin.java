package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

/**
 * Login with the form's lname/paswd, or with the stored credentials when they are missing (a
 * re-login from SendAction.login). Its code must take CmdBuilder.getTcp's no-session branch.
 * On success the session and device list are stored, the status link is (re)subscribed.
 */
public class ActionMngLogin extends ActionCmd {
	@Override
	protected void prepare(TreeNode params) {
		if (params.get("lname").isEmpty())
			params.set("lname", UtilsField.credential("lname"));
		if (params.get("paswd").isEmpty())
			params.set("paswd", UtilsField.credential("paswd"));
	}

	@Override
	protected int onReply(TreeNode reply) {
		UtilsField.setUser(reply.node("body"));
		UtilsField.setCredential(_params.get("lname"), _params.get("paswd"));
		UtilsField.setLogin(1);
		CmdHelper.runUpdateState();
		ConnTcpStatus.checkConn();
		return 0;
	}
}
