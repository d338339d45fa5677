package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;

/**
 * A server command as an HTTPS POST (CmdBuilder.getHttp/getHttp2, 40-hex MAC).
 */
public class ActionCmdHttps extends ActionCmd {
	@Override
	protected int send(String code, TreeNode body, int slot) {
		return Command.sendHttps(code, body, body, slot);
	}
}
