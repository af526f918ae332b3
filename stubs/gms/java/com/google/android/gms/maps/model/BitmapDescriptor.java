// Stand-in for the Google Maps Android API (Google Play services), which no registry serves
// here and which needs Google's services on a device. Only the members the app calls, plus
// getters a test can use to read back what the app set. No drawing, no network.
package com.google.android.gms.maps.model;

/** A marker icon; the stand-in only remembers the hue it was made with. */
public final class BitmapDescriptor {
	private final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}

	/** Test hook: the hue given to BitmapDescriptorFactory.defaultMarker. */
	public float getHue() {
		return hue;
	}
}
