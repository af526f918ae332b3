// Stand-in for the Google Maps Android API (Google Play services), which no registry serves
// here and which needs Google's services on a device. Only the members the app calls, plus
// getters a test can use to read back what the app set. No drawing, no network.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
	private MapsInitializer() {
	}

	/** Nothing to set up in the stand-in; returns 0 (success). */
	public static synchronized int initialize(Context context) {
		return 0;
	}
}
