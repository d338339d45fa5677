package com.mivenex.Cmd;

import com.mivenex.Controller.ConfigController;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.TreeNode;

/**
 * Shows the page as the pop-up window (ConfigActivity.addWidget); the same page again closes it.
 */
public class ActionWidgetControler extends ActionControler {
	@Override
	protected ConfigController show(String name, TreeNode page, String trans) {
		return ControllerHelper.addWidget(name, page, trans);
	}
}
