package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdIvoker;
import com.mivenex.Utils.Server;
import com.mivenex.jobs.Ui;
import com.mivenex.server.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the app as its users start it: the stand-in server on a free loopback port, the server
 * setting pointed at it, then MainActivity through its loading screen; the login, the waits
 * for the app and the requests the stand-in received. Shared by the tests and the launcher.
 */
public class AppRun {
	public static StandInServer server;
	/** The controller of the MainActivity started last, for pause, resume and stop. */
	public static ActivityController<MainActivity> ctl;
	private static final Pattern CODE = Pattern.compile("\"sys_head\":\\{[^}]*\"code\":\"(\\d+)\"");

	/**
	 * Starts the stand-in server once per JVM, or puts its data back as shipped (so each test class
	 * meets the demo data as shipped), and points the app's server setting at it.
	 */
	public static synchronized StandInServer startServer() throws Exception {
		if (server == null) {
			StandInServer.trustJvm();
			server = new StandInServer(0).start();
		} else
			server.reset();
		System.setProperty("app_server", "127.0.0.1:" + server.port());
		// The application may already have read the setting.
		Server.checkDomain();
		return server;
	}

	/** Creates MainActivity (kept in ctl), gives it the window focus and lets the loading screen pass. */
	public static MainActivity start() {
		ctl = Robolectric.buildActivity(MainActivity.class).setup();
		ctl.windowFocusChanged(true);
		idle(3000);
		return ctl.get();
	}

	/** Starts the app and logs in as the first demo user; the login page is gone. */
	public static MainActivity logIn() {
		MainActivity act = logIn(start(), "13800000001", "demo123");
		assertEquals(View.GONE, act._login.getVisibility());
		return act;
	}

	/** Types the name and password into act's login page and taps Log in, as a user does. */
	public static MainActivity logIn(MainActivity act, String lname, String paswd) {
		Ui.type(act._login, lname, paswd);
		Ui.tap(act._login, "Log in");
		return act;
	}

	/** Lets the main looper run posted and delayed work for ms, a little at a time. */
	public static void idle(long ms) {
		for (long t = 0; t < ms; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			sleep(5);
		}
	}

	/**
	 * Lets the main looper and the app's threads (socket, Bluetooth, timer) run until c holds, 20 s
	 * at most; whether it holds.
	 */
	public static boolean until(BooleanSupplier c) {
		for (long end = System.currentTimeMillis() + 20000; !c.getAsBoolean(); sleep(50)) {
			if (System.currentTimeMillis() > end)
				return false;
			idle(100);
		}
		return true;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Runs step (a tap), then lets the app run until each request sent since has its reply (an
	 * action waiting for the user holds no request).
	 */
	public static void replies(Runnable step) {
		int from = (Integer) cmd("_index");
		step.run();
		idle(500);
		@SuppressWarnings("unchecked")
		TreeMap<Integer, ?> calls = (TreeMap<Integer, ?>) cmd("_calls");
		until(() -> {
			for (Object d : calls.tailMap(from).values())
				if (!(d instanceof CmdIvoker))
					return false;
			return true;
		});
		idle(300);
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

	/** The number of requests the stand-in has received: a mark for codes(from). */
	public static int requests() {
		return server.backend.received.size();
	}

	/** The transaction codes of the requests the stand-in received from the from-th on, in order. */
	public static List<String> codes(int from) {
		List<String> out = new ArrayList<String>();
		List<String> all = all();
		for (String r : all.subList(from, all.size()))
			out.add(code(r));
		return out;
	}

	/** The requests (JSON texts) with that transaction code the stand-in received, oldest first. */
	public static List<String> received(String code) {
		List<String> out = new ArrayList<String>();
		for (String r : all())
			if (code(r).equals(code))
				out.add(r);
		return out;
	}

	/** The last request with that transaction code the stand-in received, "" when none. */
	public static String last(String code) {
		List<String> l = received(code);
		return l.isEmpty() ? "" : l.get(l.size() - 1);
	}

	private static List<String> all() {
		synchronized (server.backend.received) {
			return new ArrayList<String>(server.backend.received);
		}
	}

	private static String code(String request) {
		Matcher m = CODE.matcher(request);
		return m.find() ? m.group(1) : "";
	}

	/** The texts of the visible TextViews (buttons and fields included) under root, in order. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String s = t.getText().toString().trim();
			if (s.isEmpty() && t.getHint() != null)
				s = t.getHint().toString().trim();
			if (!s.isEmpty())
				out.add(s);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** The visible views of a class under root, in order. */
	public static <T extends View> List<T> views(View root, Class<T> cls) {
		List<T> out = new ArrayList<T>();
		find(root, cls, out);
		return out;
	}

	private static <T extends View> void find(View v, Class<T> cls, List<T> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (cls.isInstance(v))
			out.add(cls.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				find(((ViewGroup) v).getChildAt(i), cls, out);
	}

	/** Draws root into a PNG file. */
	public static void screenshot(View root, File file) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
