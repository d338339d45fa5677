package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;

/**
 * Puts one text into the widget "id" of the calling view, as a scan result is put (setField):
 * the literal "value", or else the collected field "field". A missing widget ends the run with 1.
 */
public class ActionFieldTouch implements IAction {
	@Override
	public int execute(TreeNode cfg, TreeNode params, int vid, int slot) {
		IViewCreator c = ViewHelper.getCreator(vid, cfg.get("id"));
		if (c == null)
			return CmdHelper.sendMessage(slot, 1, new TreeNode(), true);
		c.setField(cfg.has("value") ? cfg.get("value") : params.get(cfg.get("field")));
		return CmdHelper.sendMessage(slot, 0, new TreeNode(), true);
	}
}
