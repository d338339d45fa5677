package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

/**
 * Asks the server for the address of a position (the node's "code"): the collected fields "tid",
 * "lat", "lng" (as the map passes them in trans map.addr), or else the current device and its
 * position. The reply body carries "tid" and "addr"; the address goes into that device's
 * lloc.addr and the registered pages refresh. No address ends the run with 1.
 */
public class ActionMapAddr extends ActionCmd {
	@Override
	protected void prepare(TreeNode params) {
		if (params.get("tid").isEmpty())
			params.set("tid", UtilsField.tid());
		TreeNode dev = UtilsField.getDevice(params.get("tid"));
		if (params.get("lat").isEmpty() && dev != null) {
			params.set("lat", dev.get("lloc.lat"));
			params.set("lng", dev.get("lloc.lng"));
		}
	}

	@Override
	protected int onReply(TreeNode reply) {
		String addr = reply.get("body.addr");
		TreeNode dev = UtilsField.getDevice(reply.get("body.tid"));
		if (addr.isEmpty())
			return 1;
		if (dev != null) {
			dev.set("lloc.addr", addr);
			UtilsField.sendUpdate(0, null);
		}
		return 0;
	}
}
