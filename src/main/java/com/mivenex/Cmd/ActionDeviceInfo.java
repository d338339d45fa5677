package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

/**
 * Reloads the user's device list; the reply rows replace the stored devices.
 */
public class ActionDeviceInfo extends ActionCmd {
	@Override
	protected int onReply(TreeNode reply) {
		UtilsField.updateDevs(reply.node("body"));
		UtilsField.sendUpdate(0, null);
		return 0;
	}
}
