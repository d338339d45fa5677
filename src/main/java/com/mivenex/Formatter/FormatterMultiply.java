package com.mivenex.Formatter;

import com.mivenex.Utils.TreeNode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * "multiply": the number times format.factor (e.g. 0.001 for metres shown as km), with
 * format.decimals places (else as many as needed). An empty value shows defval, text that is no
 * number shows as it is. parser divides by the factor.
 */
public class FormatterMultiply implements IFormatter {

	static Double number(String v) {
		try {
			return Double.valueOf(v.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// format.decimals places when set, else the plain number without trailing zeros.
	static String text(double v, TreeNode node) {
		String d = node.get("format.decimals");
		if (!d.isEmpty()) return String.format(Locale.US, "%." + node.getInt("format.decimals") + "f", v);
		return plain(v);
	}

	static String plain(double v) {
		return new BigDecimal(v).setScale(6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	private static double factor(TreeNode node) {
		return node.get("format.factor").isEmpty() ? 1 : node.getDouble("format.factor");
	}

	@Override
	public String format(TreeNode node, TreeNode data, String value) {
		if (value.isEmpty()) return node.get("defval");
		Double v = number(value);
		return v == null ? value : text(v * factor(node), node);
	}

	@Override
	public String parser(TreeNode node, TreeNode data, String value) {
		Double v = number(value);
		return v == null ? value : plain(v / factor(node));
	}
}
