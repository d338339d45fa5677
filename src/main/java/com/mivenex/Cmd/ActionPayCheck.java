package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;

/**
 * Asks the server (the node's "code" with the collected fields, e.g. the order) whether a payment
 * went through: a reply without body.paid 1 ends the run with 1, so "failure" follows.
 */
public class ActionPayCheck extends ActionCmd {
	@Override
	protected int onReply(TreeNode reply) {
		return reply.get("body.paid").equals("1") ? 0 : 1;
	}
}
