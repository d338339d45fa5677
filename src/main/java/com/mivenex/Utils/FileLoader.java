package com.mivenex.Utils;

import java.io.File;

/**
 * Files kept in the distribution's storage folder, UtilsFile.getPath(distribute).
 */
public class FileLoader {
	/**
	 * True when a file of that name is stored.
	 */
	public static boolean check(String name) {
		return new File(UtilsFile.getPath(Distribute.distribute()) + name).isFile();
	}
}
