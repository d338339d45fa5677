package com.mivenex.Cmd;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;

/**
 * Opens the dialer with the number "phone" of the node, or else the collected field "phone".
 */
public class ActionMethodCallPhone implements IAction {
	@Override
	public int execute(TreeNode cfg, TreeNode params, int vid, int slot) {
		String phone = cfg.get("phone").isEmpty() ? params.get("phone") : cfg.get("phone");
		try {
			ConfigActivity.topActivity().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
		} catch (ActivityNotFoundException e) {
			return CmdHelper.sendMessage(slot, 1, new TreeNode(), true);
		}
		return CmdHelper.sendMessage(slot, 0, new TreeNode(), true);
	}
}
