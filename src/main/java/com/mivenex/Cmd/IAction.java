package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;

/**
 * One run of a configured action. CmdHelper.getAction makes a fresh instance per run through the
 * no-argument constructor. The action reports its end through its slot with
 * CmdHelper.sendMessage(slot, code, reply, true) (code 0 is success) or sendEndMessage; a slot of
 * -1 means nobody waits (CmdHelper.runUpdateStateDo).
 */
public interface IAction {
	/**
	 * cfg is the action's config node ("type", "code" and the keys listed at the top of the
	 * demo's actions.xml), params the request fields the invoker collected, vid the calling view
	 * id (-1 none).
	 */
	int execute(TreeNode cfg, TreeNode params, int vid, int slot);

	/**
	 * Callbacks of a slot. finishExecute gets 0 for success, 1 for an error reply, -1 for a
	 * timeout, link failure or a request not sent; reply is the whole reply root (sys_head, body).
	 * exceptionExecute comes first when the link failed; endExecute comes with the final message.
	 */
	interface Delegate {
		void beginExecute(int code, TreeNode node);

		void finishExecute(int code, TreeNode reply);

		void exceptionExecute(int code, TreeNode reply);

		void endExecute(int code, TreeNode reply);
	}
}
