// Stand-in for the karics zxing CaptureActivity (camera QR/bar code scan). There is no camera here: the
// text the camera would read is taken from the starting intent's "codedContent" extra.
package com.karics.library.zxing.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CaptureActivity extends Activity {

	/** Extra key of the scanned text, in the starting intent and in the result. */
	public static final String DECODED_CONTENT_KEY = "codedContent";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String text = getIntent().getStringExtra(DECODED_CONTENT_KEY);
		if (text != null)
			setResult(RESULT_OK, new Intent().putExtra(DECODED_CONTENT_KEY, text));
		else
			setResult(RESULT_CANCELED);
		finish();
	}
}
