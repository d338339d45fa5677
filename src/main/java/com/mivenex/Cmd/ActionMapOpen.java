package com.mivenex.Cmd;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

/**
 * Shows a place in the phone's map app: the collected fields "lat", "lng" (and "name" as its
 * label), or else the current device's position and name.
 */
public class ActionMapOpen implements IAction {
	@Override
	public int execute(TreeNode cfg, TreeNode params, int vid, int slot) {
		String lat = params.get("lat"), lng = params.get("lng"), name = params.get("name");
		TreeNode dev = UtilsField.curdev();
		if (lat.isEmpty() && dev != null) {
			lat = dev.get("lloc.lat");
			lng = dev.get("lloc.lng");
			name = UtilsField.getTName(dev);
		}
		String pos = lat + "," + lng;
		try {
			ConfigActivity.topActivity().startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("geo:" + pos + "?q=" + pos + "(" + Uri.encode(name) + ")")));
		} catch (ActivityNotFoundException e) {
			return CmdHelper.sendMessage(slot, 1, new TreeNode(), true);
		}
		return CmdHelper.sendMessage(slot, 0, new TreeNode(), true);
	}
}
