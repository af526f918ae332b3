/*
 * Drives the mapaccepteds screen against a running test backend. Each test creates people and
 * makes them ask, accept, answer, leave or act through backend calls, fakes this phone's location
 * and network, then opens the screen and checks its rows, map marker, distance texts, dialogs,
 * toasts, alarms and the next activity it starts. Static helpers are shared with other tests: open
 * and loaded wait for the screen's asynchronous loading, tapRow, drawer and yes act as the user,
 * and settle waits for background tasks. online keeps the network info in a static field between
 * going offline and coming back.
 */
package com.miraro.newclient2;

import static com.miraro.newclient2.MapTest.here;
import static com.miraro.newclient2.MapTest.mapOf;
import static com.miraro.newclient2.MapTest.message;
import static com.miraro.newclient2.MapTest.move;
import static com.miraro.newclient2.MapTest.shown;
import static com.miraro.newclient2.MapTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.model.Marker;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** mapaccepteds: my accepted meeting or meetings on the map. */
@RunWith(RobolectricTestRunner.class)
public class MapAcceptedsTest {
	/**
	 * The meeting place used by most tests; since a degree of latitude is about 111 km, small
	 * northward offsets from it give the distances checked below.
	 */
	static final double LAT = 52.52, LNG = 13.405;
	/**
	 * Set by online(false) and put back by online(true); it stays null until a test first goes
	 * offline.
	 */
	private static NetworkInfo network;

	/**
	 * Used also where no meeting exists, so it waits only for the progress bar to go; callers that
	 * expect rows must still call loaded.
	 */
	static mapaccepteds open() throws Exception {
		mapaccepteds s = Robolectric.buildActivity(mapaccepteds.class).setup().get();
		TestSupport.waitUntil(() -> s.findViewById(R.id.progressBarAccepteds).getVisibility() == View.GONE);
		return s;
	}

	static void loaded(mapaccepteds s) throws Exception {
		TestSupport.waitUntil(() -> s.findViewById(R.id.llUsersList3).getVisibility() == View.VISIBLE);
	}

	/** Taps the list's row as the user would. */
	static void tapRow(mapaccepteds s, int position) {
		ListView lv = (ListView) s.findViewById(R.id.listViewUsers3);
		// The row view comes straight from the adapter with no view to reuse, and the position
		// also serves as the row id.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
	}

	static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs what the button's handler posted before the test checks its
		// effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void online(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) TestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only going offline records the current network, so online(true) restores it; calling
		// online(true) first sets the network to null.
		if (!on) {
			network = cm.getActiveNetworkInfo();
		}
		shadowOf(cm).setActiveNetworkInfo(on ? network : null);
	}

	static void waitToast(int res) throws Exception {
		// Polls because the toast follows a background request; only the latest toast is compared,
		// so an earlier toast with the same text satisfies it at once.
		TestSupport.waitUntil(() -> text(res).equals(ShadowToast.getTextOfLatestToast()));
	}

	static AlarmManager alarms() {
		return (AlarmManager) TestSupport.app().getSystemService(Context.ALARM_SERVICE);
	}

	/** The backend marks a user not active (no call of the app does that). */
	static void inactive(Person p) throws Exception {
		// The class is looked up through the system class loader and reached by reflection, so
		// MODEL is read from that loader's copy of backend.Backend.
		Object model = ClassLoader.getSystemClassLoader().loadClass("backend.Backend").getField("MODEL").get(null);
		// The lookup and the change happen while holding the model's lock, so code synchronizing
		// on the model sees both or neither.
		synchronized (model) {
			Object u = model.getClass().getMethod("byId", int.class).invoke(model, Integer.parseInt(p.id));
			u.getClass().getField("active").setBoolean(u, false);
		}
	}

	/** Their photo on the backend, as their profile would have uploaded it. */
	static File photo(Person p) throws Exception {
		File f = new File(backend.Backend.imagesDir(), p.id + ".jpeg");
		// A blank 8 by 8 image stored where the backend keeps photos, named by the user's id; the
		// caller deletes the file.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpeg", f);
		return f;
	}

	@Test
	public void oneAcceptedMeeting() throws Exception {
		TestSupport.backend();
		Calendar past = Calendar.getInstance();
		past.add(Calendar.HOUR_OF_DAY, -1);
		// The meeting time is an hour ago as HH:MM, e.g. 14:05 when run at 15:05, so the alarm
		// checked at the end must be the next day's 14:05, within 24 hours from now.
		String time = String.format("%02d:%02d", past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE));
		Person ann = new Person("Ann", "f").me(), bob = new Person("Bob", "m");
		MapTest.meet(ann, bob, LAT, LNG, "at " + time + ". hi");
		// 0.018 degrees north is about 2.0 km, which is 1.2 miles, the two distance texts checked
		// below.
		here(LAT + 0.018, LNG);
		mapaccepteds s = open();
		loaded(s);
		assertEquals("Bob Test", shown(s, R.id.reqitemtvNameSurnameAge));
		assertEquals("id: " + bob.id, shown(s, R.id.reqitemid));
		assertEquals("at " + time + ". hi", shown(s, R.id.accitemtvtext));
		assertEquals("on way", shown(s, R.id.tvcond2));
		Marker place = mapOf(s, R.id.acmap).getMarkers().get(0);
		assertEquals(LAT, place.getPosition().latitude, 1e-9);
		assertEquals(text(R.string.meet_place_big), place.getTitle());
		TestSupport.waitUntil(() -> shown(s, R.id.TvMyDistance).equals("2.0 km"));
		assertEquals("1.2 miles", shown(s, R.id.TvMyDistanceMini));
		assertEquals(View.VISIBLE, s.findViewById(R.id.llResponseOffer).getVisibility());
		// Confirming toasts offer_accepted, restarts mapaccepteds and leaves an alarm for the
		// meeting time.
		s.findViewById(R.id.bConfirmOffer).performClick();
		waitToast(R.string.offer_accepted);
		assertEquals(mapaccepteds.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
		long now = System.currentTimeMillis();
		assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + 24 * 3600 * 1000L);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(time, String.format("%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));
	}

	@Test
	public void severalInActionAndFinish() throws Exception {
		TestSupport.backend();
		Person ann = new Person("Ann", "f").me().at(LAT, LNG), bob = new Person("Bob", "m").at(LAT, LNG), cy = new Person("Cy", "m");
		// Ann's tennis search later shows up in the share text; she accepts both Bob and Cy, Bob
		// answers and reports in action, and Cy is made inactive.
		ann.post("onsearch2.php", "search", "tennis");
		bob.ask(ann);
		cy.ask(ann);
		ann.accept(bob, "11", LAT, LNG, "");
		ann.accept(cy, "22", LAT, LNG, "");
		bob.post("responseoffer.php", "oemail", ann.email, "responsetooffer", "11");
		bob.post("inaction.php");
		inactive(cy);
		File[] photos = { photo(bob), photo(cy) };
		try {
			// About 0.1 km from the place.
			here(LAT + 0.001, LNG);
			mapaccepteds s = open();
			loaded(s);
			// Cy's row comes first and is shown first; tapping row 1 shows Bob, while tapping Cy's
			// row only toasts that he is not active.
			assertEquals(2, ((ListView) s.findViewById(R.id.listViewUsers3)).getAdapter().getCount());
			assertEquals("Cy Test", shown(s, R.id.reqitemtvNameSurnameAge));
			tapRow(s, 1);
			assertEquals("Bob Test", shown(s, R.id.reqitemtvNameSurnameAge));
			assertEquals("in action", shown(s, R.id.tvcond2));
			tapRow(s, 0);
			assertEquals(text(R.string.just_not_active), ShadowToast.getTextOfLatestToast());
			File dir = s.getDir("imageDir", Context.MODE_PRIVATE);
			// Backend photos end in .jpeg, while the copies saved in the app's private imageDir
			// end in .jpg.
			TestSupport.waitUntil(() -> new File(dir, bob.id + ".jpg").exists() && new File(dir, cy.id + ".jpg").exists());
			TestSupport.waitUntil(() -> shown(s, R.id.TvMyDistance).equals("0.1 km"));
			settle();
			// Two live fixes 70 s apart by both clocks, away and back; only after them is
			// bInAction expected to appear.
			move(LAT + 0.002, LNG, 70000);
			move(LAT + 0.001, LNG, 140000);
			TestSupport.waitUntil(() -> s.findViewById(R.id.bInAction).getVisibility() == View.VISIBLE);
			s.findViewById(R.id.bInAction).performClick();
			assertEquals(text(R.string.q_in_action), message(ShadowAlertDialog.getLatestAlertDialog()));
			yes();
			waitToast(R.string.in_action);
			assertEquals(View.VISIBLE, s.findViewById(R.id.bFinishMeeting).getVisibility());
			s.findViewById(R.id.bShareAction).performClick();
			// The share button starts a chooser, so the shared text sits inside its EXTRA_INTENT.
			Intent share = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("'tennis'"));
			// Finishing asks first, toasts on_finish_rate and goes to dashBoard; Ann may then rate
			// both Bob and Cy.
			s.findViewById(R.id.bFinishMeeting).performClick();
			yes();
			waitToast(R.string.on_finish_rate);
			assertEquals(dashBoard.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
			JSONObject rate = ann.post("allowed_rate.php");
			assertEquals("Bob", rate.getJSONObject("1").getString("name"));
			assertEquals("Cy", rate.getJSONObject("2").getString("name"));
		} finally {
			// Deleted even when an assertion fails, so the photos don't remain on the backend for
			// later tests.
			photos[0].delete();
			photos[1].delete();
		}
	}

	/** requestslist sets the meeting's alarm, as it does after ReqDialog sent a time. */
	static void alarmFromRequests() {
		// A meet_time extra makes requestslist schedule exactly one alarm, which later steps
		// expect to see cancelled.
		Robolectric.buildActivity(requestslist.class, new Intent(TestSupport.app(), requestslist.class).putExtra("meet_time", "23:59")).setup();
		assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());
	}

	/** Waits until no AsyncTask is queued or running and their results are delivered. */
	static void settle() throws Exception {
		// Equal task and completed counts on AsyncTask's shared pool mean nothing is queued or
		// running, though both counts are approximate; idling then delivers the results on the
		// main thread.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		TestSupport.waitUntil(() -> pool.getTaskCount() == pool.getCompletedTaskCount());
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void drawer(mapaccepteds s, int position) {
		ListView d = (ListView) s.findViewById(R.id.left_drawer);
		d.performItemClick(d.getAdapter().getView(position, null, d), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void groupAndLeave() throws Exception {
		TestSupport.backend();
		Person ann = new Person("Ann", "f").me(), bob = new Person("Bob", "m"), cy = new Person("Cy", "m");
		// Ann meets Bob, then Bob also accepts Cy, so Ann sees a group: Bob first with the
		// tvIsMore hint, and Cy pending in row 1.
		MapTest.meet(ann, bob, LAT, LNG, "");
		cy.ask(bob);
		bob.accept(cy, "22", LAT, LNG, "");
		alarmFromRequests();
		mapaccepteds s = open();
		loaded(s);
		assertEquals("Bob Test", shown(s, R.id.reqitemtvNameSurnameAge));
		assertEquals(View.VISIBLE, s.findViewById(R.id.tvIsMore).getVisibility());
		tapRow(s, 1);
		assertEquals("Cy Test", shown(s, R.id.reqitemtvNameSurnameAge));
		assertEquals("pending", shown(s, R.id.tvcond2));
		// Leaving cancels the event, returns to requestslist and removes the alarm; afterwards
		// Ann's getaccepteds answers with an error instead of a meeting.
		s.findViewById(R.id.bdelete).performClick();
		assertEquals(text(R.string.not_want_meet_q), message(ShadowAlertDialog.getLatestAlertDialog()));
		yes();
		waitToast(R.string.event_cancelled);
		assertEquals(requestslist.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
		assertEquals(7, ann.post("getaccepteds.php").getJSONObject("1").getInt("error"));
	}

	@Test
	public void drawerNavigationAndChat() throws Exception {
		TestSupport.backend();
		Person ann = new Person("Ann", "f").me(), bob = new Person("Bob", "m");
		bob.ask(ann);
		ann.accept(bob, "11", LAT, LNG, "");
		// About 0.5 km away, so in action ends in in_action_distance_error.
		here(LAT + 0.0045, LNG);
		mapaccepteds s = open();
		loaded(s);
		TestSupport.waitUntil(() -> shown(s, R.id.TvMyDistance).equals("0.5 km"));
		settle();
		move(LAT + 0.006, LNG, 70000);
		move(LAT + 0.0045, LNG, 140000);
		TestSupport.waitUntil(() -> s.findViewById(R.id.bInAction).getVisibility() == View.VISIBLE);
		s.findViewById(R.id.bInAction).performClick();
		yes();
		waitToast(R.string.in_action_distance_error);
		// Item 5 asks whether to navigate; yes opens directions from this phone's fix to the
		// meeting place and reminds the user to come back.
		drawer(s, 5);
		assertEquals(text(R.string.title_navigation), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		yes();
		Intent nav = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, nav.getAction());
		assertEquals("http://maps.google.com/maps?saddr=" + (LAT + 0.0045) + "," + LNG + "&daddr=" + LAT + "," + LNG, nav.getData().toString());
		assertEquals(text(R.string.not_forget_back), ShadowToast.getTextOfLatestToast());
		shadowOf(s).clickMenuItem(R.id.start_chat_icon);
		Intent chat = shadowOf(s).getNextStartedActivity();
		assertEquals(xmpp.class.getName(), chat.getComponent().getClassName());
		assertEquals(bob.id, chat.getStringExtra("oid"));
		// Position 5 is null because it opens the navigation dialog checked above rather than an
		// activity.
		Class<?>[] items = { dashBoard.class, profile.class, watchList.class, allowedRate.class, messages.class, null,
				requestslist.class, settings.class, help.class, introduction.class };
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null) {
				drawer(s, i);
				assertEquals(items[i].getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
			}
		}
	}

	@Test
	public void noMeetingWrongLoginOfflineNoLocation() throws Exception {
		TestSupport.backend();
		Person ann = new Person("Ann", "f").me();
		// With no meeting found, the alarm set here must be cleared and the go-back view shown
		// instead of the list.
		alarmFromRequests();
		mapaccepteds s = open();
		TestSupport.waitUntil(() -> s.findViewById(R.id.goBackAcc).getVisibility() == View.VISIBLE);
		assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
		assertEquals(View.GONE, s.findViewById(R.id.llUsersList3).getVisibility());
		settle();
		drawer(s, 5);
		assertEquals(text(R.string.nav_error_on_way), ShadowToast.getTextOfLatestToast());
		// A saved login with a wrong password makes loading end in the just_error2 dialog.
		TestSupport.saveLogin(ann.email, "wrong", ann.id);
		mapaccepteds wrong = open();
		TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(text(R.string.just_error2), message(ShadowAlertDialog.getLatestAlertDialog()));
		// Bob becomes this phone's user with a meeting, but no location was set, so the map holds
		// only the place marker and navigation toasts no_location.
		Person bob = new Person("Bob", "m").me(), cy = new Person("Cy", "m");
		cy.ask(bob);
		bob.accept(cy, "11", LAT, LNG, "");
		mapaccepteds noLocation = open();
		loaded(noLocation);
		settle();
		assertEquals(1, mapOf(noLocation, R.id.acmap).getMarkers().size());
		drawer(noLocation, 5);
		assertEquals(text(R.string.no_location), ShadowToast.getTextOfLatestToast());
		// Offline from the start, the screen shows no_internet at once, and its yes restarts
		// mapaccepteds.
		online(false);
		mapaccepteds offline = Robolectric.buildActivity(mapaccepteds.class).setup().get();
		assertEquals(text(R.string.no_internet), message(ShadowAlertDialog.getLatestAlertDialog()));
		yes();
		assertEquals(mapaccepteds.class.getName(), shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void offerAnswersAfterTheOtherLeft() throws Exception {
		TestSupport.backend();
		Person ann = new Person("Ann", "f").me(), bob = new Person("Bob", "m");
		MapTest.meet(ann, bob, LAT, LNG, "");
		mapaccepteds s = open();
		loaded(s);
		settle();
		online(false);
		s.findViewById(R.id.bConfirmOffer).performClick();
		assertEquals(text(R.string.no_internet), ShadowToast.getTextOfLatestToast());
		online(true);
		// After Bob's answer the meeting has changed, so confirm, reject and delete each toast
		// just_error_later and start nothing.
		bob.post("responserequest.php", "oemail", ann.email, "response", "33");
		s.findViewById(R.id.bConfirmOffer).performClick();
		waitToast(R.string.just_error_later);
		// Reset so the next wait can't be met by the identical toast already shown.
		ShadowToast.reset();
		s.findViewById(R.id.bRejectOffer).performClick();
		yes();
		waitToast(R.string.just_error_later);
		ShadowToast.reset();
		s.findViewById(R.id.bdelete).performClick();
		yes();
		waitToast(R.string.just_error_later);
		assertNull(shadowOf(s).getNextStartedActivity());
	}
}
