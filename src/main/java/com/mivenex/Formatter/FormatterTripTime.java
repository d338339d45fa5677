package com.mivenex.Formatter;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;

/**
 * "triptime": a duration in seconds, or with format.begin and format.end naming the record's start
 * and end times (epoch seconds) their difference, shown as hours and minutes in the units
 * lang.unit.hour and lang.unit.minute ("h" and "min" when missing): "1h5min", "42min". An empty
 * duration shows defval. parser keeps the value.
 */
public class FormatterTripTime implements IFormatter {

	@Override
	public String format(TreeNode node, TreeNode data, String value) {
		long s;
		if (!node.get("format.begin").isEmpty()) {
			s = data.getLong(node.get("format.end")) - data.getLong(node.get("format.begin"));
		} else {
			Double v = FormatterMultiply.number(value);
			if (v == null) return value.isEmpty() ? node.get("defval") : value;
			s = v.longValue();
		}
		if (s < 0) s = 0;
		String uh = Lang.get("lang.unit.hour");
		String um = Lang.get("lang.unit.minute");
		if (uh.isEmpty()) uh = "h";
		if (um.isEmpty()) um = "min";
		long h = s / 3600;
		long m = s % 3600 / 60;
		return h > 0 ? h + uh + m + um : m + um;
	}

	@Override
	public String parser(TreeNode node, TreeNode data, String value) {
		return value;
	}
}
