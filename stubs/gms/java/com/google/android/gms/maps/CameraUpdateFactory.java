// Stand-in for the Google Maps Android API (Google Play services), which no registry serves
// here and which needs Google's services on a device. Only the members the app calls, plus
// getters a test can use to read back what the app set. No drawing, no network.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	/**
	 * Works before any initialization, unlike the real factory, which throws then.
	 */
	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(null, latLng, zoom);
	}

	public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
		return new CameraUpdate(cameraPosition, null, 0f);
	}
}
