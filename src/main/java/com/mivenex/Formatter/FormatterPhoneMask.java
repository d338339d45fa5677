package com.mivenex.Formatter;

import com.mivenex.Utils.TreeNode;

/**
 * "phoneMask": a phone number with its middle digits shown as '*', keeping format.head (3) at the
 * start and format.tail (4) at the end: 13812345678 shows as 138****5678. Numbers no longer than
 * head + tail show as they are, an empty value shows defval. parser gives the record's stored
 * number while the value is still masked, else the value.
 */
public class FormatterPhoneMask implements IFormatter {

	@Override
	public String format(TreeNode node, TreeNode data, String value) {
		if (value.isEmpty()) return node.get("defval");
		int head = node.get("format.head").isEmpty() ? 3 : node.getInt("format.head");
		int tail = node.get("format.tail").isEmpty() ? 4 : node.getInt("format.tail");
		if (value.length() <= head + tail) return value;
		StringBuilder sb = new StringBuilder(value.substring(0, head));
		for (int i = head + tail; i < value.length(); i++) sb.append('*');
		return sb.append(value.substring(value.length() - tail)).toString();
	}

	@Override
	public String parser(TreeNode node, TreeNode data, String value) {
		return value.contains("*") ? data.get(node.get("field")) : value;
	}
}
