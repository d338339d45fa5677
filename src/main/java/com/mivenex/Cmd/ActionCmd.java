package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;

/**
 * A server command: sends the node's "code" with the collected fields as the request body over
 * the command link, waits on a slot of its own, lets the subclass handle a successful reply
 * (onReply) and reports the result on the invoker's slot. The server-talking actions extend it
 * and differ only in the transport (send) or in what they do with the reply.
 */
public class ActionCmd implements IAction, IAction.Delegate {
	protected TreeNode _cfg;
	protected TreeNode _params;
	protected int _slot = -1;

	@Override
	public int execute(TreeNode cfg, TreeNode params, int vid, int slot) {
		_cfg = cfg;
		_params = params;
		_slot = slot;
		prepare(params);
		return send(cfg.get("code"), params, CmdHelper.getSlot(this, false));
	}

	/** Completes the request fields before sending. */
	protected void prepare(TreeNode params) {
	}

	protected int send(String code, TreeNode body, int slot) {
		return Command.send(code, body, body, 0, slot);
	}

	/** Handles a successful reply; a non-zero result reports the run as failed. */
	protected int onReply(TreeNode reply) {
		return 0;
	}

	@Override
	public void beginExecute(int code, TreeNode node) {
	}

	@Override
	public void finishExecute(int code, TreeNode reply) {
		if (code == 0)
			code = onReply(reply);
		CmdHelper.sendMessage(_slot, code, reply, true);
	}

	@Override
	public void exceptionExecute(int code, TreeNode reply) {
		Command.exceptin(_slot, code, reply);
	}

	@Override
	public void endExecute(int code, TreeNode reply) {
	}
}
