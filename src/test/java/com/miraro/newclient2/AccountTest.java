/*
 * Robolectric tests that drive register, login, passwordRec, LongitudeLatitude and service1
 * through their real views and buttons, against the backend started by TestSupport.backend()
 * before each test. They then check the userdetails preferences, the activity each screen starts,
 * and the fields the backend recorded. Because the screens do their network work in background
 * tasks, each test clicks and then polls with waitUntil instead of asserting straight away.
 * newUser's result is split on a space into an email (index 0) and an id (index 1), as the
 * assertions use them.
 */
package com.miraro.newclient2;

import static com.miraro.newclient2.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** Register, login, password recovery and location posting, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void setUp() {
		backend();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Builds a fresh register screen with every field valid and the female button checked; each
	 * caller then changes only what it tests.
	 */
	private static register fillRegister(String email) {
		register a = Robolectric.buildActivity(register.class).setup().get();
		type(a, R.id.email, email);
		type(a, R.id.password, "pw1");
		type(a, R.id.name, "Ann");
		type(a, R.id.surname, "Lee");
		type(a, R.id.age, "25");
		a.findViewById(R.id.female).performClick();
		return a;
	}

	@Test
	public void registerSavesTheAccountAndOpensDashBoard() throws Exception {
		// nanoTime makes the email unique on each run, so accounts left from earlier runs never
		// collide with it.
		String email = "reg" + System.nanoTime() + "@example.com";
		final register a = fillRegister(email);
		a.findViewById(R.id.bRegister).performClick();
		// peekNextStartedActivity does not consume the intent, so getNextStartedActivity on the
		// next line can still read and check it.
		waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(dashBoard.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(email, prefs().getString("email", ""));
		assertEquals("pw1", prefs().getString("password", ""));
		assertEquals("Ann", backendUserField(prefs().getString("id", ""), "name"));

		// the same email again is refused with a message, and nothing opens
		final register again = fillRegister(email.toUpperCase());
		again.findViewById(R.id.bRegister).performClick();
		waitUntil(() -> text(again, R.id.tvRegError).length() > 0);
		assertEquals(again.getString(R.string.register_refused), text(again, R.id.tvRegError));
		// null shows that the refused registration started no activity.
		assertNull(shadowOf(again).getNextStartedActivity());

		// an empty field is refused before anything is sent
		register empty = fillRegister("other" + email);
		type(empty, R.id.surname, "");
		empty.findViewById(R.id.bRegister).performClick();
		// No waiting is needed, because the empty-field check runs synchronously before any
		// request is made.
		assertEquals(empty.getString(R.string.fill_all_fields), text(empty, R.id.tvRegError));
	}

	@Test
	public void loginWithTheRightPasswordSavesItAndOpensDashBoard() throws Exception {
		String[] user = newUser("Bob", "m", "secret").split(" ");
		final login a = Robolectric.buildActivity(login.class).setup().get();
		type(a, R.id.email, user[0]);
		type(a, R.id.password, "wrong");
		a.findViewById(R.id.bLogin).performClick();
		waitUntil(() -> text(a, R.id.tvLoginError).length() > 0);
		assertEquals(a.getString(R.string.login_wrong), text(a, R.id.tvLoginError));
		// A failed login must leave no email stored.
		assertEquals("", prefs().getString("email", ""));

		type(a, R.id.password, "secret");
		a.findViewById(R.id.bLogin).performClick();
		waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(dashBoard.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(user[0], prefs().getString("email", ""));
		assertEquals(user[1], prefs().getString("id", ""));
	}

	@Test
	public void passwordRecoveryAnswersForEmptyUnknownAndKnownEmails() throws Exception {
		String[] user = newUser("Eve", "f", "pw").split(" ");
		final passwordRec a = Robolectric.buildActivity(passwordRec.class).setup().get();
		// onRec ignores its View argument here, so null stands in for the button, and the empty
		// field is reported synchronously.
		a.onRec(null);
		assertEquals(a.getString(R.string.email_field_empty), text(a, R.id.tv));

		type(a, R.id.et, "nobody" + System.nanoTime() + "@example.com");
		a.onRec(null);
		waitUntil(() -> text(a, R.id.tv).equals(a.getString(R.string.not_exist_email)));

		type(a, R.id.et, user[0]);
		a.onRec(null);
		waitUntil(() -> text(a, R.id.tv).equals(a.getString(R.string.check_email_for_pass)));
		// The recovery message for the user's address must appear in what post returns for
		// stub/outbox.
		assertTrue(post("stub/outbox").toString().contains(user[0]));
	}

	private static Location at(double lat, double lng) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	private static ShadowLocationManager locations() {
		return shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
	}

	@Test
	public void theForegroundAndTheBootServicePostTheLocation() throws Exception {
		final String[] user = newUser("Fay", "f", "pw").split(" ");
		saveLogin(user[0], "pw", user[1]);
		// Every provider is given the same fix, so the same fix is returned whichever provider the
		// code asks.
		for (String p : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER }) {
			locations().setLastKnownLocation(p, at(44.4268, 26.1025));
		}
		Robolectric.buildActivity(LongitudeLatitude.class).setup();
		// An exact comparison is used because the backend is expected to store the number exactly
		// as it was posted.
		waitUntil(() -> ((Double) backendUserField(user[1], "latitude")) == 44.4268);
		assertEquals(26.1025, (Double) backendUserField(user[1], "longitude"), 1e-9);

		// The service first posts the last known fix again and then listens; waiting for 45.5
		// proves that the fix delivered by simulateLocation went through onLocationChanged.
		Robolectric.buildService(service1.class).create().startCommand(0, 1);
		locations().simulateLocation(at(45.5, 25.5));
		waitUntil(() -> ((Double) backendUserField(user[1], "latitude")) == 45.5);
		assertEquals(25.5, (Double) backendUserField(user[1], "longitude"), 1e-9);
	}

	@Test
	public void longitudeLatitudeWithoutALocationShowsItsDialog() {
		// No last-known location is set in this test, which is the case in which LongitudeLatitude
		// shows its dialog.
		Robolectric.buildActivity(LongitudeLatitude.class).setup();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
