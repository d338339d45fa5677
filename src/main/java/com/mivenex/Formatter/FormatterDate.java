package com.mivenex.Formatter;

import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.TreeNode;

/**
 * "date" and "datetime": epoch seconds shown by format.pattern in DateTime's letters (Y year,
 * m month, d day, h hour, i minute, s second; other characters as they are), by default "Y-m-d"
 * for date and "Y-m-d h:i:s" for datetime. Empty or "0" shows defval, text that is no number shows
 * as it is. parser reads the text back to epoch seconds.
 */
public class FormatterDate implements IFormatter {

	static String pattern(TreeNode node) {
		String p = node.get("format.pattern");
		if (!p.isEmpty()) return p;
		return node.get("format.type").equals("datetime") ? "Y-m-d h:i:s" : "Y-m-d";
	}

	// The same pattern for the Java date parser: letters other than the six are quoted.
	static String javaPattern(String p) {
		StringBuilder sb = new StringBuilder();
		for (char c : p.toCharArray()) {
			switch (c) {
				case 'Y': sb.append("yyyy"); break;
				case 'm': sb.append("MM"); break;
				case 'd': sb.append("dd"); break;
				case 'h': sb.append("HH"); break;
				case 'i': sb.append("mm"); break;
				case 's': sb.append("ss"); break;
				case '\'': sb.append("''"); break;
				default:
					if (Character.isLetter(c)) sb.append('\'').append(c).append('\'');
					else sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public String format(TreeNode node, TreeNode data, String value) {
		if (value.isEmpty() || value.equals("0")) return node.get("defval");
		if (FormatterMultiply.number(value) == null) return value;
		return DateTime.format(value, pattern(node), 0);
	}

	@Override
	public String parser(TreeNode node, TreeNode data, String value) {
		if (value.isEmpty()) return "";
		try {
			return "" + DateTime.parser(value, javaPattern(pattern(node)));
		} catch (Exception e) {
			return value;
		}
	}
}
