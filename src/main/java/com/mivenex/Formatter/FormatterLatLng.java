package com.mivenex.Formatter;

import com.mivenex.Utils.TreeNode;

import java.util.Locale;

/**
 * "latlng": a coordinate with format.decimals places (6 when unset); with format.pair naming the
 * record's other coordinate field, the pair "value,other". An empty value shows defval, text that
 * is no number shows as it is. parser keeps the value.
 */
public class FormatterLatLng implements IFormatter {

	private static String coord(String v, TreeNode node) {
		Double d = FormatterMultiply.number(v);
		if (d == null) return v;
		int n = node.get("format.decimals").isEmpty() ? 6 : node.getInt("format.decimals");
		return String.format(Locale.US, "%." + n + "f", d);
	}

	@Override
	public String format(TreeNode node, TreeNode data, String value) {
		if (value.isEmpty()) return node.get("defval");
		String pair = node.get("format.pair");
		if (pair.isEmpty()) return coord(value, node);
		return coord(value, node) + "," + coord(data.get(pair), node);
	}

	@Override
	public String parser(TreeNode node, TreeNode data, String value) {
		return value;
	}
}
