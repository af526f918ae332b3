// Stand-in for the Google Maps Android API (Google Play services), which no registry serves
// here and which needs Google's services on a device. Only the members the app calls, plus
// getters a test can use to read back what the app set. No drawing, no network.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
	public static final float HUE_RED = 0.0f;
	public static final float HUE_GREEN = 120.0f;

	private BitmapDescriptorFactory() {
	}

	/**
	 * Works before initialization, unlike the real factory, which throws then.
	 */
	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(hue);
	}
}
