// Stand-in for the Google Maps Android API (Google Play services), which no registry serves
// here and which needs Google's services on a device. Only the members the app calls, plus
// getters a test can use to read back what the app set. No drawing, no network.
package com.google.android.gms.maps.model;

/** A marker made by GoogleMap.addMarker. The icon is null until setIcon (the default red pin). */
public final class Marker {
	private final LatLng position;
	private final String title;
	private BitmapDescriptor icon;

	/** Public so the stand-in GoogleMap (another package) can make one. */
	public Marker(MarkerOptions options) {
		this.position = options.getPosition();
		this.title = options.getTitle();
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	/** Test hook: the icon last set, or null. */
	public BitmapDescriptor getIcon() {
		return icon;
	}
}
