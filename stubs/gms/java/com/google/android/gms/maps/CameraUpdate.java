// Stand-in for the Google Maps Android API (Google Play services), which no registry serves
// here and which needs Google's services on a device. Only the members the app calls, plus
// getters a test can use to read back what the app set. No drawing, no network.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** A camera move. Made by CameraUpdateFactory; applied at once by GoogleMap. */
public final class CameraUpdate {
	private final CameraPosition position;
	private final LatLng target;
	private final float zoom;

	CameraUpdate(CameraPosition position, LatLng target, float zoom) {
		this.position = position;
		this.target = target;
		this.zoom = zoom;
	}

	/** The camera position after this update is applied to {@code current}. */
	CameraPosition applyTo(CameraPosition current) {
		if (position != null) {
			return position;
		}
		return new CameraPosition(target, zoom, current.tilt, current.bearing);
	}
}
