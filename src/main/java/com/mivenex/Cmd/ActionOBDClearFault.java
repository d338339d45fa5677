package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

/**
 * Clears the OBD faults of the current device (obdclr) or fetches their detail (obdfaultdtl);
 * the reply rows update the device and mark its scan finished (scanfin 1).
 */
public class ActionOBDClearFault extends ActionDeviceStatus {
	@Override
	protected int onReply(TreeNode reply) {
		super.onReply(reply);
		TreeNode dev = UtilsField.curdev();
		if (dev != null)
			dev.set("scanfin", "1");
		return 0;
	}
}
