package com.mivenex.Cmd;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;

/**
 * Opens the link "url" of the node, or else the collected field "url", in the browser.
 */
public class ActionMethodOpenUrl implements IAction {
	@Override
	public int execute(TreeNode cfg, TreeNode params, int vid, int slot) {
		String url = cfg.get("url").isEmpty() ? params.get("url") : cfg.get("url");
		try {
			ConfigActivity.topActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			return CmdHelper.sendMessage(slot, 1, new TreeNode(), true);
		}
		return CmdHelper.sendMessage(slot, 0, new TreeNode(), true);
	}
}
