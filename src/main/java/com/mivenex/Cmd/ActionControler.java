package com.mivenex.Cmd;

import com.mivenex.Controller.ConfigController;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;

/**
 * Pushes the page named "controller", built from the config node at path "widget" (when unset,
 * ControllerHelper's widget.form.&lt;controller&gt;). The page gets the trans path "trans"; when that
 * is unset it gets "page.&lt;controller&gt;", filled with the collected fields. An unknown page ends
 * the run with 1.
 */
public class ActionControler implements IAction {
	@Override
	public int execute(TreeNode cfg, TreeNode params, int vid, int slot) {
		String name = cfg.get("controller");
		String trans = cfg.get("trans");
		if (trans.isEmpty()) {
			trans = "page." + name;
			UtilsApp.gsTrans().node(trans).replace(params);
		}
		String widget = cfg.get("widget");
		ConfigController c = show(name, widget.isEmpty() ? null : UtilsApp.gsAppCfg().node(widget), trans);
		return CmdHelper.sendMessage(slot, c != null ? 0 : 1, new TreeNode(), true);
	}

	protected ConfigController show(String name, TreeNode page, String trans) {
		return ControllerHelper.pushControler(name, page, trans, true);
	}
}
