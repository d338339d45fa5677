package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;

import java.util.List;

/**
 * Has the widget "id" of the calling view (every widget when unset) flash "count" times, every
 * "interval" ms (IViewCreator.flashing).
 */
public class ActionMngAminatedFlashing implements IAction {
	@Override
	public int execute(TreeNode cfg, TreeNode params, int vid, int slot) {
		String id = cfg.get("id");
		List<IViewCreator> views = ViewHelper.getViewList(vid);
		if (views != null) {
			for (IViewCreator c : views) {
				if (id.isEmpty() || c.getId().equals(id))
					c.flashing(cfg.getInt("count"), cfg.getInt("interval"));
			}
		}
		return CmdHelper.sendMessage(slot, 0, new TreeNode(), true);
	}
}
