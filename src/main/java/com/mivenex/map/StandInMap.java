/*
 * Draws devices, the phone, tracks, fences, POIs and played-back trips onto a StandInMapView, and
 * reports taps back through the OnMapEvent listener. updateLocation is the hub: setMode, onCar and
 * updateFlow call it to redraw the "dev." markers, extend the current device's track and centre
 * the map once. Each drawn item has a string key ("dev.<tid>", "phone", "poi.<i>", "play",
 * "track", "flow", "history", "fence"), so later calls replace or remove it by key or key prefix.
 * Phone tracking starts on onResume or on a readPhone call and stops on onPause or onDestroy.
 */
package com.mivenex.map;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import standin.mapsdk.StandInMapView;

/**
 * IMap over the map renderer: device markers from the device data, the current device's track,
 * the phone from the phone's location service, the fence from gsSwap geo.circle.*, POI search
 * through the Geocoder and addresses from the server (action actions.map.addr: request fields
 * from gsTrans "map.addr" tid/lat/lng, reply body.addr) and trips played back from the server's
 * track points (actions.map.points).
 */
public class StandInMap extends IMap implements StandInMapView.OnTapListener {
	private final StandInMapView _view;
	/**
	 * Starts in mode 1, so a new map shows every device.
	 */
	private int _mode = 1;
	private OnMapEvent _listener;
	/**
	 * Null until setMarkImage is called, so earlier markers get no image.
	 */
	private Bitmap _mark;
	private boolean _track = false;
	/**
	 * True once the map has been positioned by the device, a fence or restored state;
	 * updateLocation centres the map only while this is false.
	 */
	private boolean _placed = false;
	private boolean _satellite = false, _traffic = false;
	private String _trktid = "";
	/**
	 * Flat lat,lng pairs for the device _trktid, so the size is always even; a change of current
	 * device empties it.
	 */
	private final ArrayList<Double> _trk = new ArrayList<>();
	/**
	 * Non-null exactly while location updates are registered; startPhone and stopPhone use it as
	 * the on/off flag.
	 */
	private LocationListener _loc;
	private static final long PLAY_STEP = 500;
	/**
	 * Drives playback steps on the main thread; clearing its callbacks stops a playback.
	 */
	private final Handler _play = new Handler(Looper.getMainLooper());

	public StandInMap(StandInMapView view) {
		_view = view;
		_view.setOnTapListener(this);
	}

	private static boolean hasPos(TreeNode dev) {
		// (0,0) counts as "no position", so a device reporting exactly 0,0 is never drawn.
		return dev.getDouble("lloc.lat") != 0 || dev.getDouble("lloc.lng") != 0;
	}

	private static String fmt(double v) {
		// Locale.US keeps '.' as the decimal separator whatever the phone's locale; six decimals
		// is about 0.1 m of latitude.
		return String.format(Locale.US, "%.6f", v);
	}

	@Override
	public void setMode(int mode) {
		_mode = mode;
		// A mode change ends a playback.
		_play.removeCallbacksAndMessages(null);
		_view.removeLine("history");
		_view.removeMarkers("play");
		// The fence belongs only to mode 5, and the phone marker and flow line only to mode 6.
		if (mode != 5) _view.removeCircle("fence");
		if (mode != 6) {
			_view.removeMarkers("phone");
			_view.removeLine("flow");
		}
		// Redraws the markers for the new mode: all devices in mode 1, only the current one
		// otherwise.
		updateLocation();
	}

	@Override
	public void setMapEventListener(OnMapEvent l) {
		_listener = l;
	}

	@Override
	public void onCar() {
		TreeNode dev = UtilsField.curdev();
		if (dev == null || !hasPos(dev)) return;
		updateLocation();
		_view.setCenter(dev.getDouble("lloc.lat"), dev.getDouble("lloc.lng"));
	}

	@Override
	public void onPhone(boolean center) {
		// readPhone also starts the listener; nothing is drawn while the phone's position is
		// unknown.
		if (!readPhone()) return;
		_view.setMarker("phone", _plat, _plng, null, Color.rgb(0, 160, 0), null);
		if (center) _view.setCenter(_plat, _plng);
	}

	@Override
	public synchronized void onTrack(boolean show) {
		// Shares the object lock with updateLocation, which also changes _trk.
		_track = show;
		drawTrack();
	}

	@Override
	public void getLocalAddress(final String tid, String lat, String lng) {
		TreeNode q = UtilsApp.gsTrans().node("map.addr");
		// Cleared first so fields from an earlier request do not linger.
		q.clear();
		q.set("tid", tid);
		q.set("lat", lat);
		q.set("lng", lng);
		CmdHelper.ctrlAction("actions.map.addr", new IAction.Delegate() {
			@Override
			public void beginExecute(int code, TreeNode node) {
			}

			@Override
			public void finishExecute(int code, TreeNode reply) {
				// tid comes from this call, so each reply is tied to the device it asked about,
				// even when requests overlap.
				if (code != 0 || _listener == null) return;
				TreeNode node = new TreeNode();
				node.set("tid", tid);
				node.set("addr", reply.get("body.addr"));
				_listener.OnGetAddress(node);
			}

			@Override
			public void exceptionExecute(int code, TreeNode node) {
			}

			@Override
			public void endExecute(int code, TreeNode node) {
			}
		}, _vid, "map.addr");
	}

	@Override
	public void setSatellite(boolean on) {
		_satellite = on;
		// Both flags go in each call, so switching one layer keeps the other.
		_view.setLayers(_satellite, _traffic);
	}

	@Override
	public void setTraffic(boolean on) {
		_traffic = on;
		_view.setLayers(_satellite, _traffic);
	}


	/** Looks the keyword up around the current device (or the map centre) and marks what is found. */
	@Override
	public void searchInCity(String city, String key, final int page, Object ref) {
		if (key.isEmpty() || !Geocoder.isPresent()) return;
		final String name = city.isEmpty() ? key : key + " " + city;
		final Geocoder geo = new Geocoder(_view.getContext());
		// The Geocoder lookup blocks, so it runs on its own thread.
		new Thread() {
			@Override
			public void run() {
				List<Address> found;
				try {
					// Asks for (page+1)*10 results and marks those from index page*10 on; for page
					// 2 it asks for 30 and marks poi.20 to poi.29.
					found = geo.getFromLocationName(name, (page + 1) * 10);
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
				// Old POI markers go only after a lookup succeeds; on IOException they stay.
				claerNearInfo();
				for (int i = page * 10; found != null && i < found.size(); i++) {
					Address a = found.get(i);
					if (a.hasLatitude() && a.hasLongitude())
						_view.setMarker("poi." + i, a.getLatitude(), a.getLongitude(), null, Color.rgb(220, 0, 0), a.getFeatureName());
				}
			}
		}.start();
	}

	@Override
	public void claerNearInfo() {
		_view.removeMarkers("poi.");
	}

	/** Redraws the device markers (every device in mode 1, the current one otherwise). */
	@Override
	public synchronized void updateLocation() {
		// Removing every "dev." marker first drops devices that left the list or lost their
		// position.
		_view.removeMarkers("dev.");
		TreeNode devs = UtilsField.devices();
		if (_mode == 1 && devs != null) {
			for (String k : devs.enumerator(-1)) addCar(devs.node(k));
		}
		TreeNode cur = UtilsField.curdev();
		if (cur != null) {
			addCar(cur);
			// The track is the path the current device reports while this map is alive.
			if (!cur.get("tid").equals(_trktid)) {
				_trktid = cur.get("tid");
				_trk.clear();
			}
			double lat = cur.getDouble("lloc.lat"), lng = cur.getDouble("lloc.lng");
			int n = _trk.size();
			// A point is added only when it differs from the last one, so refreshes at the same
			// spot do not grow the track; n == 0 guards the reads of the last pair.
			if (hasPos(cur) && (n == 0 || _trk.get(n - 2) != lat || _trk.get(n - 1) != lng)) {
				_trk.add(lat);
				_trk.add(lng);
			}
			// A map nobody has centred yet shows the current device.
			if (!_placed && hasPos(cur)) {
				_placed = true;
				_view.setCenter(lat, lng);
			}
		}
		// Runs after each update so a shown track grows as points arrive.
		drawTrack();
	}

	private void addCar(TreeNode dev) {
		if (!hasPos(dev)) return;
		_view.setMarker("dev." + dev.get("tid"), dev.getDouble("lloc.lat"), dev.getDouble("lloc.lng"), _mark, Color.RED, UtilsField.getTName(dev));
	}

	private void drawTrack() {
		// Fewer than 4 entries means fewer than two points, too few for a line.
		if (!_track || _trk.size() < 4) {
			_view.removeLine("track");
			return;
		}
		double[] p = new double[_trk.size()];
		for (int i = 0; i < p.length; i++) p[i] = _trk.get(i);
		_view.setLine("track", p);
	}

	/** Follow view: the current device, the phone, the line between them, both in sight. */
	@Override
	public void updateFlow() {
		// Refreshes the device marker and track before the phone is added.
		updateLocation();
		TreeNode cur = UtilsField.curdev();
		if (cur == null || !hasPos(cur) || !readPhone()) return;
		double lat = cur.getDouble("lloc.lat"), lng = cur.getDouble("lloc.lng");
		_view.setMarker("phone", _plat, _plng, null, Color.rgb(0, 160, 0), null);
		_view.setLine("flow", new double[]{lat, lng, _plat, _plng});
		// The area is the box around both points; a device at 30.0,120.0 and a phone at 30.2,119.9
		// give 30.0,119.9 to 30.2,120.0.
		_view.showArea(Math.min(lat, _plat), Math.min(lng, _plng), Math.max(lat, _plat), Math.max(lng, _plng));
	}

	/**
	 * Draws the fence from gsSwap geo.circle.lat/lng/radius (metres). A fence without a centre (new
	 * fence, "0","0") takes the current device's position, or the map centre, and writes it back so
	 * the fence is saved where it is drawn. 0 also brings the whole fence into sight.
	 */
	@Override
	public void onGeoFence(int flag) {
		TreeNode s = UtilsApp.gsSwap();
		double lat = s.getDouble("geo.circle.lat"), lng = s.getDouble("geo.circle.lng");
		if (lat == 0 && lng == 0) {
			TreeNode dev = UtilsField.curdev();
			if (dev != null && hasPos(dev)) {
				lat = dev.getDouble("lloc.lat");
				lng = dev.getDouble("lloc.lng");
			} else {
				lat = _view.getCenterLat();
				lng = _view.getCenterLng();
			}
			s.set("geo.circle.lat", fmt(lat));
			s.set("geo.circle.lng", fmt(lng));
		}
		double r = s.getDouble("geo.circle.radius");
		_view.setCircle("fence", lat, lng, r);
		if (flag == 0) {
			// Turns metres into degrees: 110574 m per degree of latitude, 111320·cos(lat) m per
			// degree of longitude; r = 1000 at lat 60 gives dlat ≈ 0.00904 and dlng ≈ 0.01797.
			double dlat = r / 110574, dlng = r / (111320 * Math.cos(Math.toRadians(lat)));
			_view.showArea(lat - dlat, lng - dlng, lat + dlat, lng + dlng);
			// Stops a later updateLocation from moving the view back to the device.
			_placed = true;
		}
		s.set("geo.circle.reset", "0");
	}

	/**
	 * Asks the server for the current device's track points between the trip's bgsdt and edsdt
	 * (actions.map.points, trans map.play bgdt/eddt), draws them as the line "history" and moves
	 * the marker "play" along them, one point every PLAY_STEP ms, the map following it.
	 */
	@Override
	public void playHistory(TreeNode trip) {
		// Stops any playback still running before the new request.
		_play.removeCallbacksAndMessages(null);
		TreeNode q = UtilsApp.gsTrans().node("map.play");
		q.clear();
		q.set("bgdt", trip.get("bgsdt"));
		q.set("eddt", trip.get("edsdt"));
		CmdHelper.ctrlAction("actions.map.points", new IAction.Delegate() {
			@Override
			public void beginExecute(int code, TreeNode node) {
			}

			@Override
			public void finishExecute(int code, TreeNode reply) {
				TreeNode rows = reply.node("body.rows");
				// A failed request or an empty row set leaves the map unchanged.
				if (code != 0 || rows.size() == 0) return;
				final List<TreeNode> pts = new ArrayList<>();
				for (String k : rows.enumerator(-1)) pts.add(rows.node(k));
				double[] line = new double[pts.size() * 2];
				for (int i = 0; i < pts.size(); i++) {
					line[2 * i] = pts.get(i).getDouble("lat");
					line[2 * i + 1] = pts.get(i).getDouble("lng");
				}
				_view.setLine("history", line);
				step(pts, 0);
			}

			@Override
			public void exceptionExecute(int code, TreeNode node) {
			}

			@Override
			public void endExecute(int code, TreeNode node) {
			}
		}, _vid, "map.play");
	}

	private void step(final List<TreeNode> pts, final int i) {
		// Each step moves the marker and centre, then schedules the next; with 3 points they show
		// at 0, 500 and 1000 ms, and the last one stays.
		TreeNode p = pts.get(i);
		_view.setMarker("play", p.getDouble("lat"), p.getDouble("lng"), _mark, Color.BLUE, p.get("spd") + " km/h");
		_view.setCenter(p.getDouble("lat"), p.getDouble("lng"));
		if (i + 1 < pts.size()) {
			_play.postDelayed(new Runnable() {
				@Override
				public void run() {
					step(pts, i + 1);
				}
			}, PLAY_STEP);
		}
	}

	@Override
	public void setMarkImage(String assetPath) {
		// Only markers drawn later use the new image; existing device markers change at the next
		// updateLocation.
		_mark = AssetsUtil.getImageFromAssetsFile(_view.getContext(), assetPath);
	}

	/** The renderer has no rotate gesture, so there is nothing to switch. */
	@Override
	public void setRotate(boolean enable) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Restores only when a centre was saved; setting _placed keeps the restored view from
		// being replaced by the auto-centre.
		if (savedInstanceState == null || !savedInstanceState.containsKey("map.center.lat")) return;
		_view.setCenter(savedInstanceState.getDouble("map.center.lat"), savedInstanceState.getDouble("map.center.lng"));
		_view.setZoom(savedInstanceState.getDouble("map.zoom"));
		_placed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putDouble("map.center.lat", _view.getCenterLat());
		outState.putDouble("map.center.lng", _view.getCenterLng());
		outState.putDouble("map.zoom", _view.getZoom());
	}

	@Override
	public void onResume() {
		// Phone location is followed only while the hosting page is in front.
		startPhone();
	}

	@Override
	public void onPause() {
		stopPhone();
	}

	@Override
	public void onDestroy() {
		// Drops pending playback steps so none run after the map is gone.
		_play.removeCallbacksAndMessages(null);
		stopPhone();
	}

	@Override
	public void onMarkerTap(String key) {
		if (_listener == null) return;
		TreeNode node = new TreeNode();
		// Device markers give their tid (the key after "dev."); other markers give an empty tid,
		// and their key is in "key".
		node.set("tid", key.startsWith("dev.") ? key.substring(4) : "");
		node.set("key", key);
		_listener.OnMarkClick(node);
	}

	@Override
	public void onMapTap(double lat, double lng) {
		if (_listener == null) return;
		TreeNode node = new TreeNode();
		node.set("lat", fmt(lat));
		node.set("lng", fmt(lng));
		_listener.OnMapClick(node);
	}

	private boolean granted(Context ctx) {
		return ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/** Takes the newest position the location service has; false while the phone's position is unknown. */
	private boolean readPhone() {
		Context ctx = _view.getContext();
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		// Without a location service or permission, the last stored phone position stays.
		if (lm != null && granted(ctx)) {
			startPhone();
			Location best = null;
			for (String p : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(p);
				// Picks the newest fix by time among the enabled providers.
				if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
			}
			if (best != null) setPhone(best.getLatitude(), best.getLongitude());
		}
		// _plat/_plng are static, so a position stored earlier by any map also counts.
		return _plat != 0 || _plng != 0;
	}

	private synchronized void startPhone() {
		Context ctx = _view.getContext();
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		// The _loc check keeps updates from being registered twice.
		if (_loc != null || lm == null || !granted(ctx)) return;
		_loc = new LocationListener() {
			@Override
			public void onLocationChanged(Location l) {
				setPhone(l.getLatitude(), l.getLongitude());
				// In follow mode each new fix redraws the device, phone and line.
				if (_mode == 6) updateFlow();
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			// Registers each enabled provider for fixes at least 5 s or 10 m apart, with callbacks
			// on the main thread.
			if (lm.isProviderEnabled(p)) lm.requestLocationUpdates(p, 5000, 10, _loc, Looper.getMainLooper());
		}
	}

	private synchronized void stopPhone() {
		if (_loc == null) return;
		((LocationManager) _view.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(_loc);
		_loc = null;
	}
}
