package com.mivenex.Formatter;

import com.mivenex.Utils.TreeNode;

/**
 * "bits": one bit, format.bit (0 = lowest), of an integer field shown as "1" or "0", so a switch
 * can show and set one flag of a flag word. parser sets ("1") or clears (anything else) that bit
 * in the record's current value of the field and returns the new integer.
 */
public class FormatterBit implements IFormatter {

	@Override
	public String format(TreeNode node, TreeNode data, String value) {
		Double v = FormatterMultiply.number(value);
		if (v == null) return "0";
		return ((v.longValue() >> node.getInt("format.bit")) & 1) == 1 ? "1" : "0";
	}

	@Override
	public String parser(TreeNode node, TreeNode data, String value) {
		long cur = data.getLong(node.get("field"));
		long bit = 1L << node.getInt("format.bit");
		return "" + (value.equals("1") ? cur | bit : cur & ~bit);
	}
}
