package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;

/**
 * Pays a traffic violation as "payinv" pays an order; without fields of its own the order is the
 * violation row the list put into the swap store.
 */
public class ActionPayWz extends ActionPayCall {
	@Override
	protected void prepare(TreeNode params) {
		if (params.size() == 0)
			params.copy(UtilsApp.gsSwap());
	}
}
