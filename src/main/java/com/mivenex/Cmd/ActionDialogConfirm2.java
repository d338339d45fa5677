package com.mivenex.Cmd;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;

/**
 * The confirm dialog with captions of its own: the lang texts "ok" and "cancel" of the node.
 */
public class ActionDialogConfirm2 extends ActionDialogConfirm {
	@Override
	protected String button(TreeNode cfg, String key) {
		return Lang.get(cfg.get(key));
	}
}
