package com.mivenex.Formatter;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;

/**
 * "expdate": an expiry date, shown as FormatterDate does (format.pattern, default "Y-m-d"). No
 * expiry ("0" or empty, which is how a missing one is stored) shows format.none (text or lang
 * key, e.g. "permanent"), else defval; parser turns that text back into "0".
 */
public class FormatterExpDate extends FormatterDate {

	@Override
	public String format(TreeNode node, TreeNode data, String value) {
		if ((value.isEmpty() || value.equals("0")) && !node.get("format.none").isEmpty())
			return Lang.get(node.get("format.none"));
		return super.format(node, data, value);
	}

	@Override
	public String parser(TreeNode node, TreeNode data, String value) {
		if (!node.get("format.none").isEmpty() && value.equals(Lang.get(node.get("format.none"))))
			return "0";
		return super.parser(node, data, value);
	}
}
