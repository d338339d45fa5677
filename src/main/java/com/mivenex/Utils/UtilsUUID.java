package com.mivenex.Utils;

import java.util.UUID;

public class UtilsUUID {
	/**
	 * A fresh random UUID in its standard text form.
	 */
	public static String getUUID() {
		return UUID.randomUUID().toString();
	}
}
