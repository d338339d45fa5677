package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

/**
 * Asks whether the page's module (swap module.module_id) is bound to the current device; a
 * module that is not bound (body.bind not 1) ends the run as failed, so "failure" follows.
 */
public class ActionModuleCheck extends ActionCmd {
	@Override
	protected void prepare(TreeNode params) {
		if (params.get("module_id").isEmpty())
			params.set("module_id", UtilsApp.gsSwap().get("module.module_id"));
		if (params.get("tid").isEmpty())
			params.set("tid", UtilsField.tid());
	}

	@Override
	protected int onReply(TreeNode reply) {
		return reply.get("body.bind").equals("1") ? 0 : 1;
	}
}
