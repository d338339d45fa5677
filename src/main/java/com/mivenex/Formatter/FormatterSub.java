package com.mivenex.Formatter;

import com.mivenex.Utils.TreeNode;

/**
 * "sub": the number minus an operand, the record's format.field (e.g. the odometer at the last
 * service) or else the constant format.value, with format.decimals places (else as many as
 * needed). An empty value shows defval, text that is no number shows as it is. parser adds the
 * operand back.
 */
public class FormatterSub implements IFormatter {

	private static double operand(TreeNode node, TreeNode data) {
		String f = node.get("format.field");
		return f.isEmpty() ? node.getDouble("format.value") : data.getDouble(f);
	}

	@Override
	public String format(TreeNode node, TreeNode data, String value) {
		if (value.isEmpty()) return node.get("defval");
		Double v = FormatterMultiply.number(value);
		return v == null ? value : FormatterMultiply.text(v - operand(node, data), node);
	}

	@Override
	public String parser(TreeNode node, TreeNode data, String value) {
		Double v = FormatterMultiply.number(value);
		return v == null ? value : FormatterMultiply.plain(v + operand(node, data));
	}
}
