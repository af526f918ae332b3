/*
 * Tests map, where this phone offers another user a place and time, and map2, which shows the
 * agreed place and this phone's distance to it. Helpers fake a last known or a live GPS fix, read
 * a screen's GoogleMap and texts, and set up meetings through backend calls; several are used by
 * other tests. offer drives the whole offering flow and returns the answer dialog, handing the
 * screen back through a one-element array.
 */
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
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** map (a place and time offered from the chat) and map2 (the agreed place and the distance to it). */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

	/**
	 * The last known GPS fix, stamped now, which screens read when they start; move instead
	 * delivers a live update.
	 */
	static void here(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) TestSupport.app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	static GoogleMap mapOf(Activity a, int id) {
		// The map may not be ready at once, so tests wait for its click listener before using it.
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

	/** a asks b, b accepts at the place: they meet. */
	static void meet(Person a, Person b, double lat, double lng, String text) throws Exception {
		a.ask(b);
		b.accept(a, "11", lat, lng, text);
	}

	/** This phone (me) offers `to` a place and time on the map and gets the answer's dialog. */
	private AlertDialog offer(Person me, Person to, map[] screen) throws Exception {
		// Makes the sender this phone's user before the screen opens.
		me.me();
		map s = screen[0] = offerScreen(to.id);
		// Clicking before the map has a click listener would choose no place.
		TestSupport.waitUntil(() -> mapOf(s, R.id.acmap).getOnMapClickListener() != null);
		// The clicked point becomes the offered place, later reported to the other user as lat
		// 52.53 and long 13.41.
		mapOf(s, R.id.acmap).click(new LatLng(52.53, 13.41));
		((Spinner) s.findViewById(R.id.sTime)).setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();
		// Kept so the wait below ends on a new dialog by identity, not on one left from an earlier
		// offer.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		s.findViewById(R.id.bConfirm).performClick();
		TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void offersPlaceAndTime() throws Exception {
		TestSupport.backend();
		Person ann = new Person("Ann", "f"), bob = new Person("Bob", "m");
		ann.post("onsearch2.php", "search", "I want to play Golf"); // picked in the filter
		bob.post("onsearch2.php", "search", "golf"); // typed, and found Ann
		here(52.52, 13.405);
		map[] screen = new map[1];
		AlertDialog d = offer(ann, bob, screen);
		// The camera starts at this phone's last known fix.
		assertEquals(52.52, mapOf(screen[0], R.id.acmap).getCameraPosition().target.latitude, 1e-9);
		assertEquals(text(R.string.offer_sent_mess1), message(d));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent chat = shadowOf(screen[0]).getNextStartedActivity();
		assertEquals(xmpp.class.getName(), chat.getComponent().getClassName());
		assertEquals(bob.id, chat.getStringExtra("oid"));
		assertTrue(chat.getBooleanExtra("isoffersent", false));
		// Bob's view of Ann's offer carries the chosen time and the clicked place.
		JSONObject seen = bob.post("new_geto.php", "oemail", ann.id);
		assertEquals(14, seen.getInt("case"));
		assertEquals("09:10", seen.getString("time"));
		assertEquals(52.53, seen.getDouble("lat"), 1e-9);
		assertEquals(13.41, seen.getDouble("long"), 1e-9);
	}

	@Test
	public void eachAnswerCase() throws Exception {
		TestSupport.backend();
		map[] screen = new map[1];
		Person ann = new Person("Ann", "f"), bob = new Person("Bob", "m"), cy = new Person("Cy", "m"), dan = new Person("Dan", "m");
		// Ann meets Cy first, so her later offers come from someone already meeting; every offer
		// overwrites screen, keeping only the latest map.
		meet(ann, cy, 52.5, 13.4, "");
		assertEquals(text(R.string.offer_sent_mess2), message(offer(ann, bob, screen))); // 12: to join my group
		assertEquals(text(R.string.offer_sent_mess3), message(offer(dan, ann, screen))); // 13: to join theirs
		Person eve = new Person("Eve", "f"), fay = new Person("Fay", "f");
		// Fay marks Eve as spam, so Eve's offer to her is refused.
		fay.post("spamuser.php", "oemail", eve.email);
		assertRefused(offer(eve, fay, screen), screen[0], R.string.not_sent_spam); // 4
		meet(bob, fay, 52.5, 13.4, "");
		assertRefused(offer(ann, bob, screen), screen[0], R.string.both_busy_req_error); // 9
		assertRefused(offer(ann, cy, screen), screen[0], R.string.not_sent_mess); // 6: we already meet
	}

	/** A refused offer's OK leaves the map without telling the chat that an offer was sent. */
	private static void assertRefused(AlertDialog d, map screen, int message) {
		assertEquals(text(message), message(d));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void offerWithoutLocationPlaceOrNetwork() throws Exception {
		TestSupport.backend();
		map screen = offerScreen("1");
		// No fix was set, so the screen asks to turn location access on.
		assertEquals(text(R.string.turn_loc_access), message(ShadowAlertDialog.getLatestAlertDialog()));
		TestSupport.waitUntil(() -> mapOf(screen, R.id.acmap).getOnMapClickListener() != null);
		((RadioButton) screen.findViewById(R.id.radioSat2)).performClick();
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, mapOf(screen, R.id.acmap).getMapType());
		// Confirming before any place is clicked only shows choose_place_text.
		screen.findViewById(R.id.bConfirm).performClick();
		assertEquals(text(R.string.choose_place_text), message(ShadowAlertDialog.getLatestAlertDialog()));
		mapOf(screen, R.id.acmap).click(new LatLng(52.52, 13.40));
		// With a place but no network, confirm toasts no_internet and starts nothing.
		shadowOf((ConnectivityManager) TestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		screen.findViewById(R.id.bConfirm).performClick();
		assertEquals(text(R.string.no_internet), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	/** map2 as the chat's small map opens it. */
	private static map2 placeScreen(Person other) {
		Intent i = new Intent(TestSupport.app(), map2.class).putExtra("oid", other.id).putExtra("oName", "Bob")
				.putExtra("mlat", 200.0).putExtra("mlong", 200.0);
		return Robolectric.buildActivity(map2.class, i).setup().get();
	}

	static String shown(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void move(double lat, double lng, long later) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis() + later);
		// Both clocks move forward by later milliseconds, e.g. 70000 ms becomes 70000000000 ns, so
		// the fix is newer than earlier ones by either clock.
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + later * 1000000L);
		shadowOf((LocationManager) TestSupport.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	@Test
	public void agreedPlaceAndDistance() throws Exception {
		TestSupport.backend();
		Person ann = new Person("Ann", "f").me(), bob = new Person("Bob", "m");
		meet(ann, bob, 52.52, 13.405, "");
		// 0.018 degrees north of the place, about 2.0 km or 1.2 miles.
		here(52.538, 13.405);
		map2 screen = placeScreen(bob);
		TestSupport.waitUntil(() -> shown(screen, R.id.TvMyDistance).endsWith(" km"));
		Marker place = mapOf(screen, R.id.acmap2).getMarkers().get(0);
		assertEquals(text(R.string.meet_place_big), place.getTitle());
		assertEquals(52.52, place.getPosition().latitude, 1e-9);
		assertEquals("2.0 km", shown(screen, R.id.TvMyDistance));
		assertEquals("1.2 miles", shown(screen, R.id.TvMyDistanceMini));
		// 0.0003 degrees, about 33 m, is near enough for arrived.
		move(52.5203, 13.405, 70000);
		TestSupport.waitUntil(() -> shown(screen, R.id.TvMyDistance).equals(text(R.string.arrived)));
		assertEquals(text(R.string.meet_place), shown(screen, R.id.TvMyDistanceMini));
	}

	@Test
	public void mapTypePickedBeforeTheMapArrives() throws Exception {
		TestSupport.backend();
		// Only create runs, so the type is picked before the map is delivered; after idling, both
		// maps must still have become hybrid.
		map m = Robolectric.buildActivity(map.class, new Intent(TestSupport.app(), map.class).putExtra("oid", "1")).create().get();
		((RadioButton) m.findViewById(R.id.radioSat2)).performClick();
		map2 m2 = Robolectric.buildActivity(map2.class, new Intent(TestSupport.app(), map2.class).putExtra("oid", "1")).create().get();
		((RadioButton) m2.findViewById(R.id.radioSat2)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, mapOf(m, R.id.acmap).getMapType());
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, mapOf(m2, R.id.acmap2).getMapType());
	}

	@Test
	public void cameraFollowsALocationThatComesLater() throws Exception {
		TestSupport.backend();
		Person ann = new Person("Ann", "f").me(), bob = new Person("Bob", "m");
		meet(ann, bob, 52.52, 13.405, "");
		// No fix exists when the screen loads; a fix sent afterwards must move both the camera and
		// the distance text.
		map2 screen = placeScreen(bob);
		TestSupport.waitUntil(() -> screen.findViewById(R.id.progressBarMap2).getVisibility() == View.GONE);
		Location l = new Location(LocationManager.NETWORK_PROVIDER); // no GPS fix: map2 listens to the network
		l.setLatitude(52.5203);
		l.setLongitude(13.405);
		shadowOf((LocationManager) TestSupport.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		TestSupport.waitUntil(() -> shown(screen, R.id.TvMyDistance).equals(text(R.string.arrived)));
		assertEquals(52.5203, mapOf(screen, R.id.acmap2).getCameraPosition().target.latitude, 1e-9);
	}

	@Test
	public void placeWithoutMeetingNetworkOrLocation() throws Exception {
		TestSupport.backend();
		Person bob = new Person("Bob", "m");
		new Person("Ann", "f").me();
		map2 screen = placeScreen(bob);
		assertEquals(text(R.string.turn_loc_access), message(ShadowAlertDialog.getLatestAlertDialog()));
		// Declining location access toasts no_location.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(text(R.string.no_location), ShadowToast.getTextOfLatestToast());
		here(52.538, 13.405);
		// Bob and Ann never met, so even with a fix the map shows no marker.
		map2 none = placeScreen(bob);
		TestSupport.waitUntil(() -> none.findViewById(R.id.progressBarMap2).getVisibility() == View.GONE);
		assertTrue(mapOf(none, R.id.acmap2).getMarkers().isEmpty());
		// Offline, map2 still centers on the last known fix but leaves the distance text empty.
		shadowOf((ConnectivityManager) TestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		map2 offline = placeScreen(bob);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(52.538, mapOf(offline, R.id.acmap2).getCameraPosition().target.latitude, 1e-9);
		assertEquals("", shown(offline, R.id.TvMyDistance));
	}
}
