package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ble.BLESend;

/**
 * A command to the car key over BLE: the fixed frame CmdBuilder.getBle gives for the code (the
 * "mode" field picks it for 303096/303098); no frame means not sent (EC0123), a key that is not
 * connected fails the run (EC0122).
 */
public class ActionCmdBt extends ActionCmd {
	@Override
	protected int send(String code, TreeNode body, int slot) {
		return sendBle(code, body, slot);
	}

	static int sendBle(String code, TreeNode body, int slot) {
		byte[] frame = CmdBuilder.getBle(code, body);
		TreeNode reply = new TreeNode();
		if (frame != null && BLESend.send(frame))
			return CmdHelper.sendMessage(slot, 0, reply, true);
		UtilsField.setRetCode(reply, frame == null ? "EC0123" : "EC0122");
		return CmdHelper.sendMessage(slot, -1, reply, true);
	}
}
