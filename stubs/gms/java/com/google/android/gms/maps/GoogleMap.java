// Stand-in for the Google Maps Android API (Google Play services), which no registry serves
// here and which needs Google's services on a device. Only the members the app calls, plus
// getters a test can use to read back what the app set. No drawing, no network.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps what the app sets so a test can read it back: markers ({@link #getMarkers()}), camera
 * ({@link #getCameraPosition()}; camera updates apply at once), map type, flags and the click
 * listener. A test taps the map with {@link #click(LatLng)}.
 */
public final class GoogleMap {
	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
	private boolean buildingsEnabled;
	private boolean trafficEnabled;
	private OnMapClickListener onMapClickListener;

	/** Public so a test can make a map of its own; the app gets one from MapFragment or MapView. */
	public GoogleMap() {
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	/**
	 * Only stores the flag; the real map needs a location permission here and throws
	 * SecurityException without it.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public void setBuildingsEnabled(boolean enabled) {
		buildingsEnabled = enabled;
	}

	public boolean isBuildingsEnabled() {
		return buildingsEnabled;
	}

	public void setTrafficEnabled(boolean enabled) {
		trafficEnabled = enabled;
	}

	public boolean isTrafficEnabled() {
		return trafficEnabled;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = update.applyTo(cameraPosition);
	}

	/**
	 * Same as moveCamera in this stub; the real call moves the camera gradually instead of
	 * jumping.
	 */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	/** Applies the update at once, then calls {@code callback.onFinish()} if it is not null. */
	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) {
			callback.onFinish();
		}
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public OnMapClickListener getOnMapClickListener() {
		return onMapClickListener;
	}

	/** Test hook: a tap on the map at {@code point}; calls the click listener, if any. */
	public void click(LatLng point) {
		if (onMapClickListener != null) {
			onMapClickListener.onMapClick(point);
		}
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	/** Test hook: the markers added since the last clear(), oldest first (read-only view). */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(markers);
	}

	/** Removes all markers. */
	public void clear() {
		markers.clear();
	}
}
