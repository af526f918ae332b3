package com.miraro.newclient2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.widget.RadioButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** map (a place and time offered from the chat) and map2 (the agreed place and the distance to it). */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

	static void here(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) TestSupport.app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	static GoogleMap mapOf(Activity a, int id) {
		return ((MapFragment) a.getFragmentManager().findFragmentById(id)).getMap();
	}

	static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	static String text(int res) {
		return TestSupport.app().getString(res);
	}

	private map offerScreen(String oid) {
		Intent i = new Intent(TestSupport.app(), map.class).putExtra("oid", oid).putExtra("oName", "Bob").putExtra("oWant", "tennis");
		return Robolectric.buildActivity(map.class, i).setup().get();
	}

	@Test
	public void offerWithoutLocationPlaceOrNetwork() throws Exception {
		TestSupport.backend();
		map screen = offerScreen("1");
		assertEquals(text(R.string.turn_loc_access), message(ShadowAlertDialog.getLatestAlertDialog()));
		TestSupport.waitUntil(() -> mapOf(screen, R.id.acmap).getOnMapClickListener() != null);
		((RadioButton) screen.findViewById(R.id.radioSat2)).performClick();
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, mapOf(screen, R.id.acmap).getMapType());
		screen.findViewById(R.id.bConfirm).performClick();
		assertEquals(text(R.string.choose_place_text), message(ShadowAlertDialog.getLatestAlertDialog()));
		mapOf(screen, R.id.acmap).click(new LatLng(52.52, 13.40));
		shadowOf((ConnectivityManager) TestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		screen.findViewById(R.id.bConfirm).performClick();
		assertEquals(text(R.string.no_internet), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}
