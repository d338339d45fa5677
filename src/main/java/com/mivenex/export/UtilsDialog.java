package com.mivenex.export;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.UtilsApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * App-wide dialogs on the top activity, callable from any thread. The waiting indicator is the
 * top activity's own (ConfigActivity.showWaiting/hideWaiting), so there is only one.
 */
public class UtilsDialog {
	private static final Handler _h = new Handler(Looper.getMainLooper());
	private static Dialog _license;

	// Runs r on the main thread: at once when already there, posted otherwise.
	private static void ui(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			_h.post(r);
	}

	public static void showWaiting() {
		ui(new Runnable() {
			@Override
			public void run() {
				ConfigActivity act = ConfigActivity.topActivity();
				if (act != null)
					act.showWaiting();
			}
		});
	}

	/**
	 * Safe when nothing is shown.
	 */
	public static void hideWaiting() {
		ui(new Runnable() {
			@Override
			public void run() {
				ConfigActivity act = ConfigActivity.topActivity();
				if (act != null)
					act.hideWaiting();
			}
		});
	}

	/**
	 * An alert with one button; onClose (if any) gets message 0 when it closes, by the button
	 * or by back.
	 */
	public static void showAlert(final String title, final String message, final String okText, final Handler onClose) {
		ui(new Runnable() {
			@Override
			public void run() {
				ConfigActivity act = ConfigActivity.topActivity();
				if (act == null)
					return;
				new AlertDialog.Builder(act).setTitle(title).setMessage(message)
						.setPositiveButton(okText, null)
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								if (onClose != null)
									onClose.sendEmptyMessage(0);
							}
						}).show();
			}
		});
	}

	/**
	 * The user agreement: the text of the asset that application.user.license names, titled
	 * lang.user.license. Only one is shown at a time.
	 */
	public static void showLience() {
		ui(new Runnable() {
			@Override
			public void run() {
				ConfigActivity act = ConfigActivity.topActivity();
				if (act == null || (_license != null && _license.isShowing()))
					return;
				_license = new AlertDialog.Builder(act).setTitle(Lang.get("lang.user.license"))
						.setMessage(readAsset(UtilsApp.gsAppCfg().get("application.user.license")))
						.setPositiveButton(Lang.get("lang.common.ok"), null).show();
			}
		});
	}

	// The UTF-8 text of an asset, "" when it cannot be read.
	private static String readAsset(String path) {
		try {
			InputStream in = MyApplication.getInstance().getAssets().open(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; )
				out.write(buf, 0, n);
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			return "";
		}
	}
}
