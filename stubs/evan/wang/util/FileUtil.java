// Stand-in for the evan.wang image clip library (not served by any registry): turns a file: or
// content: Uri into a path on disk.
package evan.wang.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

	/**
	 * file: (or no scheme) gives the Uri's path; content: gives the provider's DATA column, or,
	 * when the provider has none, a copy of the content in the cache dir. Null when unreadable.
	 */
	public static String getRealFilePathFromUri(Context context, Uri uri) {
		if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
			return uri.getPath();
		Cursor c = context.getContentResolver().query(uri,
				new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
		if (c != null) {
			try {
				int col = c.getColumnIndex(MediaStore.MediaColumns.DATA);
				if (col >= 0 && c.moveToFirst() && c.getString(col) != null)
					return c.getString(col);
			} finally {
				c.close();
			}
		}
		try {
			File file = new File(context.getCacheDir(), "content_" + System.currentTimeMillis());
			InputStream in = context.getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
			out.close();
			return file.getPath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
