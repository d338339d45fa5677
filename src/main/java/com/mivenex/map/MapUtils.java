package com.mivenex.map;

import android.content.Context;
import android.view.View;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.MyApplication;

import standin.mapsdk.StandInMapView;

public class MapUtils {

	/**
	 * Wraps the layout's map view in an IMap. Every map type ("gaode", "google", "") is drawn by the
	 * one renderer the build has, so the view decides; without a usable view (null, e.g. a layout with
	 * no map) a detached one is made, so the caller always gets a working map.
	 */
	public static IMap getMapView(String mapType, View mapView) {
		if (mapView instanceof StandInMapView)
			return new StandInMap((StandInMapView) mapView);
		Context ctx = ConfigActivity.topActivity() != null ? ConfigActivity.topActivity() : MyApplication.getInstance();
		return new StandInMap(new StandInMapView(ctx));
	}

	/** Great-circle distance in metres. */
	public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
