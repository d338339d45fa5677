package com.mivenex.map;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

import java.util.Locale;

/**
 * A map as the pages drive it. Modes: 1 = track (every device), 5 = geofence (current device and
 * the fence from gsSwap geo.circle.*), 6 = follow (current device and the phone).
 */
public abstract class IMap {
	/** Phone position; setPhone keeps it and gsRuntime location.phlat/phlng in step. */
	public static double _plat = 0, _plng = 0;

	/** View-tree id of the hosting controller. */
	public int _vid = -1;

	public interface OnMapEvent {
		void OnMarkClick(TreeNode node);
		void OnGetAddress(TreeNode node);
		void OnMapClick(TreeNode node);
	}

	public static void setPhone(double lat, double lng) {
		_plat = lat;
		_plng = lng;
		UtilsApp.gsRuntime().set("location.phlat", String.format(Locale.US, "%.6f", lat));
		UtilsApp.gsRuntime().set("location.phlng", String.format(Locale.US, "%.6f", lng));
	}

	/** Hands navigation to the current device's position to the phone's navigation app. */
	public static void onNaviClick() {
		TreeNode dev = UtilsField.curdev();
		ConfigActivity act = ConfigActivity.topActivity();
		if (dev == null || act == null) return;
		String pos = dev.get("lloc.lat") + "," + dev.get("lloc.lng");
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + pos + "?q=" + pos));
		try {
			act.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	public abstract void setMode(int mode);
	public abstract void setMapEventListener(OnMapEvent l);
	public abstract void onCar();
	public abstract void onPhone(boolean center);
	public abstract void onTrack(boolean show);
	public abstract void getLocalAddress(String tid, String lat, String lng);
	public abstract void setSatellite(boolean on);
	public abstract void setTraffic(boolean on);
	public abstract void searchInCity(String city, String key, int page, Object ref);
	public abstract void claerNearInfo();
	public abstract void updateLocation();
	public abstract void updateFlow();
	public abstract void onGeoFence(int flag);
	/** Plays back a trip (a history row: bgsdt, edsdt) from the server's track points. */
	public abstract void playHistory(TreeNode trip);
	public abstract void setMarkImage(String assetPath);
	public abstract void setRotate(boolean enable);
	public abstract void onCreate(Bundle savedInstanceState);
	public abstract void onSaveInstanceState(Bundle outState);
	public abstract void onResume();
	public abstract void onPause();
	public abstract void onDestroy();
}
