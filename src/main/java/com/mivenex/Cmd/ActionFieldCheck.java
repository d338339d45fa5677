package com.mivenex.Cmd;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.export.UtilsDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Checks the collected fields before the chain goes on: each "check.&lt;field&gt;" rule needs the
 * field to match its "regex" (any non-empty text when unset). The widgets of the calling view are
 * checked first, in page order: one whose verify() is true vouches for its own input (as setField
 * and updateField, true means done); the others (verify() false, as every widget has it) have
 * their fields checked against the rules. The first failing field shows its widget's own message
 * ("alert_msg" among its fields, as the button select gives it) or else the rule's lang text
 * "msg", and the run ends with 1. Rules for fields no widget gives are checked last.
 */
public class ActionFieldCheck implements IAction {
	@Override
	public int execute(TreeNode cfg, TreeNode params, int vid, int slot) {
		TreeNode rules = cfg.node("check");
		Set<String> done = new HashSet<String>();
		List<IViewCreator> views = ViewHelper.getViewList(vid);
		if (views != null) {
			for (IViewCreator c : new ArrayList<IViewCreator>(views)) {
				TreeNode own = new TreeNode();
				c.setField(own);
				boolean vouched = c.verify();
				for (String f : own.enumerator(-1)) {
					done.add(f);
					if (!vouched && rules.has(f) && !passes(rules, f, own.get(f)))
						return fail(own.has("alert_msg") ? own.get("alert_msg") : rules.get(f + ".msg"), slot);
				}
			}
		}
		for (String f : rules.enumerator(-1)) {
			if (!done.contains(f) && !passes(rules, f, params.get(f)))
				return fail(rules.get(f + ".msg"), slot);
		}
		return CmdHelper.sendMessage(slot, 0, new TreeNode(), true);
	}

	private static boolean passes(TreeNode rules, String f, String value) {
		String re = rules.get(f + ".regex");
		return value.matches(re.isEmpty() ? "(?s).+" : re);
	}

	/** Shows the lang text msg and ends the run with 1. */
	static int fail(String msg, int slot) {
		UtilsDialog.showAlert(Lang.get("lang.common.tips"), Lang.get(msg), Lang.get("lang.common.ok"), null);
		return CmdHelper.sendMessage(slot, 1, new TreeNode(), true);
	}
}
