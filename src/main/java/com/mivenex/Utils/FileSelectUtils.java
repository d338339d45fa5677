package com.mivenex.Utils;

import android.content.Intent;
import android.net.Uri;

import com.mivenex.Controller.ConfigActivity;

/**
 * The system file chooser. The pick comes back through ConfigActivity.onActivityResult
 * (request RESULT_FILE) to the activity's _fileCall.
 */
public class FileSelectUtils {
	public interface Call {
		/**
		 * The picked file, or null when the chooser gave no Uri.
		 */
		void onFileSelect(Uri uri);
	}

	/**
	 * Opens the chooser for a MIME type ("image/*") on act and hands the pick to call.
	 */
	public static void select(ConfigActivity act, String type, Call call) {
		act._fileCall = call;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType(type);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		act.startActivityForResult(Intent.createChooser(intent, null), ConfigActivity.RESULT_FILE);
	}
}
