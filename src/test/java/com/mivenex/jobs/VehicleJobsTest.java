package com.mivenex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.AppRun;
import com.mivenex.Cmd.CmdBuilder;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.mapsdk.StandInMapView;

/** Issue 14: devices, live status, vehicle commands and the service expiry. */
@RunWith(RobolectricTestRunner.class)
public class VehicleJobsTest {
	static final String CAR1 = "860000000000001", CAR2 = "860000000000002";

	@BeforeClass
	public static void server() throws Exception {
		AppRun.startServer();
	}

	/** The texts the screen shows. */
	static List<String> texts() {
		return AppRun.texts(Ui.root());
	}

	/** The body of a request the server received. */
	static TreeNode parse(String request) {
		TreeNode req = new TreeNode();
		TreeJson.parse(req, request);
		return req.node("body");
	}

	/** The text right after the label text (a label field's value). */
	static String field(String label) {
		List<String> t = texts();
		int i = t.lastIndexOf(label);
		return i >= 0 && i + 1 < t.size() ? t.get(i + 1) : null;
	}

	/** The app goes to the background (no home key) and comes back. */
	static void resume() {
		AppRun.ctl.pause().stop();
		AppRun.idle(500);
		Ui.back();
	}

	/** Another client of the same user sends a request line; the server pushes the new state. */
	static void otherClient(String code, TreeNode body) throws Exception {
		try (Socket s = new Socket("127.0.0.1", AppRun.server.port())) {
			Writer w = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			w.write(CmdBuilder.getTcp(code, body) + "\n");
			w.flush();
			assertTrue(new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine().contains("000000"));
		}
	}

	static TreeNode body(String... kv) {
		TreeNode n = new TreeNode();
		for (int i = 0; i < kv.length; i += 2)
			n.set(kv[i], kv[i + 1]);
		return n;
	}

	static void tapMarker(String tid) {
		List<StandInMapView> maps = AppRun.views(Ui.root(), StandInMapView.class);
		StandInMapView map = maps.get(maps.size() - 1);
		TreeNode dev = UtilsField.getDevice(tid);
		double clat = map.getCenterLat(), mpp = 156543.034 * Math.cos(Math.toRadians(clat)) / Math.pow(2, map.getZoom());
		float x = (float) (map.getWidth() / 2.0 + (dev.getDouble("lloc.lng") - map.getCenterLng()) * 111320 * Math.cos(Math.toRadians(clat)) / mpp);
		float y = (float) (map.getHeight() / 2.0 - (dev.getDouble("lloc.lat") - clat) * 110574 / mpp);
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		AppRun.idle(1000);
	}

	/**
	 * Devices: the login stores the list and the current device, which the home tab shows;
	 * "Devices" (devinfo) fills the current device again; the role R001 asks the installer list
	 * on resume; a tap on the other car on the track page makes it current and the pages show it.
	 */
	@Test
	public void devicesAfterLoginAndChoosingAnother() {
		AppRun.logIn();
		assertEquals(2, UtilsField.devices().size());
		assertEquals(CAR1, UtilsField.tid());
		assertTrue(texts().toString(), texts().contains("Demo car"));

		Ui.tap("Home");
		Ui.tap("Vehicle commands");
		UtilsField.curdev().set("dev_name", "stale");
		int n = AppRun.received("201101").size();
		Ui.tap("Devices");
		assertEquals(n + 1, AppRun.received("201101").size());
		assertEquals("Demo car", UtilsField.curdev().get("dev_name"));
		assertTrue(texts().toString(), texts().contains("Demo car"));
		Ui.tap("<");

		int inst = AppRun.received("201207").size(), term = AppRun.received("201206").size();
		resume();
		assertEquals(inst + 1, AppRun.received("201207").size());
		assertEquals(term, AppRun.received("201206").size());

		Ui.tap("Status");
		Ui.tap("Show track");
		tapMarker(CAR2);
		assertEquals(CAR2, UtilsField.tid());
		assertTrue(texts().toString(), texts().contains("Second car"));
		Ui.tap("<");
		assertEquals("Second car", field("Vehicle"));
		assertEquals("860********0002", field("Device ID"));
	}

	/**
	 * The role R025 asks the terminal list on resume, its reply kept in the cache; a command for
	 * no vehicle of the user's is refused with the server's message.
	 */
	@Test
	public void roleR025ListsTerminalsOnResume() throws Exception {
		MainActivity act = AppRun.logIn(AppRun.start(), "13800000002", "demo456");
		assertEquals(View.GONE, act._login.getVisibility());
		assertEquals("R025", UtilsField.roleid());
		int term = AppRun.received("201206").size();
		resume();
		assertEquals(term + 1, AppRun.received("201206").size());
		assertEquals("Demo car", UtilsApp.gsTxnCache().node("listterm").get("rows.[000].dev_name"));

		// no vehicle of its own: the server refuses the command and its message shows
		Ui.tap("Home");
		Ui.tap("Lock");
		assertTrue(AppRun.until(() -> !Ui.alert().isEmpty()));
		assertEquals("Bad request", Ui.alert());
	}

	/**
	 * Live status: the status link subscribes every device; a state another client causes is
	 * pushed and shown at once; the 6 s poll runs only while logged in and in the foreground, in
	 * the query mode of the page shown (status, or position on the vehicle page); the
	 * home tab asks the weather once a day and the trip at most every 10 s (real time).
	 */
	@Test
	public void liveStatusPushAndPolling() throws Exception {
		MainActivity act = AppRun.start();
		int polls = AppRun.received("201201").size();
		AppRun.idle(13000);
		assertEquals("no poll while logged out", polls, AppRun.received("201201").size());

		int weather = AppRun.received("201204").size(), trip = AppRun.received("201203").size();
		AppRun.logIn(act, "13800000001", "demo123");
		assertEquals(View.GONE, act._login.getVisibility());
		TreeNode sub = parse(AppRun.last("202110"));
		assertEquals("1", sub.get("listen." + CAR1));
		assertEquals("1", sub.get("listen." + CAR2));
		polls = AppRun.received("201201").size();
		AppRun.idle(6500);
		assertTrue("polls while logged in", AppRun.received("201201").size() > polls);

		// Home appears at the login or at the click (MainActivity keeps its tab across activities)
		Ui.tap("Status");
		Ui.tap("Home");
		assertEquals(weather + 1, AppRun.received("201204").size());
		assertEquals(trip + 1, AppRun.received("201203").size());
		Ui.tap("Status");
		Ui.tap("Home");
		assertEquals("weather once a day", weather + 1, AppRun.received("201204").size());
		assertEquals("trip at most every 10 s", trip + 1, AppRun.received("201203").size());
		Ui.tap("Status");
		assertTrue(texts().toString(), texts().contains("Sunny"));

		// right after a poll, so no poll brings the state: only the push does
		int p = AppRun.received("201201").size();
		AppRun.until(() -> AppRun.received("201201").size() > p);
		final int q = AppRun.received("201201").size();
		otherClient("303096", body("tid", CAR1, "mode", "0"));
		assertTrue(AppRun.until(() -> texts().contains("Unlocked")));
		otherClient("303096", body("tid", CAR1, "mode", "1"));
		assertTrue(AppRun.until(() -> texts().contains("Locked")));
		assertEquals("1", UtilsField.curdev().get("lloc.lock"));
		assertEquals(q, AppRun.received("201201").size());

		// the page shown sets the poll's query: the vehicle page asks the position
		Ui.tap("Home");
		Ui.tap("Vehicle commands");
		int maps = AppRun.received("201202").size();
		AppRun.idle(6500);
		assertTrue(AppRun.received("201202").size() > maps);
		Ui.tap("<");

		AppRun.ctl.pause().stop();
		polls = AppRun.received("201201").size();
		AppRun.idle(13000);
		assertEquals("no poll in the background", polls, AppRun.received("201201").size());
		AppRun.ctl.restart().start().resume();
		AppRun.idle(6500);
		assertTrue(AppRun.received("201201").size() > polls);
	}

	/**
	 * Commands from the vehicle page change the car's state, which the page shows: unlock asks
	 * first (cancel sends nothing), lock, start/stop, arm, gear, lock by mode and over HTTPS; a
	 * command the vehicle never answers ends with the timeout message.
	 */
	@Test
	public void commandsChangeTheVehicle() throws Exception {
		AppRun.logIn();
		Ui.tap("Home");
		Ui.tap("Vehicle commands");
		final int n = AppRun.received("303096").size();
		Ui.tap("Unlock");
		assertEquals("Unlock the doors?", Ui.alert());
		Ui.answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(n, AppRun.received("303096").size());
		Ui.tap("Unlock");
		Ui.ok();
		assertTrue(AppRun.until(() -> AppRun.received("303096").size() > n && "Unlocked".equals(field("Doors"))));
		assertEquals("0", parse(AppRun.received("303096").get(n)).get("mode"));
		Ui.tap("Lock");
		assertTrue(AppRun.until(() -> "Locked".equals(field("Doors"))));
		Ui.tap("Start");
		assertTrue(AppRun.until(() -> "On".equals(field("Engine"))));
		Ui.tap("Stop");
		assertTrue(AppRun.until(() -> "Off".equals(field("Engine"))));
		otherClient("303100", body("tid", CAR1, "mode", "0"));
		otherClient("303099", body("tid", CAR1, "mode", "D"));
		assertTrue(AppRun.until(() -> "Off".equals(field("Alarm")) && "D".equals(field("Gear"))));
		Ui.tap("Arm");
		Ui.tap("Park gear");
		assertTrue(AppRun.until(() -> "On".equals(field("Alarm")) && "P".equals(field("Gear"))));
		otherClient("303096", body("tid", CAR1, "mode", "0"));
		assertTrue(AppRun.until(() -> "Unlocked".equals(field("Doors"))));
		Ui.tap("Lock (auto)");
		assertTrue(AppRun.until(() -> "Locked".equals(field("Doors"))));
		otherClient("303096", body("tid", CAR1, "mode", "0"));
		assertTrue(AppRun.until(() -> "Unlocked".equals(field("Doors"))));
		Ui.tap("Lock (HTTPS)");
		assertTrue(AppRun.until(() -> "Locked".equals(field("Doors"))));
		assertEquals("", Ui.alert());

		AppRun.server.backend.mute.add("303097");
		System.setProperty("app_timeout", "5000");
		final int trunk = AppRun.received("303097").size();
		try {
			Ui.tap("Trunk");
			assertTrue(AppRun.until(() -> !Ui.alert().isEmpty()));
			assertEquals("The server did not answer in time", Ui.alert());
		} finally {
			System.clearProperty("app_timeout");
			AppRun.server.backend.mute.remove("303097");
		}
		// the link is free again, and the unanswered request was not sent again
		final int st = AppRun.received("201201").size();
		Ui.tap("Refresh");
		assertTrue(AppRun.until(() -> AppRun.received("201201").size() > st));
		assertEquals(trunk + 1, AppRun.received("303097").size());

		// the second car has server auth: its commands carry its key (201103) instead of the session
		UtilsField.updateSelDev(CAR2);
		Ui.tap("BLE key");
		assertEquals("1", UtilsField.curdev().get("srvauth"));
		Ui.tap("Lock");
		assertTrue(AppRun.until(() -> "Locked".equals(field("Doors"))));
		String lock = AppRun.last("303096");
		assertTrue(lock, lock.contains("\"ssk\":\"" + UtilsField.curdev().get("authkey") + "\""));
	}

	/**
	 * Engine on, off and on again in one go (three pushes): the engine image steps one frame a
	 * tick, the two frames in turn.
	 */
	@Test
	public void engineImageTurnsWhileOn() throws Exception {
		AppRun.logIn();
		Ui.tap("Home");
		List<Bitmap> imgs = new ArrayList<Bitmap>();
		for (String s : new String[]{"off", "on1", "on2"})
			imgs.add(AssetsUtil.getImageFromAssetsFile(null, "images/engine_" + s + ".png"));
		ImageView engine = null;
		for (ImageView v : AppRun.views(Ui.root(), ImageView.class))
			if (v.getBackground() instanceof BitmapDrawable && imgs.contains(((BitmapDrawable) v.getBackground()).getBitmap()))
				engine = v;
		for (String mode : new String[]{"1", "0", "1"})
			otherClient("303098", body("tid", CAR1, "mode", mode));
		Thread.sleep(500);
		Set<Bitmap> shown = new HashSet<Bitmap>();
		for (int i = 0; i < 12; i++) {
			AppRun.idle(100);
			shown.add(((BitmapDrawable) engine.getBackground()).getBitmap());
		}
		assertTrue(shown.containsAll(imgs.subList(1, 3)));
	}

	/**
	 * Expiry: "Expiry" (devexp) fills the current device's dates again; on resume the check asks
	 * the server at most once an hour and reports a device whose service has passed, on every
	 * resume, and not one still in service.
	 */
	@Test
	public void expiryCheckedOnResume() {
		AppRun.logIn();
		Ui.tap("Home");
		Ui.tap("Vehicle commands");
		UtilsField.curdev().set("expire_date", "1");
		int n = AppRun.received("201205").size();
		Ui.tap("Expiry");
		assertEquals(n + 1, AppRun.received("201205").size());
		assertEquals("2019643200", UtilsField.curdev().get("expire_date"));
		Ui.tap("<");

		resume();
		assertFalse(texts().toString(), texts().contains("The service has expired"));
		n = AppRun.received("201205").size();
		Ui.tap("Status");
		assertEquals("2033-12-31", field("Service until"));
		Ui.tap("Show track");
		tapMarker(CAR2);
		Ui.tap("<");
		assertEquals("2025-06-01", field("Service until"));
		resume();
		assertTrue(texts().toString(), texts().contains("The service has expired"));
		assertEquals("asked once an hour", n, AppRun.received("201205").size());
	}
}
