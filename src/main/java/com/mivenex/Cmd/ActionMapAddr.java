package com.mivenex.Cmd;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

import java.io.IOException;
import java.util.List;

/**
 * Looks up the address of a position with the phone's Geocoder: the collected fields "tid",
 * "lat", "lng" (as the map passes them in trans map.addr), or else the current device. The
 * address goes into the device's lloc.addr and into the reply body as "addr" (with "tid");
 * no address ends the run with 1.
 */
public class ActionMapAddr implements IAction {
	@Override
	public int execute(TreeNode cfg, TreeNode params, int vid, final int slot) {
		final String tid = params.get("tid").isEmpty() ? UtilsField.tid() : params.get("tid");
		final TreeNode dev = UtilsField.getDevice(tid);
		final TreeNode pos = !params.get("lat").isEmpty() || dev == null ? params : dev.node("lloc");
		new Thread("getaddr") {
			@Override
			public void run() {
				final StringBuilder addr = new StringBuilder();
				try {
					List<Address> found = new Geocoder(MyApplication.getInstance())
							.getFromLocation(pos.getDouble("lat"), pos.getDouble("lng"), 1);
					if (found != null && !found.isEmpty()) {
						Address a = found.get(0);
						for (int i = 0; i <= a.getMaxAddressLineIndex(); i++)
							addr.append(i > 0 ? " " : "").append(a.getAddressLine(i));
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						TreeNode reply = new TreeNode();
						if (addr.length() > 0 && dev != null)
							dev.set("lloc.addr", addr.toString());
						reply.set("body.tid", tid);
						reply.set("body.addr", addr.toString());
						CmdHelper.sendMessage(slot, addr.length() > 0 ? 0 : 1, reply, true);
					}
				});
			}
		}.start();
		return 0;
	}
}
