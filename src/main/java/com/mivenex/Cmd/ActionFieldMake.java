package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;

/**
 * Composes values for the next actions: each "make.&lt;key&gt;" is a text whose {name} parts are
 * replaced by the collected field name; the results go into the swap store under "path" (its
 * root when unset) and into the reply body.
 */
public class ActionFieldMake implements IAction {
	@Override
	public int execute(TreeNode cfg, TreeNode params, int vid, int slot) {
		TreeNode make = cfg.node("make");
		TreeNode reply = new TreeNode();
		TreeNode out = UtilsApp.gsSwap().node(cfg.get("path"));
		for (String key : make.enumerator(-1)) {
			String v = make.get(key);
			for (String f : params.enumerator(-1))
				v = v.replace("{" + f + "}", params.get(f));
			out.set(key, v);
			reply.set("body." + key, v);
		}
		return CmdHelper.sendMessage(slot, 0, reply, true);
	}
}
