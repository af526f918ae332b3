/*
 * Robolectric tests for requestslist, watchList and the two dialogs opened from requestslist rows.
 * setUp makes a new user, Mia, logs her in and places her at a random spot lat0, lng0, near which
 * the other users are placed. requests opens requestslist and waits until both lists show the
 * expected row counts. longPress opens the first row's dialog fragment and runs the main looper so
 * the dialog is shown. okOn confirms the alert that a confirm opens and returns the intent then
 * started. The results are then read back with direct posts as either user.
 */
package com.miraro.newclient2;

import static com.miraro.newclient2.SearchTest.at;
import static com.miraro.newclient2.SearchTest.other;
import static com.miraro.newclient2.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RequestsTest {
	private String me, myId;
	/**
	 * Latitude falls in [-60, 60) and longitude in [-170, 170), so the small offsets the tests add
	 * stay within range.
	 */
	private final double lat0 = -60 + Math.random() * 120, lng0 = -170 + Math.random() * 340;

	@Before
	public void setUp() throws Exception {
		backend();
		String[] u = newUser("Mia", "f", "pw1").split(" ");
		saveLogin(u[0], "pw1", u[1]);
		me = u[0];
		myId = u[1];
		at(lat0, lng0);
	}

	static void idle() {
		// Runs the tasks queued on the main thread, such as showing a dialog fragment or a
		// spinner's selection callback.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(ListView lv, int row, int id) {
		// getChildAt counts laid-out children, so the row must already be on screen.
		return ((TextView) lv.getChildAt(row).findViewById(id)).getText().toString();
	}

	/** requestslist, once its two lists have answered. */
	static requestslist requests(Intent in, final int reqs, final int meetings) throws Exception {
		final requestslist a = Robolectric.buildActivity(requestslist.class, in).setup().get();
		final ListView r = (ListView) a.findViewById(R.id.listView111), m = (ListView) a.findViewById(R.id.listViewAccepteds);
		// Waiting for exact counts means a wrong number of rows ends in a timeout, not a failed
		// assertion.
		waitUntil(() -> !a.findViewById(R.id.progressBarSearch1).isShown() && r.getChildCount() == reqs && m.getChildCount() == meetings);
		return a;
	}

	/** A long press on a row of a list of requestslist; returns the dialog it shows. */
	static Dialog longPress(Activity a, int list, String tag) {
		ListView lv = (ListView) a.findViewById(list);
		// Always presses the first row, position 0.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
		idle();
		// The tag must match the one the screen shows the fragment under, reqDialog or
		// offerDialog.
		return ((DialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	static GoogleMap map(Dialog d) {
		return ((MapView) d.findViewById(R.id.reqmap)).getMap();
	}

	static Marker marker(GoogleMap map, String title) {
		for (Marker m : map.getMarkers()) {
			// Returns the first marker with that title, or null when there is none.
			if (m.getTitle().equals(title)) return m;
		}
		return null;
	}

	/** Waits for the alert a confirm opens, checks its message, presses OK; returns the screen then started. */
	static Intent okOn(Activity a, int message) throws Exception {
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(message), shadowOf(alert).getMessage().toString());
		// In these alerts OK is the negative button.
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void watchListShowsMyListAndOpensProfile() throws Exception {
		String fay = other("Fay", "Chess", lat0, lng0), gus = other("Gus", "Golf", lat0, lng0);
		// Here oemail gets the other user's id, the second word of the "email id" string.
		post("addfavourite.php", "email", me, "password", "pw1", "oemail", fay.split(" ")[1]);
		post("addfavourite.php", "email", me, "password", "pw1", "oemail", gus.split(" ")[1]);
		File photo = new File(backend.Backend.imagesDir(), fay.split(" ")[1] + ".jpeg");
		photo.deleteOnExit();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpeg", photo);
		// the calls wait, so that Fay's photo arrives once the list is shown
		final List<Runnable> calls = new ArrayList<Runnable>();
		// Background calls are queued in calls instead of being run.
		ShadowPausedAsyncTask.overrideExecutor(calls::add);
		final Activity a = Robolectric.buildActivity(watchList.class).setup().get();
		final ListView lv = (ListView) a.findViewById(R.id.listView11);
		while (!calls.isEmpty()) calls.remove(0).run();
		waitUntil(() -> lv.getChildCount() == 2);
		// The row's photo has padding 15 before Fay's photo arrives and 0 after.
		assertEquals(15, lv.getChildAt(0).findViewById(R.id.itemphoto).getPaddingLeft());
		// Laying out the list queued the photo download; this runs that one call.
		calls.remove(0).run();
		// Background calls run normally again from here on.
		ShadowPausedAsyncTask.overrideExecutor(null);
		waitUntil(() -> lv.getChildAt(0).findViewById(R.id.itemphoto).getPaddingLeft() == 0);
		assertEquals("Fay", text(lv, 0, R.id.itemtvName));
		assertEquals("Gus", text(lv, 1, R.id.itemtvName));
		// Item 1 is Gus; the intent carries his email as oemail.
		shadowOf(lv).performItemClick(1);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(otherProfile.class.getName(), i.getComponent().getClassName());
		assertEquals(gus.split(" ")[0], i.getStringExtra("oemail"));
	}

	@Test
	public void requestsAndMeetingsListedAndOpenTheChat() throws Exception {
		String bo = other("Bo", "Chess", lat0, lng0), cy = other("Cy", "Chess", lat0, lng0);
		post("sendrequest.php", "email", bo.split(" ")[0], "password", "pw2", "oemail", myId, "responsetext", "Hi Mia");
		post("sendrequest.php", "email", cy.split(" ")[0], "password", "pw2", "oemail", myId, "responsetext", "Coffee?");
		// Cy's request is accepted with response 11, moving it to the meetings list: one request,
		// one meeting.
		post("responserequest.php", "email", me, "password", "pw1", "oemail", cy.split(" ")[1], "response", "11",
				"meetlatitude", "182", "meetlongitude", "182");
		requestslist a = requests(new Intent(app(), requestslist.class), 1, 1);
		ListView reqs = (ListView) a.findViewById(R.id.listView111), meets = (ListView) a.findViewById(R.id.listViewAccepteds);
		assertEquals("Bo", text(reqs, 0, R.id.reqitemtvName));
		assertEquals("Hi Mia", text(reqs, 0, R.id.reqitemtvtext));
		assertEquals("Cy", text(meets, 0, R.id.reqitemtvNamea));
		assertEquals("Coffee?", text(meets, 0, R.id.reqitemtvtexta));
		shadowOf(reqs).performItemClick(0);
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals(xmpp.class.getName(), chat.getComponent().getClassName());
		assertEquals(bo.split(" ")[1], chat.getStringExtra("oid"));
		assertEquals("Bo", chat.getStringExtra("oName"));
		shadowOf(meets).performItemClick(0);
		assertEquals(cy.split(" ")[1], shadowOf(a).getNextStartedActivity().getStringExtra("oid"));
	}

	@Test
	public void reusedRowShowsRatingAndWant() throws Exception {
		String bo = other("Bo", "Chess", lat0, lng0), cy = newUser("Cy", "m", "pw2");
		SearchTest.rated(bo, "pw2", "Golf", 4);
		post("sendrequest.php", "email", bo.split(" ")[0], "password", "pw2", "oemail", myId);
		post("sendrequest.php", "email", cy.split(" ")[0], "password", "pw2", "oemail", myId);
		requestslist a = requests(new Intent(app(), requestslist.class), 2, 0);
		ListView reqs = (ListView) a.findViewById(R.id.listView111);
		// Cy's row (no stars, no want) hides both; a scroll then reuses its view for Bo's row
		View row = reqs.getAdapter().getView(0, null, reqs);
		assertEquals(View.GONE, row.findViewById(R.id.reqitemtvsearch).getVisibility());
		// Passing Cy's row as the view to reuse checks that Bo's row shows the rating and the want
		// again instead of keeping them hidden.
		row = reqs.getAdapter().getView(1, row, reqs);
		assertEquals(View.VISIBLE, row.findViewById(R.id.reqratingBar11).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.reqitemtvsearch).getVisibility());
	}

	@Test
	public void unreadableRequestsShowAnError() throws Exception {
		String bo = other("Bo", "Chess", lat0, lng0), cy = other("Cy", "Chess", lat0, lng0);
		post("sendrequest.php", "email", bo.split(" ")[0], "password", "pw2", "oemail", myId);
		post("sendrequest.php", "email", cy.split(" ")[0], "password", "pw2", "oemail", myId);
		// the backend holds no place for Cy's request: its mlat comes as null
		Object model = ClassLoader.getSystemClassLoader().loadClass("backend.Backend").getField("MODEL").get(null);
		synchronized (model) {
			java.util.List<?> meetings = (java.util.List<?>) model.getClass().getField("meetings").get(model);
			// The last meeting in the list is Cy's, since his request was sent last.
			Object m = meetings.get(meetings.size() - 1);
			m.getClass().getField("latitude").setDouble(m, Double.NaN);
		}
		final requestslist a = Robolectric.buildActivity(requestslist.class).setup().get();
		final TextView error = (TextView) a.findViewById(R.id.tvSearchError);
		waitUntil(() -> error.getText().toString().equals(a.getString(R.string.just_error)));
		// When the answer cannot be read, no rows are drawn at all, Bo's included.
		assertEquals(0, ((ListView) a.findViewById(R.id.listView111)).getChildCount());
	}

	@Test
	public void reqDialogAcceptsAtATappedPlace() throws Exception {
		String bo = other("Bo", "Chess", lat0, lng0);
		post("sendrequest.php", "email", bo.split(" ")[0], "password", "pw2", "oemail", myId, "responsetext", "Hi Mia");
		requestslist a = requests(new Intent(app(), requestslist.class), 1, 0);
		Dialog d = longPress(a, R.id.listView111, "reqDialog");
		assertEquals("Hi Mia", ((TextView) d.findViewById(R.id.tvUserText)).getText().toString());
		// The tap sets the meeting place 0.005 north; the my_place marker stays at lat0.
		map(d).click(new LatLng(lat0 + 0.005, lng0));
		assertEquals(lat0, marker(map(d), a.getString(R.string.my_place)).getPosition().latitude, 1e-9);
		((Spinner) d.findViewById(R.id.sTime)).setSelection(3);
		// Lets the spinner's selection callback run.
		idle();
		((EditText) d.findViewById(R.id.etText)).setText("see you");
		((CheckBox) d.findViewById(R.id.cbAlsoMorePeople)).setChecked(true);
		d.findViewById(R.id.bConfirmPlace).performClick();
		Intent back = okOn(a, R.string.offer_sent);
		assertEquals(requestslist.class.getName(), back.getComponent().getClassName());
		assertEquals("09:10", back.getStringExtra("meet_time"));
		JSONObject theirs = post("new_getaccepteds.php", "email", bo.split(" ")[0], "password", "pw2");
		assertEquals(Integer.parseInt(myId), theirs.getInt("id"));
		assertEquals(lat0 + 0.005, theirs.getDouble("mlat"), 1e-9);
		// The chosen time and the text are joined as "at 09:10. see you"; the checked box gives
		// ismore 1.
		assertEquals("at 09:10. see you", theirs.getString("texts1"));
		assertEquals(1, theirs.getInt("ismore"));
		// Mia's own accepted entry now names Bo.
		assertEquals(bo.split(" ")[1], "" + post("new_getaccepteds.php", "email", me, "password", "pw1").getInt("id"));
	}

	@Test
	public void reqDialogWithoutALongitudeGreysMyPlace() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ReqDialog rd = new ReqDialog();
		rd.setmeets("200:200");
		// A latitude with no longitude after the colon: the my-place button is disabled and
		// no_location is toasted.
		rd.setlatlong("41.0:");
		rd.show(a.getFragmentManager(), "reqDialog");
		idle();
		assertFalse(rd.getDialog().findViewById(R.id.bMyPlace).isClickable());
		assertEquals(a.getString(R.string.no_location), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void reqDialogDeletesTheRequest() throws Exception {
		String bo = other("Bo", "Chess", lat0, lng0);
		post("sendrequest.php", "email", bo.split(" ")[0], "password", "pw2", "oemail", myId);
		requestslist a = requests(new Intent(app(), requestslist.class), 1, 0);
		longPress(a, R.id.listView111, "reqDialog").findViewById(R.id.bDeleteReq).performClick();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(a.getString(R.string.req_deleted), ShadowToast.getTextOfLatestToast());
		// After a delete the screen restarts requestslist.
		assertEquals(requestslist.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Entry "1" of the backend's answer now carries error 7.
		assertEquals(7, post("getrequests.php", "email", me, "password", "pw1").getJSONObject("1").getInt("error"));
	}

	@Test
	public void offerDialogOffersAPlaceThenShowsIt() throws Exception {
		String bo = other("Bo", "Chess", lat0, lng0);
		post("new_sendrequest.php", "email", bo.split(" ")[0], "password", "pw2", "oemail", myId, "time", "Meeting Time", "meets", "200:200");
		// Mia accepting Bo's request puts it in the meetings list: no requests, one meeting.
		post("new_accept.php", "email", me, "password", "pw1", "oemail", bo.split(" ")[1]);
		requestslist a = requests(new Intent(app(), requestslist.class), 0, 1);
		Dialog d = longPress(a, R.id.listViewAccepteds, "offerDialog");
		map(d).click(new LatLng(lat0 + 0.003, lng0));
		((Spinner) d.findViewById(R.id.sTime)).setSelection(4);
		idle();
		d.findViewById(R.id.bConfirmPlace).performClick();
		assertEquals(requestslist.class.getName(), okOn(a, R.string.offer_sent).getComponent().getClassName());
		JSONObject theirs = post("new_getaccepteds.php", "email", bo.split(" ")[0], "password", "pw2");
		assertEquals(lat0 + 0.003, theirs.getDouble("mlat"), 1e-9);
		// The time Mia chose shows up in what new_geto answers.
		assertTrue(post("new_geto.php", "email", me, "password", "pw1", "oemail", bo.split(" ")[1]).toString().contains("09:30"));
		a = requests(new Intent(app(), requestslist.class), 0, 1);
		d = longPress(a, R.id.listViewAccepteds, "offerDialog");
		// A reopened dialog shows the offered place as the meet_place_big marker and hides
		// bHelpConfirm.
		assertEquals(lat0 + 0.003, marker(map(d), a.getString(R.string.meet_place_big)).getPosition().latitude, 1e-9);
		assertEquals(View.GONE, d.findViewById(R.id.bHelpConfirm).getVisibility());
	}

	@Test
	public void emptyListsAndOffline() throws Exception {
		requestslist r = requests(new Intent(app(), requestslist.class), 0, 0);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// With both lists empty the screen shows the noAccnoReq alert.
		assertEquals(r.getString(R.string.noAccnoReq), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		final Activity w = Robolectric.buildActivity(watchList.class).setup().get();
		waitUntil(() -> ((TextView) w.findViewById(R.id.tvSearchError)).getText().toString().equals(w.getString(R.string.no_watches)));
		assertEquals(w.getString(R.string.no_watches), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// OK on the no_watches alert finishes watchList.
		assertTrue(w.isFinishing());
		// The network is cut before either screen is created, so both show their retry layout at
		// once.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Activity r2 = Robolectric.buildActivity(requestslist.class).setup().get();
		Activity w2 = Robolectric.buildActivity(watchList.class).setup().get();
		assertEquals(View.VISIBLE, r2.findViewById(R.id.RetryLayout).getVisibility());
		assertEquals(View.VISIBLE, w2.findViewById(R.id.RetryLayout).getVisibility());
		assertEquals(r2.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void reqDialogBusyAnswer() throws Exception {
		// Bo is placed 0.002 north of Mia; that place is checked at the end.
		String bo = other("Bo", "Chess", lat0 + 0.002, lng0), cy = other("Cy", "Golf", lat0, lng0);
		post("sendrequest.php", "email", bo.split(" ")[0], "password", "pw2", "oemail", myId);
		requestslist a = requests(new Intent(app(), requestslist.class), 1, 0);
		Dialog d = longPress(a, R.id.listView111, "reqDialog");
		// Bo meets Cy meanwhile
		post("sendrequest.php", "email", cy.split(" ")[0], "password", "pw2", "oemail", bo.split(" ")[1]);
		// Bo now has a meeting with Cy, so Mia's offer at her own place is refused with
		// busy_error2.
		post("responserequest.php", "email", bo.split(" ")[0], "password", "pw2", "oemail", cy.split(" ")[1], "response", "11",
				"meetlatitude", "182", "meetlongitude", "182");
		d.findViewById(R.id.bMyPlace).performClick();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(a.getString(R.string.busy_error2), ShadowToast.getTextOfLatestToast());
		// Bo leaves that meeting
		post("responserequest.php", "email", bo.split(" ")[0], "password", "pw2", "oemail", cy.split(" ")[1], "response", "33");
		// Offers to meet at Bo's place, which now succeeds, so the meeting latitude is lat0 +
		// 0.002.
		d.findViewById(R.id.bUserplace).performClick();
		okOn(a, R.string.offer_sent);
		assertEquals(lat0 + 0.002, post("new_getaccepteds.php", "email", me, "password", "pw1").getDouble("mlat"), 1e-9);
	}
}
