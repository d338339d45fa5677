package com.mivenex.Cmd;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.export.UtilsDialog;

import java.util.List;

/**
 * Checks the collected fields before the chain goes on: each "check.&lt;field&gt;" rule needs the
 * field to match its "regex" (any non-empty text when unset), else its lang text "msg" is shown
 * and the run ends with 1. A widget of the calling view whose verify() is true has rejected its
 * own input (it shows its hint itself) and ends the run the same way.
 */
public class ActionFieldCheck implements IAction {
	@Override
	public int execute(TreeNode cfg, TreeNode params, int vid, int slot) {
		List<IViewCreator> views = ViewHelper.getViewList(vid);
		if (views != null) {
			for (IViewCreator c : views) {
				if (c.verify())
					return CmdHelper.sendMessage(slot, 1, new TreeNode(), true);
			}
		}
		TreeNode rules = cfg.node("check");
		for (String f : rules.enumerator(-1)) {
			String re = rules.get(f + ".regex");
			if (!params.get(f).matches(re.isEmpty() ? "(?s).+" : re))
				return fail(rules.get(f + ".msg"), slot);
		}
		return CmdHelper.sendMessage(slot, 0, new TreeNode(), true);
	}

	/** Shows the lang text msg and ends the run with 1. */
	static int fail(String msg, int slot) {
		UtilsDialog.showAlert(Lang.get("lang.common.tips"), Lang.get(msg), Lang.get("lang.common.ok"), null);
		return CmdHelper.sendMessage(slot, 1, new TreeNode(), true);
	}
}
