// Stand-in for the map SDK's renderer (the map view behind IMap, named `map` in the map layouts). It
// keeps markers, circles and lines in latitude/longitude and draws them plainly on a flat background
// with a simple projection (no tiles, no network); a tap reports the marker under it or the map point.
package standin.mapsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInMapView extends View {

	/** Hears taps: on a marker (its key) or on the map (the point tapped). */
	public interface OnTapListener {
		void onMarkerTap(String key);
		void onMapTap(double lat, double lng);
	}

	private static class Marker {
		double lat, lng;
		Bitmap icon;
		int color;
		String title;
	}

	private static class Circle {
		double lat, lng, radius;
	}

	private final Map<String, Marker> _markers = new LinkedHashMap<>();
	private final Map<String, Circle> _circles = new LinkedHashMap<>();
	private final Map<String, double[]> _lines = new LinkedHashMap<>();
	private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private double _clat = 0, _clng = 0;
	private double _zoom = 15;
	private boolean _satellite = false, _traffic = false;
	private OnTapListener _tap;

	public StandInMapView(Context context) {
		super(context);
	}

	public StandInMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public synchronized void setMarker(String key, double lat, double lng, Bitmap icon, int color, String title) {
		Marker m = new Marker();
		m.lat = lat;
		m.lng = lng;
		m.icon = icon;
		m.color = color;
		m.title = title;
		_markers.put(key, m);
		postInvalidate();
	}

	/** Removes every marker whose key starts with prefix. */
	public synchronized void removeMarkers(String prefix) {
		Iterator<String> it = _markers.keySet().iterator();
		while (it.hasNext()) {
			if (it.next().startsWith(prefix)) it.remove();
		}
		postInvalidate();
	}

	public synchronized void setCircle(String key, double lat, double lng, double radiusMetres) {
		Circle c = new Circle();
		c.lat = lat;
		c.lng = lng;
		c.radius = radiusMetres;
		_circles.put(key, c);
		postInvalidate();
	}

	public synchronized void removeCircle(String key) {
		_circles.remove(key);
		postInvalidate();
	}

	/** A line through the points lat0,lng0,lat1,lng1,... */
	public synchronized void setLine(String key, double[] latlng) {
		_lines.put(key, latlng);
		postInvalidate();
	}

	public synchronized void removeLine(String key) {
		_lines.remove(key);
		postInvalidate();
	}

	public synchronized void setCenter(double lat, double lng) {
		_clat = lat;
		_clng = lng;
		postInvalidate();
	}

	public synchronized double getCenterLat() {
		return _clat;
	}

	public synchronized double getCenterLng() {
		return _clng;
	}

	public synchronized double getZoom() {
		return _zoom;
	}

	public synchronized void setZoom(double zoom) {
		_zoom = Math.max(2, Math.min(20, zoom));
		postInvalidate();
	}

	/** Centres on the box and picks the zoom that shows all of it. */
	public synchronized void showArea(double lat1, double lng1, double lat2, double lng2) {
		_clat = (lat1 + lat2) / 2;
		_clng = (lng1 + lng2) / 2;
		double w = getWidth() > 0 ? getWidth() : 480, h = getHeight() > 0 ? getHeight() : 800;
		double mx = Math.abs(lng2 - lng1) * 111320 * Math.cos(Math.toRadians(_clat));
		double my = Math.abs(lat2 - lat1) * 110574;
		double mpp = Math.max(Math.max(mx / (w * 0.8), my / (h * 0.8)), 0.1);
		setZoom(Math.floor(Math.log(156543.034 * Math.cos(Math.toRadians(_clat)) / mpp) / Math.log(2)));
	}

	public synchronized void setLayers(boolean satellite, boolean traffic) {
		_satellite = satellite;
		_traffic = traffic;
		postInvalidate();
	}

	/** What the map shows, for readers: a marker's lat,lng, or null. */
	public synchronized double[] getMarker(String key) {
		Marker m = _markers.get(key);
		return m == null ? null : new double[]{m.lat, m.lng};
	}

	/** The marker keys that start with prefix, in the order they were first set. */
	public synchronized ArrayList<String> getMarkers(String prefix) {
		ArrayList<String> keys = new ArrayList<>();
		for (String k : _markers.keySet()) {
			if (k.startsWith(prefix)) keys.add(k);
		}
		return keys;
	}

	/** A circle's lat,lng,radius, or null. */
	public synchronized double[] getCircle(String key) {
		Circle c = _circles.get(key);
		return c == null ? null : new double[]{c.lat, c.lng, c.radius};
	}

	/** A line's points lat0,lng0,lat1,lng1,..., or null. */
	public synchronized double[] getLine(String key) {
		return _lines.get(key);
	}

	public synchronized boolean isSatellite() {
		return _satellite;
	}

	public void setOnTapListener(OnTapListener l) {
		_tap = l;
	}

	private double mpp() {
		return 156543.034 * Math.cos(Math.toRadians(_clat)) / Math.pow(2, _zoom);
	}

	private float x(double lng) {
		return (float) (getWidth() / 2.0 + (lng - _clng) * 111320 * Math.cos(Math.toRadians(_clat)) / mpp());
	}

	private float y(double lat) {
		return (float) (getHeight() / 2.0 - (lat - _clat) * 110574 / mpp());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.drawColor(_satellite ? Color.rgb(70, 90, 70) : Color.rgb(236, 232, 224));
		float d = getResources().getDisplayMetrics().density;
		_paint.setStyle(Paint.Style.STROKE);
		_paint.setStrokeWidth(3 * d);
		for (double[] p : _lines.values()) {
			Path path = new Path();
			for (int i = 0; i + 1 < p.length; i += 2) {
				if (i == 0) path.moveTo(x(p[1]), y(p[0]));
				else path.lineTo(x(p[i + 1]), y(p[i]));
			}
			_paint.setColor(_traffic ? Color.rgb(230, 120, 0) : Color.BLUE);
			canvas.drawPath(path, _paint);
		}
		for (Circle c : _circles.values()) {
			float r = (float) (c.radius / mpp());
			_paint.setStyle(Paint.Style.FILL);
			_paint.setColor(Color.argb(50, 0, 120, 255));
			canvas.drawCircle(x(c.lng), y(c.lat), r, _paint);
			_paint.setStyle(Paint.Style.STROKE);
			_paint.setColor(Color.rgb(0, 120, 255));
			canvas.drawCircle(x(c.lng), y(c.lat), r, _paint);
		}
		_paint.setStyle(Paint.Style.FILL);
		_paint.setTextSize(12 * d);
		for (Marker m : _markers.values()) {
			float mx = x(m.lng), my = y(m.lat);
			if (m.icon != null) {
				canvas.drawBitmap(m.icon, mx - m.icon.getWidth() / 2f, my - m.icon.getHeight(), null);
			} else {
				_paint.setColor(m.color);
				canvas.drawCircle(mx, my, 8 * d, _paint);
			}
			if (m.title != null && !m.title.isEmpty()) {
				_paint.setColor(_satellite ? Color.WHITE : Color.BLACK);
				canvas.drawText(m.title, mx + 10 * d, my, _paint);
			}
		}
		if (_traffic) {
			_paint.setColor(Color.rgb(230, 120, 0));
			canvas.drawText("traffic", 8 * d, 16 * d, _paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) return true;
		if (event.getAction() != MotionEvent.ACTION_UP) return false;
		float ex = event.getX(), ey = event.getY();
		float near = 24 * getResources().getDisplayMetrics().density;
		String hit = null;
		double lat, lng;
		synchronized (this) {
			for (Map.Entry<String, Marker> e : new ArrayList<>(_markers.entrySet())) {
				if (Math.hypot(x(e.getValue().lng) - ex, y(e.getValue().lat) - ey) <= near) hit = e.getKey();
			}
			lat = _clat - (ey - getHeight() / 2.0) * mpp() / 110574;
			lng = _clng + (ex - getWidth() / 2.0) * mpp() / (111320 * Math.cos(Math.toRadians(_clat)));
		}
		performClick();
		if (_tap != null) {
			if (hit != null) _tap.onMarkerTap(hit);
			else _tap.onMapTap(lat, lng);
		}
		return true;
	}
}
