package com.mivenex.jobs;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mivenex.Activity.MainActivity;
import com.mivenex.AppRun;
import com.mivenex.View.TitleBarView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Steps the job tests share: log in, open a drawer page, find and read views. */
class ListUi {
	/** Starts the app and logs in as the first demo user through the login page. */
	static MainActivity login() {
		return AppRun.logIn(AppRun.start());
	}

	/** Opens the drawer with the home title bar's left button and taps the page's button. */
	static <T extends View> T open(MainActivity act, String label, Class<T> page) {
		View root = act.getWindow().getDecorView();
		for (TitleBarView t : AppRun.views(root, TitleBarView.class))
			if (t._left.getVisibility() == View.VISIBLE) {
				t._left.performClick();
				break;
			}
		AppRun.idle(500);
		click(root, label);
		AppRun.idle(2000);
		List<T> l = AppRun.views(root, page);
		return l.get(l.size() - 1);
	}

	/** Clicks the first visible text under root showing text, or the parent that takes its clicks. */
	static void click(View root, String text) {
		for (TextView b : AppRun.views(root, TextView.class))
			if (b.getText().toString().equals(text))
				for (View v = b; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
					if (v instanceof Button || v.hasOnClickListeners()) {
						v.performClick();
						return;
					}
		throw new AssertionError("no " + text + " in " + AppRun.texts(root));
	}

	static String toast() {
		Toast t = ShadowToast.getLatestToast();
		if (t == null)
			return "";
		String s = ShadowToast.getTextOfLatestToast();
		return s != null ? s : AppRun.texts(t.getView()).toString();
	}

	/** The texts of the dialog shown last (title, message, buttons). */
	static List<String> dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null || !d.isShowing() ? new ArrayList<String>() : AppRun.texts(d.getWindow().getDecorView());
	}

	/** Idles the main looper (and real time) until cond holds, at most about ms of real time. */
	static boolean waitFor(java.util.concurrent.Callable<Boolean> cond, long ms) {
		try {
			for (long t = 0; t < ms && !cond.call(); t += 100) {
				AppRun.idle(100);
				Thread.sleep(100);
			}
			return cond.call();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
