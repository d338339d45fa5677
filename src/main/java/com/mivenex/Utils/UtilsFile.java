package com.mivenex.Utils;

import java.io.File;

/**
 * Folders in the app's private storage.
 */
public class UtilsFile {
	/**
	 * The absolute path of the folder for a name (a distribute id or a config version), ending
	 * in "/" so callers append a bare file name: getPath("demo") + "app.db". The folder is
	 * created when missing.
	 */
	public static String getPath(String folder) {
		File dir = new File(MyApplication.getInstance().getFilesDir(), folder);
		dir.mkdirs();
		return dir.getAbsolutePath() + "/";
	}
}
