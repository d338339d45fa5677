package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;

/**
 * A request on the status link (ConnTcpStatus), e.g. the status subscription 202110 of
 * CmdHelper.runUpdateStateDo; its answers arrive on that link.
 */
public class ActionCmdTcpStatus extends ActionCmd {
	@Override
	protected int send(String code, TreeNode body, int slot) {
		return Command.send(code, body, body, 1, slot);
	}
}
