package com.mivenex.jobs;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.AppRun;
import com.mivenex.View.TitleBarView;
import com.mivenex.core.R;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What a user does in the job tests: log in, open a page from the drawer, tap, type, answer dialogs. */
class FormUi {
	static MainActivity act;

	/** Starts the app and logs in as the demo user through the login page. */
	static MainActivity login() {
		act = AppRun.start();
		final View login = act.findViewById(R.id.login);
		List<EditText> eds = AppRun.views(login, EditText.class);
		eds.get(0).setText("13800000001");
		eds.get(1).setText("demo123");
		tap(login, "Log in");
		await(() -> login.getVisibility() != View.VISIBLE);
		AppRun.idle(1000);
		return act;
	}

	static View root() {
		return act.getWindow().getDecorView();
	}

	/** Opens the drawer from the home page's title bar and taps the page's button. */
	static void open(String page) {
		AppRun.views(root(), TitleBarView.class).get(0)._left.performClick();
		AppRun.idle(500);
		tap(page);
	}

	/** The visible text view (button, field, label) under root showing text, the last one first. */
	static TextView find(View root, String text) {
		List<TextView> all = AppRun.views(root, TextView.class);
		for (int i = all.size() - 1; i >= 0; i--)
			if (all.get(i).getText().toString().trim().equals(text)) return all.get(i);
		return null;
	}

	static void tap(String text) {
		tap(root(), text);
	}

	static void tap(View root, String text) {
		tap(root, text, 1000);
	}

	/** Taps the text, then lets ms of app time pass. */
	static void tap(View root, String text, long ms) {
		View v = find(root, text);
		assertNotNull(text + " in " + AppRun.texts(root), v);
		// a tap on a plain label reaches the clickable row around it
		while (!v.isClickable() && v.getParent() instanceof View)
			v = (View) v.getParent();
		v.performClick();
		AppRun.idle(ms);
	}

	/** The field with that hint, else the field right after that label. */
	static EditText field(String label) {
		for (EditText e : AppRun.views(root(), EditText.class))
			if (e.getHint() != null && e.getHint().toString().equals(label)) return e;
		List<View> all = new ArrayList<View>(AppRun.views(root(), TextView.class));
		int i = all.indexOf(find(root(), label));
		while (!(all.get(++i) instanceof EditText)) ;
		return (EditText) all.get(i);
	}

	static void type(String label, String text) {
		field(label).setText(text);
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The open alert's message, "" when none is showing. */
	static String alert() {
		Dialog d = dialog();
		if (!(d instanceof AlertDialog) || !d.isShowing()) return "";
		return String.valueOf(shadowOf((AlertDialog) d).getMessage());
	}

	/** Lets the app run until c holds or 10 s of app time pass (server replies take real time). */
	static void await(BooleanSupplier c) {
		for (int i = 0; i < 50 && !c.getAsBoolean(); i++)
			AppRun.idle(200);
	}

	/** The alert's message once one shows. */
	static String awaitAlert() {
		await(() -> !alert().isEmpty());
		return alert();
	}

	/** Taps a button of the open alert (DialogInterface.BUTTON_POSITIVE / _NEGATIVE). */
	static void answer(int which) {
		((AlertDialog) dialog()).getButton(which).performClick();
		AppRun.idle(1000);
	}

	static void ok() {
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	/** The requests the server received from now on, as JSON texts. */
	static int mark() {
		return AppRun.server.backend.received.size();
	}

	static List<String> since(int mark, String code) {
		List<String> out = new ArrayList<String>();
		List<String> all = new ArrayList<String>(AppRun.server.backend.received);
		for (String s : all.subList(mark, all.size()))
			if (s.contains("\"code\":\"" + code + "\"")) out.add(s);
		return out;
	}
}
