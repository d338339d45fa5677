package com.mivenex.Utils;

import java.util.Locale;

/**
 * Number text helpers.
 */
public class NumberUtils {
	/** value left-padded with zeros to digits characters, e.g. format(5, 4) gives "0005". */
	public static String format(int value, int digits) {
		return String.format(Locale.US, "%0" + digits + "d", value);
	}
}
