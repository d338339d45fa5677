package com.mivenex.Cmd;

/**
 * A server command over the TCP command link (CmdBuilder.getTcp, 8-hex MAC), as ActionCmd.
 */
public class ActionCmdTcp extends ActionCmd {
}
