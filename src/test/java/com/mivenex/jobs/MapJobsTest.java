/*
 * Robolectric tests that log in through AppRun, drive the map, track, places and geofence pages by
 * clicks, touches and dialogs, and then check three things: StandInMapView markers, lines and
 * circles; request bodies AppRun recorded; and values in the app's stores. All tests share one
 * server started for the class, and each test logs in again. move writes a car's position straight
 * into the backend's device data, so callers put CAR1 back at HOME in a finally block to keep
 * later tests' expectations true. phone must run before logging in so the app finds a GPS fix, and
 * the idle waits after each action let posted work and server replies land before the asserts.
 */
package com.mivenex.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.AppRun;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.core.R;
import com.mivenex.server.Backend;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.mapsdk.StandInMapView;

/** Maps, tracks and geofences, driven from the app's start as a user does (issue 15). */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
	/**
	 * Device tids, used as keys in the backend's "devices" map and in map marker ids built as
	 * "dev." plus the tid.
	 */
	static final String CAR1 = "860000000000001", CAR2 = "860000000000002";
	/**
	 * CAR1's position as latitude then longitude, the same order getMarker returns; tests compare
	 * against it and restore it after moving the car.
	 */
	static final double[] HOME = {31.2304, 121.4737};

	/**
	 * Runs once for the whole class, so server data changed by one test is still there for the
	 * next.
	 */
	@BeforeClass
	public static void server() throws Exception {
		AppRun.startServer();
	}

	/**
	 * Clicks the idx-th child of the tab bar, then idles 1.5 s so the page switch and its requests
	 * finish before the caller looks at views.
	 */
	static void tab(MainActivity act, int idx) {
		((ViewGroup) act.findViewById(R.id.tabbar)).getChildAt(idx).performClick();
		AppRun.idle(1500);
	}

	static StandInMapView map(View root) {
		// With several maps under root this picks the last one in AppRun.views order; with none,
		// get(-1) throws.
		List<StandInMapView> l = AppRun.views(root, StandInMapView.class);
		return l.get(l.size() - 1);
	}

	static void tap(View v, float x, float y) {
		// A down and an up at the same point make a click in the view's own coordinates.
		Ui.touch(v, MotionEvent.ACTION_DOWN, x, y);
		Ui.touch(v, MotionEvent.ACTION_UP, x, y);
		AppRun.idle(1500);
	}

	/** Taps the map where it shows lat,lng: the map is first moved there, as a user pans it. */
	static void tapAt(StandInMapView map, double lat, double lng) {
		map.setCenter(lat, lng);
		// The centre pixel of a 1080 by 1920 map is (540, 960), which is the point just set as its
		// centre.
		tap(map, map.getWidth() / 2f, map.getHeight() / 2f);
	}

	/** The vehicle's reported position on the server stand-in. */
	@SuppressWarnings("unchecked")
	static void move(String tid, double lat, double lng) throws Exception {
		// The private field "data" is read by reflection and walked as data, then "devices", then
		// the tid, then "lloc"; an unknown tid gives a null dev and a NullPointerException.
		Field f = Backend.class.getDeclaredField("data");
		f.setAccessible(true);
		Map<String, Object> dev = (Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) f.get(AppRun.server.backend)).get("devices")).get(tid);
		Map<String, Object> lloc = (Map<String, Object>) dev.get("lloc");
		// Values are stored as strings, so 31.245 becomes "31.245".
		lloc.put("lat", "" + lat);
		lloc.put("lng", "" + lng);
	}

	static ShadowLocationManager phone(double lat, double lng) {
		// Grants the permission, enables the GPS provider and sets its last known fix, stamped
		// with the current wall time, and returns the shadow so callers can count listeners or
		// push new fixes.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		ShadowLocationManager slm = shadowOf(lm);
		slm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		slm.setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		return slm;
	}

	static void list(ListView lv, int row) {
		// populateItems makes the list build its rows, which performItemClick needs; the 3 s idle
		// covers the request and page change the click sets off.
		shadowOf(lv).populateItems();
		shadowOf(lv).performItemClick(row);
		AppRun.idle(3000);
	}

	/** The centre pixel of the background the button labelled t shows. */
	static int background(View root, String t) {
		// getCurrent takes the drawable for the button's present state; the cast fails if that is
		// not a bitmap.
		Bitmap b = ((BitmapDrawable) Ui.find(root, t).getBackground().getCurrent()).getBitmap();
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	/**
	 * Map tab, left and come back to at once: each button its own image, the car and its address,
	 * the phone, status updates that move the car, the history page.
	 */
	@Test
	public void followVehicle() throws Exception {
		// Set before logging in so the app already has the phone's fix when the map first shows.
		phone(31.2400, 121.4900);
		MainActivity act = AppRun.logIn();
		// Going to the map tab, away and back checks that the page rebuilds correctly on return.
		tab(act, 2);
		tab(act, 0);
		tab(act, 2);
		View page = act.findViewById(R.id.lmap);
		Set<Integer> shown = new HashSet<Integer>();
		// HashSet.add returns false for a value already present, so the six buttons must show six
		// different centre colours.
		for (String b : new String[] { "Car", "Me", "Track", "Sat", "Traffic", "Navi" })
			assertTrue(b, shown.add(background(page, b)));
		StandInMapView map = map(page);
		assertArrayEquals(HOME, map.getMarker("dev." + CAR1), 1e-6);
		Ui.tap(page, "Track");
		// The position goes out with six decimals: 31.2304 is sent as "31.230400".
		assertTrue(AppRun.last("201208").contains("\"lat\":\"31.230400\""));
		AppRun.idle(1500);
		assertTrue(AppRun.texts(page).toString(), AppRun.texts(page).contains("People's Square, Huangpu District, Shanghai"));
		Ui.tap(page, "Me");
		// The phone marker sits at the fix phone() set.
		assertArrayEquals(new double[]{31.24, 121.49}, map.getMarker("phone"), 1e-6);
		// The runtime store keeps the phone's latitude as a six-decimal string.
		assertEquals("31.240000", UtilsApp.gsRuntime().get("location.phlat"));
		try {
			move(CAR1, 31.245, 121.5);
			// Twelve seconds of looper time gives the app's status updates the chance to fetch the
			// new position.
			AppRun.idle(12000);
			assertArrayEquals(new double[]{31.245, 121.5}, map.getMarker("dev." + CAR1), 1e-6);
			// The "flow" line runs from the car to the phone: the car's lat,lng first, then the
			// phone's.
			assertArrayEquals(new double[]{31.245, 121.5, 31.24, 121.49}, map.getLine("flow"), 1e-6);
		} finally {
			// Restored even when an assert fails, so later tests find CAR1 at HOME.
			move(CAR1, HOME[0], HOME[1]);
		}
		Ui.tap(page, "History");
		// History opens a HistoryListController on top.
		assertEquals("HistoryListController", Ui.top().getClass().getSimpleName());
		assertTrue(AppRun.texts(Ui.top()).contains("Distance 12.5 km"));
	}

	/** Track page: every car, the path the car drove, a trip from the history played back, marker taps (none selected too). */
	@Test
	public void trackAndPlayback() throws Exception {
		MainActivity act = AppRun.logIn();
		tab(act, 1);
		Ui.tap(act.findViewById(R.id.main), "Show track");
		ConfigController page = Ui.top();
		assertEquals("TrackControler", page.getClass().getSimpleName());
		StandInMapView map = map(page);
		// CAR2's marker is at the position the server holds for it.
		assertArrayEquals(new double[]{31.198, 121.436}, map.getMarker("dev." + CAR2), 1e-6);
		// No history line exists until a trip is played back.
		assertNull(map.getLine("history"));
		try {
			move(CAR1, 31.245, 121.5);
			AppRun.idle(12000);
		} finally {
			// The server is back at HOME before Track is tapped, yet the track below still holds
			// the moved point, so the app kept that position from the idle period.
			move(CAR1, HOME[0], HOME[1]);
		}
		Ui.tap(page, "Track");
		// Points run lat,lng in the order driven: HOME, then the moved position.
		assertArrayEquals(new double[]{31.2304, 121.4737, 31.245, 121.5}, map.getLine("track"), 1e-6);

		Ui.tap(page, "History");
		// The first trip in the history list opens a playback page.
		list(AppRun.views(Ui.top(), ListView.class).get(0), 0);
		ConfigController play = Ui.top();
		assertEquals("TrackControler", play.getClass().getSimpleName());
		// Playback gets its own TrackControler instead of reusing the track page.
		assertTrue(play != page);
		String req = AppRun.last("201302");
		// The request's bgdt equals the map.history.bgsdt value in the swap store.
		assertTrue(req, req.contains("\"bgdt\":\"" + UtilsApp.gsSwap().get("map.history.bgsdt") + "\""));
		map = map(play);
		// Four points; the last is CAR2's position, where the "play" marker below also sits.
		assertArrayEquals(new double[]{31.2304, 121.4737, 31.2221, 121.462, 31.2105, 121.4498, 31.198, 121.436}, map.getLine("history"), 1e-6);
		assertArrayEquals(new double[]{31.198, 121.436}, map.getMarker("play"), 1e-6);

		// A tap on CAR2's marker selects that car: tid, track_info "1", a request carrying its tid
		// and its name on the page.
		tapAt(map, 31.198, 121.436);
		assertEquals(CAR2, UtilsField.tid());
		assertEquals("1", UtilsField.curdev().get("track_info"));
		assertTrue(AppRun.last("201208").contains("\"tid\":\"" + CAR2 + "\""));
		assertTrue(AppRun.texts(play).contains("Second car"));
		// A tap away from any marker sets track_info to "0".
		tapAt(map, 30.0, 120.0);
		assertEquals("0", UtilsField.curdev().get("track_info"));
		// With the selection cleared to an empty tid, a tap on the marker still selects it.
		UtilsField.updateSelDev("");
		tapAt(map, 31.198, 121.436);
		assertEquals("1", UtilsField.curdev().get("track_info"));
	}

	/** Home's small map shows the car, again after the page comes back, and a tap opens the track page. */
	@Test
	public void summaryMap() {
		MainActivity act = AppRun.logIn();
		// Done twice so the marker is checked again after the home page comes back.
		for (int i = 0; i < 2; i++) {
			tab(act, 1);
			tab(act, 0);
			StandInMapView mini = map(act.findViewById(R.id.main));
			assertArrayEquals(HOME, mini.getMarker("dev." + CAR1), 1e-6);
		}
		StandInMapView mini = map(act.findViewById(R.id.main));
		// A tap near the mini map's top-left corner opens the track page.
		tap(mini, 5, 5);
		assertEquals("TrackControler", Ui.top().getClass().getSimpleName());
		// The title bar's left button goes back to home.
		Ui.top()._titleView._left.performClick();
		AppRun.idle(1500);
		assertArrayEquals(HOME, map(act.findViewById(R.id.main)).getMarker("dev." + CAR1), 1e-6);
	}

	/** Places page: track, trip list, playback, places; back steps out of each mode. */
	@Test
	public void poiModes() {
		MainActivity act = AppRun.logIn();
		// Ui.open finds the page by its title.
		ConfigController page = Ui.open("Places");
		assertEquals("TabMapPOIControler", page.getClass().getSimpleName());
		StandInMapView map = map(page);
		assertArrayEquals(HOME, map.getMarker("dev." + CAR1), 1e-6);
		assertArrayEquals(new double[]{31.198, 121.436}, map.getMarker("dev." + CAR2), 1e-6);
		Ui.tap(page, "History");
		ListView lv = AppRun.views(page, ListView.class).get(0);
		// The server's history holds three trips.
		assertEquals(3, lv.getAdapter().getCount());
		// Playing the third trip hides the list and puts the "play" marker at that trip's point.
		list(lv, 2);
		assertTrue(AppRun.views(page, ListView.class).isEmpty());
		assertArrayEquals(new double[]{31.245, 121.5}, map.getMarker("play"), 1e-6);
		// The first back returns to the trip list; the second leaves it and clears the history
		// line.
		page._titleView._left.performClick();
		assertEquals(1, AppRun.views(page, ListView.class).size());
		page._titleView._left.performClick();
		AppRun.idle(500);
		assertTrue(AppRun.views(page, ListView.class).isEmpty());
		assertNull(map.getLine("history"));
		Ui.tap(page, "Places");
		// Back from places mode stays on the page, and one more back leaves it.
		page._titleView._left.performClick();
		AppRun.idle(500);
		assertEquals(page, Ui.top());
		page._titleView._left.performClick();
		AppRun.idle(1500);
		assertTrue(Ui.top() != page);
	}

	static void radius(View page, String meter, String km) {
		// Taps the button labelled with the current radius, types km into the dialog and confirms;
		// the fence circle is in metres, so "3" becomes 3000.
		Ui.tap(page, meter);
		Dialog d = Ui.dialog();
		((EditText) d.findViewById(R.id.editText)).setText(km);
		d.findViewById(R.id.ok).performClick();
		AppRun.idle(500);
	}

	/** Geofences: the server's list, a new fence at the car with the typed radius, edited, deleted. */
	@Test
	public void geofences() {
		MainActivity act = AppRun.logIn();
		ConfigController page = Ui.open("Geofences");
		ListView lv = AppRun.views(page, ListView.class).get(0);
		// One fence comes from the server.
		assertEquals(1, lv.getAdapter().getCount());
		assertTrue(AppRun.texts(lv).contains("Name:Home"));

		// The right title button starts a new fence: a 5000 m circle at CAR1's HOME position.
		page._titleView._right.performClick();
		AppRun.idle(500);
		StandInMapView map = map(page);
		assertArrayEquals(new double[]{31.2304, 121.4737, 5000}, map.getCircle("fence"), 1e-6);
		// "x" is not a number, so the radius stays 5000.
		radius(page, "5.0 km", "x");
		assertEquals("5000", UtilsApp.gsSwap().get("geo.circle.radius"));
		// "3" makes a 3000 m circle and relabels the button "3.0 km".
		radius(page, "5.0 km", "3");
		assertArrayEquals(new double[]{31.2304, 121.4737, 3000}, map.getCircle("fence"), 1e-6);
		// keys typed in the radius dialog reach its field; back closes it and changes nothing
		Ui.tap(page, "3.0 km");
		Dialog d = Ui.dialog();
		EditText km = d.findViewById(R.id.editText);
		km.requestFocus();
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
		assertTrue(d.isShowing());
		assertEquals("2", km.getText().toString());
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(d.isShowing());
		assertEquals("3000", UtilsApp.gsSwap().get("geo.circle.radius"));
		// Names the new fence before saving.
		AppRun.views(page, EditText.class).get(0).setText("Office");
		Ui.tap(page, "Save");
		// gis_path is lat,lng with six decimals, then the radius in metres.
		assertTrue(AppRun.last("101321").contains("\"gis_path\":\"31.230400,121.473700,3000\""));
		assertEquals(2, lv.getAdapter().getCount());
		assertTrue(AppRun.texts(lv).contains("Radius:3.0 km"));

		// The second row is the new fence; selecting it loads its circle for editing.
		list(lv, 1);
		assertArrayEquals(new double[]{31.2304, 121.4737, 3000}, map.getCircle("fence"), 1e-6);
		// The edit sends an update request that carries the fence's name.
		radius(page, "3.0 km", "1");
		Ui.tap(page, "Save");
		assertTrue(AppRun.last("101323").contains("\"gis_name\":\"Office\""));
		assertTrue(AppRun.texts(lv).toString(), AppRun.texts(lv).contains("Radius:1.0 km"));

		list(lv, 1);
		Ui.tap(page, "Delete");
		// The delete request carries the gis_id kept in the swap store, and the list goes back to
		// one row.
		assertTrue(AppRun.last("101324").contains(UtilsApp.gsSwap().get("geo.gis_id")));
		assertEquals(1, lv.getAdapter().getCount());
	}

	/** Navigation and map apps get the car's position; the address comes from the server; a new map type reloads the main view. */
	@Test
	public void naviAddressMapType() {
		MainActivity act = AppRun.logIn();
		ConfigController page = Ui.open("Vehicle commands");
		Ui.tap(page, "Navigate");
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		// The geo URI carries the car's six-decimal position both as the location and as the
		// query.
		assertEquals("geo:31.230400,121.473700?q=31.230400,121.473700", i.getDataString());
		Ui.tap(page, "Open map");
		// Open map adds the car's name in brackets to the query, with its space URL-encoded as
		// %20.
		assertEquals("geo:31.230400,121.473700?q=31.230400,121.473700(Demo%20car)", shadowOf(act).getNextStartedActivity().getDataString());
		Ui.tap(page, "Address");
		// The address from the server is stored on the current device under lloc.addr.
		assertEquals("People's Square, Huangpu District, Shanghai", UtilsField.curdev().get("lloc.addr"));
		page._titleView._left.performClick();
		AppRun.idle(1500);

		// The old map view is kept so the reload can be shown to replace it.
		View lmap = act.findViewById(R.id.lmap);
		page = Ui.open("Settings");
		Ui.tap(page, "Map");
		// Picker index 1 selects a map type, which reads back as "google".
		AppRun.views(Ui.dialog().getWindow().getDecorView(), android.widget.NumberPicker.class).get(0).setValue(1);
		Ui.ok();
		page._titleView._left.performClick();
		AppRun.idle(3000);
		assertEquals("google", act._maptype);
		// A new map view instance shows that the main view was rebuilt.
		assertTrue(lmap != act.findViewById(R.id.lmap));
	}

	/** The map tab gets the activity's lifecycle: the phone is followed only while resumed, the view is saved. */
	@Test
	public void mapLifecycle() {
		ShadowLocationManager slm = phone(31.24, 121.49);
		AppRun.logIn();
		ActivityController<MainActivity> ctl = AppRun.ctl;
		tab(ctl.get(), 2);
		// While the map tab is resumed, the app holds exactly one location listener; pausing
		// removes it and resuming adds it back.
		assertEquals(1, slm.getLocationUpdateListeners().size());
		ctl.pause();
		assertTrue(slm.getLocationUpdateListeners().isEmpty());
		ctl.resume();
		assertEquals(1, slm.getLocationUpdateListeners().size());
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(31.25);
		l.setLongitude(121.45);
		// A pushed fix moves the phone marker.
		slm.simulateLocation(l);
		AppRun.idle(500);
		assertArrayEquals(new double[]{31.25, 121.45}, map(ctl.get().findViewById(R.id.lmap)).getMarker("phone"), 1e-6);
		Bundle out = new Bundle();
		ctl.saveInstanceState(out);
		// The saved map centre is within 0.2 of HOME's latitude.
		assertEquals(31.2304, out.getDouble("map.center.lat"), 0.2);
		ctl.pause().stop().destroy();
		// Destroying the activity leaves no location listener behind.
		assertTrue(slm.getLocationUpdateListeners().isEmpty());
	}
}
