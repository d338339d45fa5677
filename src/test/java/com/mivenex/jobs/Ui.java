package com.mivenex.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mivenex.Activity.MainActivity;
import com.mivenex.AppRun;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.TitleBarView;
import com.mivenex.core.R;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** What a user does in the job tests: tap, type, open a page, answer dialogs, leave and come back. */
public class Ui {
	/** The window of the activity AppRun started last. */
	static View root() {
		return AppRun.ctl.get().getWindow().getDecorView();
	}

	/** The visible text view under root showing text, the last one (pages stack over the main view). */
	static TextView find(View root, String text) {
		List<TextView> all = AppRun.views(root, TextView.class);
		for (int i = all.size() - 1; i >= 0; i--)
			if (all.get(i).getText().toString().trim().equals(text))
				return all.get(i);
		throw new AssertionError("no " + text + " in " + AppRun.texts(root));
	}

	/** Taps the view showing text in the window, as tap(root, text). */
	static void tap(String text) {
		tap(root(), text);
	}

	/**
	 * Taps the view showing text, or the nearest parent that takes the tap (a row, a tab cell),
	 * and lets the replies to the requests it sends arrive.
	 */
	public static void tap(View root, String text) {
		View v = find(root, text);
		while (!v.isClickable() && v.getParent() instanceof View)
			v = (View) v.getParent();
		AppRun.replies(v::performClick);
	}

	/** A touch event at x, y on v. */
	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Types the texts into the fields under root, in order. */
	public static void type(View root, String... texts) {
		List<EditText> ed = AppRun.views(root, EditText.class);
		for (int i = 0; i < texts.length; i++)
			ed.get(i).setText(texts[i]);
	}

	/** Types text into the field of that label. */
	static void type(String label, String text) {
		field(label).setText(text);
	}

	/** The field with that hint, else the field right after that label. */
	static EditText field(String label) {
		for (EditText e : AppRun.views(root(), EditText.class))
			if (e.getHint() != null && e.getHint().toString().equals(label))
				return e;
		List<View> all = new ArrayList<View>(AppRun.views(root(), TextView.class));
		int i = all.indexOf(find(root(), label));
		while (!(all.get(++i) instanceof EditText)) ;
		return (EditText) all.get(i);
	}

	/** Opens the drawer with the home title bar's left button and taps the page's button; the page. */
	static ConfigController open(String label) {
		AppRun.views(AppRun.ctl.get()._main, TitleBarView.class).get(0)._left.performClick();
		AppRun.idle(500);
		tap(label);
		return top();
	}

	/** The page pushed last, null when none is. */
	static ConfigController top() {
		ViewGroup push = AppRun.ctl.get().findViewById(R.id.pushctl0);
		return (ConfigController) push.getChildAt(push.getChildCount() - 1);
	}

	/** The config node of the widget with that id on a page (as "widget.page.inputs"), for a test to change before it opens the page. */
	static TreeNode item(String page, String id) {
		TreeNode items = UtilsApp.gsAppCfg().node(page + ".items");
		for (String k : items.enumerator(-1))
			if (items.node(k).get("id").equals(id))
				return items.node(k);
		throw new AssertionError("no " + id + " on " + page);
	}

	/** Runs a configured action (as a menu item does) and lets its replies arrive. */
	static void run(String action) {
		AppRun.replies(() -> CmdHelper.ctrlAction(action, -1, ""));
	}

	/** The page on the login layer, "" when the layer is hidden. */
	static String layer(MainActivity act) {
		if (act._login.getVisibility() != View.VISIBLE || act._login.getChildCount() == 0)
			return "";
		return ((ConfigController) act._login.getChildAt(0)).getTitle();
	}

	/** The dialog shown last. */
	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The message of the alert showing, "" when none shows. */
	static String alert() {
		Dialog d = dialog();
		if (!(d instanceof AlertDialog) || !d.isShowing())
			return "";
		return String.valueOf(shadowOf((AlertDialog) d).getMessage());
	}

	/** Taps a button of the alert (DialogInterface.BUTTON_POSITIVE, ...) and lets the replies arrive. */
	static void answer(int which) {
		AppRun.replies(((AlertDialog) dialog()).getButton(which)::performClick);
	}

	/** Taps the alert's OK. */
	static void ok() {
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	/** The text of the toast shown last (the texts of a toast with a view of its own), "" when none. */
	static String toast() {
		Toast t = ShadowToast.getLatestToast();
		if (t == null)
			return "";
		String s = ShadowToast.getTextOfLatestToast();
		return s != null ? s : AppRun.texts(t.getView()).toString();
	}

	/** The home key, then the app goes to the background. */
	static void home(MainActivity act) {
		act.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		AppRun.ctl.pause().stop();
		AppRun.idle(500);
	}

	/** The app comes back to the foreground. */
	static void back() {
		AppRun.replies(() -> AppRun.ctl.restart().start().resume());
	}
}
