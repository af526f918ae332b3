// Stand-in for the Google Maps Android API (Google Play services), which no registry serves
// here and which needs Google's services on a device. Only the members the app calls, plus
// getters a test can use to read back what the app set. No drawing, no network.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** An empty FrameLayout holding a GoogleMap; usable from XML. */
public class MapView extends FrameLayout {
	private final GoogleMap map;

	public MapView(Context context) {
		this(context, null, new GoogleMap());
	}

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, new GoogleMap());
	}

	MapView(Context context, AttributeSet attrs, GoogleMap map) {
		super(context, attrs);
		this.map = map;
	}

	/**
	 * Empty here; the real MapView needs its lifecycle calls forwarded before its map works.
	 */
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	/** Never null. */
	public GoogleMap getMap() {
		return map;
	}
}
