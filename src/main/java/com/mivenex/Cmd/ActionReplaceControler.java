package com.mivenex.Cmd;

import com.mivenex.Controller.ConfigController;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.TreeNode;

/**
 * Closes the top page, then pushes the page as "controller" does.
 */
public class ActionReplaceControler extends ActionControler {
	@Override
	protected ConfigController show(String name, TreeNode page, String trans) {
		ControllerHelper.popControler(false);
		return super.show(name, page, trans);
	}
}
