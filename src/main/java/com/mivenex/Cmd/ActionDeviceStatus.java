package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

/**
 * A request about the current device (its tid is filled in when the fields lack one) whose reply
 * rows, one per device with its tid, are merged into the device nodes: status, position, trip,
 * weather, expiry, and the device commands that answer with the new state.
 */
public class ActionDeviceStatus extends ActionCmd {
	@Override
	protected void prepare(TreeNode params) {
		if (params.get("tid").isEmpty())
			params.set("tid", UtilsField.tid());
	}

	@Override
	protected int onReply(TreeNode reply) {
		apply(reply.node("body.rows"));
		return 0;
	}

	/** Merges each row into the device of its tid, then refreshes the registered pages. */
	static void apply(TreeNode rows) {
		for (String key : rows.enumerator(-1)) {
			TreeNode row = rows.node(key);
			TreeNode dev = UtilsField.getDevice(row.get("tid"));
			if (dev != null)
				dev.copy(row);
		}
		UtilsField.sendUpdate(0, null);
	}
}
