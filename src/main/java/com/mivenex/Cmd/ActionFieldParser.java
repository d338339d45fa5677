package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;

import java.util.regex.Pattern;

/**
 * Splits the collected field "field" at "sep" ("," when unset) into the comma-separated "names",
 * in order, e.g. a scanned "tid,authkey". The parts go into the swap store under "path" (its root
 * when unset) and into the reply body; fewer parts than names end the run with 1.
 */
public class ActionFieldParser implements IAction {
	@Override
	public int execute(TreeNode cfg, TreeNode params, int vid, int slot) {
		String sep = cfg.get("sep");
		String[] parts = params.get(cfg.get("field")).split(Pattern.quote(sep.isEmpty() ? "," : sep), -1);
		String[] names = cfg.get("names").split(",");
		if (parts.length < names.length)
			return CmdHelper.sendMessage(slot, 1, new TreeNode(), true);
		TreeNode out = UtilsApp.gsSwap().node(cfg.get("path"));
		TreeNode reply = new TreeNode();
		for (int i = 0; i < names.length; i++) {
			out.set(names[i].trim(), parts[i].trim());
			reply.set("body." + names[i].trim(), parts[i].trim());
		}
		return CmdHelper.sendMessage(slot, 0, reply, true);
	}
}
