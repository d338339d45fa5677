// Stand-in for the evan.wang image clip library (not served by any registry): takes the image at the
// intent's data Uri, crops its centred square, writes it as a JPEG into the app's cache dir and
// returns the file's Uri as the result data (RESULT_CANCELED when the image cannot be read).
package evan.wang;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ClipImageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			InputStream in = getContentResolver().openInputStream(getIntent().getData());
			Bitmap src = BitmapFactory.decodeStream(in);
			in.close();
			if (src == null)
				throw new IOException("not an image: " + getIntent().getData());
			int side = Math.min(src.getWidth(), src.getHeight());
			Bitmap square = Bitmap.createBitmap(src, (src.getWidth() - side) / 2,
					(src.getHeight() - side) / 2, side, side);
			File file = new File(getCacheDir(), "clip_" + System.currentTimeMillis() + ".jpg");
			OutputStream out = new FileOutputStream(file);
			square.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		} catch (IOException e) {
			e.printStackTrace();
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
