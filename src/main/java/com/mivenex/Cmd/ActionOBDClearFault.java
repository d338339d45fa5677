package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

/**
 * Clears the OBD faults of the current device (obdclr) or fetches their detail (obdfaultdtl);
 * the reply's fault state ("obd") replaces the old one on the device and on the OBD page's
 * obddev (after a clear no fault is left), and marks the device's scan finished (scanfin 1).
 */
public class ActionOBDClearFault extends ActionDeviceStatus {
	@Override
	protected int onReply(TreeNode reply) {
		TreeNode dev = UtilsField.curdev();
		TreeNode rows = reply.node("body.rows");
		for (String key : rows.enumerator(-1)) {
			TreeNode row = rows.node(key);
			if (dev == null || !row.get("tid").equals(dev.get("tid")))
				continue;
			dev.node("obd").replace(row.node("obd"));
			UtilsApp.gsRuntime().node("obddev.obd").replace(row.node("obd"));
			dev.set("scanfin", "1");
		}
		UtilsField.sendUpdate(0, null);
		return 0;
	}
}
