package com.mivenex.jobs;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.AppRun;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigController;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What the session job tests do as a user: start, type, tap, leave and come back. */
class Ui {
	static ActivityController<MainActivity> ctl;

	/** AppRun.start, keeping the controller for pause and resume. */
	static MainActivity start() {
		ctl = Robolectric.buildActivity(MainActivity.class).setup();
		ctl.windowFocusChanged(true);
		AppRun.idle(3000);
		return ctl.get();
	}

	/** Taps the clickable view showing text. */
	static void tap(View root, String text) {
		for (TextView t : AppRun.views(root, TextView.class))
			if (t.getText().toString().equals(text) && t.hasOnClickListeners()) {
				int slot = slot();
				t.performClick();
				settle(slot);
				return;
			}
		throw new AssertionError("no " + text + " in " + AppRun.texts(root));
	}

	/** The number the next action slot gets (CmdHelper._index). */
	static int slot() {
		return (Integer) cmd("_index");
	}

	/** Lets the main looper run until no action started from slot on waits for a reply (20 s at most). */
	static void settle(int slot) {
		AppRun.idle(600);
		@SuppressWarnings("unchecked")
		TreeMap<Integer, ?> calls = (TreeMap<Integer, ?>) cmd("_calls");
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
				&& calls.ceilingKey(slot) != null; )
			AppRun.idle(100);
		AppRun.idle(600);
	}

	private static Object cmd(String name) {
		try {
			Field f = CmdHelper.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Types the texts into the page's fields in order. */
	static void type(View root, String... texts) {
		List<EditText> ed = AppRun.views(root, EditText.class);
		for (int i = 0; i < texts.length; i++)
			ed.get(i).setText(texts[i]);
	}

	static void logIn(MainActivity act, String user, String paswd) {
		type(act._login, user, paswd);
		tap(act._login, "Log in");
	}

	/** The page on the login layer, "" when the layer is hidden. */
	static String layer(MainActivity act) {
		if (act._login.getVisibility() != View.VISIBLE || act._login.getChildCount() == 0)
			return "";
		return ((ConfigController) act._login.getChildAt(0)).getTitle();
	}

	/** The message of the open dialog, which is closed; "" when none shows. */
	static String alert() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing())
			return "";
		List<String> t = AppRun.texts(d.getWindow().getDecorView());
		d.dismiss();
		return t.size() > 1 ? t.get(1) : t.toString();
	}

	/** The home key, then the app goes to the background. */
	static void home(MainActivity act) {
		act.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		ctl.pause().stop();
		AppRun.idle(500);
	}

	static void back() {
		int slot = slot();
		ctl.restart().start().resume();
		settle(slot);
	}

	static int sent() {
		return AppRun.server.backend.received.size();
	}

	static List<String> received() {
		synchronized (AppRun.server.backend.received) {
			return new ArrayList<String>(AppRun.server.backend.received);
		}
	}

	/** The transaction codes the server received since sent() was from. */
	static List<String> codes(int from) {
		List<String> out = new ArrayList<String>();
		List<String> all = received();
		Pattern p = Pattern.compile("\"sys_head\":\\{[^}]*\"code\":\"(\\d+)\"");
		for (String r : all.subList(from, all.size())) {
			Matcher m = p.matcher(r);
			out.add(m.find() ? m.group(1) : "");
		}
		return out;
	}

	/** The last request of code the server received. */
	static String last(String code) {
		List<String> all = received();
		List<String> c = codes(0);
		for (int i = c.size() - 1; i >= 0; i--)
			if (c.get(i).equals(code))
				return all.get(i);
		return "";
	}
}
