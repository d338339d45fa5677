package com.mivenex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.AppRun;
import com.mivenex.Cmd.CmdBuilder;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.core.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.mapsdk.StandInMapView;

/** Issue 14: devices, live status, vehicle commands and the service expiry. */
@RunWith(RobolectricTestRunner.class)
public class VehicleJobsTest {
	static final String CAR1 = "860000000000001", CAR2 = "860000000000002";
	ActivityController<MainActivity> ctl;

	@BeforeClass
	public static void server() throws Exception {
		AppRun.startServer();
	}

	/** Starts the app as AppRun.start does, keeping its controller for pause and resume. */
	void start() {
		ctl = Robolectric.buildActivity(MainActivity.class).setup();
		ctl.windowFocusChanged(true);
		AppRun.idle(3000);
	}

	/** Logs in through the login page of the app started last (started now if none is). */
	void login(String lname, String paswd) {
		if (ctl == null)
			start();
		View page = ctl.get().findViewById(R.id.login);
		List<EditText> eds = AppRun.views(page, EditText.class);
		eds.get(0).setText(lname);
		eds.get(1).setText(paswd);
		click("Log in");
		AppRun.idle(2000);
		assertEquals(View.GONE, page.getVisibility());
	}

	static View top() {
		return ConfigActivity.topActivity().getWindow().getDecorView();
	}

	static List<String> texts() {
		return AppRun.texts(top());
	}

	/** Clicks the last visible view showing text (pages stack over the main view). */
	static void click(String text) {
		TextView hit = null;
		for (TextView t : AppRun.views(top(), TextView.class))
			if (t.getText().toString().equals(text))
				hit = t;
		assertTrue(text + " in " + texts(), hit != null);
		if (!hit.performClick())
			((View) hit.getParent()).performClick();
		AppRun.idle(1000);
	}

	/** The request bodies the server received with code, oldest first. */
	static List<TreeNode> sent(String code) {
		List<TreeNode> out = new ArrayList<TreeNode>();
		for (String s : new ArrayList<String>(AppRun.server.backend.received)) {
			TreeNode n = new TreeNode();
			TreeJson.parse(n, s);
			if (n.get("sys_head.code").equals(code))
				out.add(n.node("body"));
		}
		return out;
	}

	/** The text right after the label text (a label field's value). */
	static String field(String label) {
		List<String> t = texts();
		int i = t.lastIndexOf(label);
		return i >= 0 && i + 1 < t.size() ? t.get(i + 1) : null;
	}

	void resume() {
		ctl.pause().stop();
		AppRun.idle(500);
		ctl.restart().start().resume();
		AppRun.idle(1500);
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

	/** Lets the main looper run in small steps, with time for the socket threads, until ok. */
	static boolean await(BooleanSupplier ok) throws InterruptedException {
		return await(ok, 40);
	}

	static boolean await(BooleanSupplier ok, int steps) throws InterruptedException {
		for (int i = 0; i < steps && !ok.getAsBoolean(); i++) {
			Thread.sleep(50);
			AppRun.idle(100);
		}
		return ok.getAsBoolean();
	}

	static String alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
	}

	static TreeNode body(String... kv) {
		TreeNode n = new TreeNode();
		for (int i = 0; i < kv.length; i += 2)
			n.set(kv[i], kv[i + 1]);
		return n;
	}

	static void tapMarker(String tid) {
		List<StandInMapView> maps = AppRun.views(top(), StandInMapView.class);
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
		login("13800000001", "demo123");
		assertEquals(2, UtilsField.devices().size());
		assertEquals(CAR1, UtilsField.tid());
		assertTrue(texts().toString(), texts().contains("Demo car"));

		click("Home");
		click("Vehicle commands");
		UtilsField.curdev().set("dev_name", "stale");
		int n = sent("201101").size();
		click("Devices");
		assertEquals(n + 1, sent("201101").size());
		assertEquals("Demo car", UtilsField.curdev().get("dev_name"));
		assertTrue(texts().toString(), texts().contains("Demo car"));
		click("<");

		int inst = sent("201207").size(), term = sent("201206").size();
		resume();
		assertEquals(inst + 1, sent("201207").size());
		assertEquals(term, sent("201206").size());

		click("Status");
		click("Show track");
		tapMarker(CAR2);
		assertEquals(CAR2, UtilsField.tid());
		assertTrue(texts().toString(), texts().contains("Second car"));
		click("<");
		assertEquals("Second car", field("Vehicle"));
		assertEquals("860********0002", field("Device ID"));
	}

	/**
	 * The role R025 asks the terminal list on resume, its reply kept in the cache; a command for
	 * no vehicle of the user's is refused with the server's message.
	 */
	@Test
	public void roleR025ListsTerminalsOnResume() throws Exception {
		login("13800000002", "demo456");
		assertEquals("R025", UtilsField.roleid());
		int term = sent("201206").size();
		resume();
		assertEquals(term + 1, sent("201206").size());
		assertEquals("Demo car", UtilsApp.gsTxnCache().node("listterm").get("rows.[000].dev_name"));

		// no vehicle of its own: the server refuses the command and its message shows
		click("Home");
		click("Lock");
		assertTrue(await(() -> alert() != null));
		assertEquals("Bad request", alert());
	}

	/**
	 * Live status: the status link subscribes every device; a state another client causes is
	 * pushed and shown at once; the 6 s poll runs only while logged in and in the foreground, in
	 * the query mode of the page shown (status, or position on the vehicle page); the
	 * home tab asks the weather once a day and the trip at most every 10 s (real time).
	 */
	@Test
	public void liveStatusPushAndPolling() throws Exception {
		start();
		int polls = sent("201201").size();
		AppRun.idle(13000);
		assertEquals("no poll while logged out", polls, sent("201201").size());

		int weather = sent("201204").size(), trip = sent("201203").size();
		login("13800000001", "demo123");
		List<TreeNode> sub = sent("202110");
		assertEquals("1", sub.get(sub.size() - 1).get("listen." + CAR1));
		assertEquals("1", sub.get(sub.size() - 1).get("listen." + CAR2));
		polls = sent("201201").size();
		AppRun.idle(6500);
		assertTrue("polls while logged in", sent("201201").size() > polls);

		// Home appears at the login or at the click (MainActivity keeps its tab across activities)
		click("Status");
		click("Home");
		assertEquals(weather + 1, sent("201204").size());
		assertEquals(trip + 1, sent("201203").size());
		click("Status");
		click("Home");
		assertEquals("weather once a day", weather + 1, sent("201204").size());
		assertEquals("trip at most every 10 s", trip + 1, sent("201203").size());
		click("Status");
		assertTrue(texts().toString(), texts().contains("Sunny"));

		// right after a poll, so no poll brings the state: only the push does
		for (int i = 0, p = sent("201201").size(); i < 70 && sent("201201").size() == p; i++)
			AppRun.idle(100);
		final int q = sent("201201").size();
		otherClient("303096", body("tid", CAR1, "mode", "0"));
		assertTrue(await(() -> texts().contains("Unlocked")));
		otherClient("303096", body("tid", CAR1, "mode", "1"));
		assertTrue(await(() -> texts().contains("Locked")));
		assertEquals("1", UtilsField.curdev().get("lloc.lock"));
		assertEquals(q, sent("201201").size());

		// the page shown sets the poll's query: the vehicle page asks the position
		click("Home");
		click("Vehicle commands");
		int maps = sent("201202").size();
		AppRun.idle(6500);
		assertTrue(sent("201202").size() > maps);
		click("<");

		ctl.pause().stop();
		polls = sent("201201").size();
		AppRun.idle(13000);
		assertEquals("no poll in the background", polls, sent("201201").size());
		ctl.restart().start().resume();
		AppRun.idle(6500);
		assertTrue(sent("201201").size() > polls);
	}

	/**
	 * Commands from the vehicle page change the car's state, which the page shows: unlock asks
	 * first (cancel sends nothing), lock, start/stop, arm, gear, lock by mode and over HTTPS; a
	 * command the vehicle never answers ends with the timeout message.
	 */
	@Test
	public void commandsChangeTheVehicle() throws Exception {
		login("13800000001", "demo123");
		click("Home");
		click("Vehicle commands");
		final int n = sent("303096").size();
		click("Unlock");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Unlock the doors?", shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppRun.idle(1000);
		assertEquals(n, sent("303096").size());
		click("Unlock");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(await(() -> sent("303096").size() > n && "Unlocked".equals(field("Doors"))));
		assertEquals("0", sent("303096").get(n).get("mode"));
		click("Lock");
		assertTrue(await(() -> "Locked".equals(field("Doors"))));
		click("Start");
		assertTrue(await(() -> "On".equals(field("Engine"))));
		click("Stop");
		assertTrue(await(() -> "Off".equals(field("Engine"))));
		otherClient("303100", body("tid", CAR1, "mode", "0"));
		otherClient("303099", body("tid", CAR1, "mode", "D"));
		assertTrue(await(() -> "Off".equals(field("Alarm")) && "D".equals(field("Gear"))));
		click("Arm");
		click("Park gear");
		assertTrue(await(() -> "On".equals(field("Alarm")) && "P".equals(field("Gear"))));
		otherClient("303096", body("tid", CAR1, "mode", "0"));
		assertTrue(await(() -> "Unlocked".equals(field("Doors"))));
		click("Lock (auto)");
		assertTrue(await(() -> "Locked".equals(field("Doors"))));
		otherClient("303096", body("tid", CAR1, "mode", "0"));
		assertTrue(await(() -> "Unlocked".equals(field("Doors"))));
		click("Lock (HTTPS)");
		assertTrue(await(() -> "Locked".equals(field("Doors"))));
		assertEquals(null, alert());

		AppRun.server.backend.mute.add("303097");
		System.setProperty("app_timeout", "5000");
		final int trunk = sent("303097").size();
		try {
			click("Trunk");
			assertTrue(await(() -> alert() != null, 200));
			assertEquals("The server did not answer in time", alert());
		} finally {
			System.clearProperty("app_timeout");
			AppRun.server.backend.mute.remove("303097");
		}
		// the link is free again, and the unanswered request was not sent again
		final int st = sent("201201").size();
		click("Refresh");
		assertTrue(await(() -> sent("201201").size() > st, 300));
		assertEquals(trunk + 1, sent("303097").size());

		// the second car has server auth: its commands carry its key (201103) instead of the session
		UtilsField.updateSelDev(CAR2);
		click("BLE key");
		assertEquals("1", UtilsField.curdev().get("srvauth"));
		click("Lock");
		assertTrue(await(() -> "Locked".equals(field("Doors"))));
		String lock = "";
		for (String r : new ArrayList<String>(AppRun.server.backend.received))
			if (r.contains("\"code\":\"303096\""))
				lock = r;
		assertTrue(lock, lock.contains("\"ssk\":\"" + UtilsField.curdev().get("authkey") + "\""));
	}

	/**
	 * Expiry: "Expiry" (devexp) fills the current device's dates again; on resume the check asks
	 * the server at most once an hour and reports a device whose service has passed, on every
	 * resume, and not one still in service.
	 */
	@Test
	public void expiryCheckedOnResume() {
		login("13800000001", "demo123");
		click("Home");
		click("Vehicle commands");
		UtilsField.curdev().set("expire_date", "1");
		int n = sent("201205").size();
		click("Expiry");
		assertEquals(n + 1, sent("201205").size());
		assertEquals("2019643200", UtilsField.curdev().get("expire_date"));
		click("<");

		resume();
		assertFalse(texts().toString(), texts().contains("The service has expired"));
		n = sent("201205").size();
		click("Status");
		assertEquals("2033-12-31", field("Service until"));
		click("Show track");
		tapMarker(CAR2);
		click("<");
		assertEquals("2025-06-01", field("Service until"));
		resume();
		assertTrue(texts().toString(), texts().contains("The service has expired"));
		assertEquals("asked once an hour", n, sent("201205").size());
	}
}
