package com.mivenex;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Utils.Server;
import com.mivenex.core.R;
import com.mivenex.server.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app as its users start it: the stand-in server on a free loopback port, the server
 * setting pointed at it, then MainActivity through its loading screen. Shared by the tests and
 * the launcher.
 */
public class AppRun {
	public static StandInServer server;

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

	/** Creates MainActivity, gives it the window focus and lets the loading screen pass. */
	public static MainActivity start() {
		ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
		ctl.windowFocusChanged(true);
		idle(3000);
		return ctl.get();
	}

	/** Logs in on act's login page as the first demo user, as a user does, and lets the reply arrive. */
	public static MainActivity logIn(MainActivity act) {
		View login = act.findViewById(R.id.login);
		List<EditText> eds = views(login, EditText.class);
		eds.get(0).setText("13800000001");
		eds.get(1).setText("demo123");
		for (TextView t : views(login, TextView.class))
			if (t.getText().toString().equals("Log in")) {
				View v = t;
				while (!v.hasOnClickListeners() && v.getParent() instanceof View)
					v = (View) v.getParent();
				v.performClick();
				break;
			}
		idle(3000);
		return act;
	}

	/** Lets the main looper run posted and delayed work for ms, a little at a time. */
	public static void idle(long ms) {
		for (long t = 0; t < ms; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return;
			}
		}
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
