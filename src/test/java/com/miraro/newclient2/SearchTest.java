/*
 * Robolectric tests for the dashboard and search screens, run against the backend that TestSupport
 * starts. Each test registers and logs in a user whose phone sits at a random place. It then
 * creates other users through the same HTTP calls another phone would make, placing them at small
 * latitude offsets so their distance and order are known. After building a screen, a test waits
 * for the app's background work with waitUntil, taps views, and checks the activities, dialogs and
 * toasts that follow. Helpers such as other, rated, openRow and send are shared by several tests
 * and rely on the fixed passwords pw1 and pw2.
 */
package com.miraro.newclient2;

import static com.miraro.newclient2.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/**
	 * Backend id of the logged-in user, taken from the second half of newUser's "email id" answer;
	 * tests look for it in JSON answers and in the extras the screens pass on.
	 */
	private String myId;
	/** Each test meets its people at a place of its own, so the others' people (all near) come later. */
	private double lat0 = -60 + Math.random() * 120, lng0 = -170 + Math.random() * 340;

	/**
	 * Runs before every test. newUser's answer is split so the email, password and id are stored
	 * where the app reads its login, and the phone's last known position is set to this test's
	 * place.
	 */
	@Before
	public void setUp() throws Exception {
		backend();
		String[] me = newUser("Mia", "f", "pw1").split(" ");
		saveLogin(me[0], "pw1", me[1]);
		myId = me[1];
		at(lat0, lng0);
	}

	/**
	 * Sets the GPS last known location the screens will read, stamped with the current time. A
	 * later call replaces it; offlineRetryAndNoLocation clears it to null instead.
	 */
	static void at(double lat, double lng) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		loc.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
	}

	/** Another user at a place who searched for a want; returns "email id". */
	static String other(String name, String want, double lat, double lng) throws Exception {
		// Every other user shares password pw2, which later calls made as that user must pass
		// back.
		String u = newUser(name, "m", "pw2");
		String email = u.split(" ")[0];
		// Posts the place and then the want as that user's phone would. The offset from lat0 sets
		// the distance at about 111 m per 0.001 degree, which the screens show rounded, so 0.001
		// appears as 0.1 km.
		post("postcoarselocation.php", "email", email, "password", "pw2", "latitude", "" + lat, "longitude", "" + lng);
		post("onsearch2.php", "email", email, "password", "pw2", "search", want);
		return u;
	}

	/**
	 * Sends a down and an up at one point, 50 ms apart, through the list's own touch handling. y
	 * is the child's vertical middle in the list's coordinates, and x picks which part of the card
	 * is hit; 10 and 300 lead to different screens.
	 */
	static void tap(RecyclerView rv, View child, float x) {
		long t = SystemClock.uptimeMillis();
		float y = child.getTop() + child.getHeight() / 2f;
		rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * Searches only the children currently laid out, so it returns null until the card is bound or
	 * while it is scrolled out of view, which lets waitUntil poll on it.
	 */
	static View card(RecyclerView rv, String name) {
		for (int i = 0; i < rv.getChildCount(); i++) {
			View c = rv.getChildAt(i);
			if (((TextView) c.findViewById(R.id.itemtvName)).getText().toString().equals(name)) return c;
		}
		return null;
	}

	/**
	 * pos is a child index of the ListView, so it is a row's place on screen, not its adapter
	 * position; the two agree only while the list is not scrolled.
	 */
	static String rowText(ListView lv, int pos, int id) {
		return ((TextView) lv.getChildAt(pos).findViewById(id)).getText().toString();
	}

	/**
	 * The logged-in user and a nearby favourite both want Chess, and a third user 0.01 degrees
	 * away wants Tennis. The favourite's card should carry the list_users label, show 0.1 km and
	 * the shared want, and have no votes, while the other card hides the shared-want line.
	 */
	@Test
	public void dashBoardCardsAndFilter() throws Exception {
		post("onsearch2.php", "email", prefs().getString("email", ""), "password", "pw1", "search", "Chess");
		String fav = other("Fay", "Chess", lat0 + 0.001, lng0);
		other("Gus", "Tennis", lat0 + 0.01, lng0);
		post("addfavourite.php", "email", prefs().getString("email", ""), "password", "pw1", "oemail", fav.split(" ")[1]);
		final Activity a = Robolectric.buildActivity(dashBoard.class).setup().get();
		// getNextStartedService returns started services in order, so these two lines also check
		// that service1 starts before xmppBackground.
		assertEquals(service1.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
		assertEquals(xmppBackground.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
		final RecyclerView rv = (RecyclerView) a.findViewById(R.id.my_recycler_view);
		// Cards come from background work, so this waits for the Tennis user's card before either
		// card is read.
		waitUntil(() -> card(rv, "Gus") != null);
		View fay = card(rv, "Fay"), gus = card(rv, "Gus");
		assertEquals(a.getString(R.string.list_users), text(fay, R.id.tv_all_users));
		assertEquals(a.getString(R.string.all_users), text(gus, R.id.tv_all_users));
		assertEquals("0.1 km", text(fay, R.id.tvKm));
		assertEquals("also likes Chess", text(fay, R.id.idAlsoLikes));
		assertEquals(View.GONE, gus.findViewById(R.id.idAlsoLikes).getVisibility());
		assertEquals("Not voted yet", text(fay, R.id.tvIsTotal));
		assertEquals(R.drawable.online_drawable, shadowOf(fay.findViewById(R.id.imageViewOnlineAway).getBackground()).getCreatedFromResId());
		// A tap near the left edge opens that user's profile, passing the id half of "email id" as
		// oemail.
		tap(rv, fay, 10);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(otherProfile.class.getName(), i.getComponent().getClassName());
		assertEquals(fav.split(" ")[1], i.getStringExtra("oemail"));
		// A tap farther right opens the request dialog instead. Idling first runs its fragment
		// transaction, so the dialog, titled with the name and the surname Test from newUser, can
		// be found.
		tap(rv, gus, 300);
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dlg = (DialogFragment) a.getFragmentManager().findFragmentByTag("dlg");
		assertEquals("Gus Test", shadowOf(dlg.getDialog()).getTitle());
		// A filter dialog is also showing on this screen; picking chess starts the search screen
		// with a full sentence as the query.
		DialogFragment filter = (DialogFragment) a.getFragmentManager().findFragmentByTag("filter");
		filter.getDialog().findViewById(R.id.act_chess).performClick();
		i = shadowOf(a).getNextStartedActivity();
		assertEquals(search.class.getName(), i.getComponent().getClassName());
		assertEquals("I want to play Chess", i.getStringExtra("search"));
		// The filter must be gone before bFilter is clicked, or the lookup that follows could
		// return the old dialog.
		waitUntil(() -> a.getFragmentManager().findFragmentByTag("filter") == null);
		a.findViewById(R.id.bFilter).performClick();
		waitUntil(() -> a.getFragmentManager().findFragmentByTag("filter") != null);
		TextView typed = (TextView) ((DialogFragment) a.getFragmentManager().findFragmentByTag("filter")).getDialog()
				.findViewById(R.id.searchView1);
		typed.setText("Kites");
		// Text typed in the filter's search field is passed on unchanged when the keyboard's
		// search action fires.
		typed.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("Kites", shadowOf(a).getNextStartedActivity().getStringExtra("search"));
	}

	/**
	 * Reads a TextView's text by id inside a card or dialog. A missing id, or a view that is not a
	 * TextView, fails the test with an exception.
	 */
	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * The first dashboard shows the intro dialog, and its video and document buttons start
	 * introduction and help without closing it. After OK removes it, a second dashboard in the
	 * same test shows the filter and no intro, so having seen the intro is remembered.
	 */
	@Test
	public void introShowsOnceAndItsButtonsWork() throws Exception {
		Activity a = Robolectric.buildActivity(dashBoard.class).setup().get();
		DialogFragment intro = (DialogFragment) a.getFragmentManager().findFragmentByTag("intro");
		intro.getDialog().findViewById(R.id.b_intro_vid).performClick();
		assertEquals(introduction.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		intro.getDialog().findViewById(R.id.b_intro_doc).performClick();
		assertEquals(help.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		intro.getDialog().findViewById(R.id.b_intro_ok).performClick();
		// Dismissal is a fragment transaction, so the main looper is idled before checking that
		// the tag is gone.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(a.getFragmentManager().findFragmentByTag("intro"));
		Activity again = Robolectric.buildActivity(dashBoard.class).setup().get();
		assertNotNull(again.getFragmentManager().findFragmentByTag("filter"));
		assertNull(again.getFragmentManager().findFragmentByTag("intro"));
	}

	/**
	 * Of three users near this test's place, two have wants that contain the query, so two rows
	 * appear, nearest first. 0.009 degrees shows as 1.0 km and comes before 0.018 degrees, about
	 * 2.0 km.
	 */
	@Test
	public void searchFindsMatchesNearestFirst() throws Exception {
		// The nanoTime suffix makes the want unique in a backend shared by all tests.
		// w.substring(4) drops Kite, so Tennis plus the same digits is a second unique want that
		// does not contain w.
		final String w = "Kite" + System.nanoTime();
		String bo = other("Bo", w + " club", lat0 + 0.018, lng0);
		other("Cy", w, lat0 + 0.009, lng0);
		other("Di", "Tennis" + w.substring(4), lat0 + 0.001, lng0);
		Intent in = new Intent(app(), search.class).putExtra("search", w);
		final search s = Robolectric.buildActivity(search.class, in).setup().get();
		final ListView lv = (ListView) s.findViewById(R.id.listView11);
		waitUntil(() -> lv.getChildCount() == 2);
		assertEquals("Cy", rowText(lv, 0, R.id.itemtvName));
		assertEquals("1.0 km", rowText(lv, 0, R.id.tvKm));
		assertEquals("Bo", rowText(lv, 1, R.id.itemtvName));
		// my search became my want: Bo finds me
		String found = post("onsearch2.php", "email", bo.split(" ")[0], "password", "pw2", "search", w).toString();
		// The trailing comma in the pattern stops myId from matching a longer id that starts with
		// the same digits.
		assertTrue(found, found.contains("\"id\":" + myId + ","));
		((SearchView) s.findViewById(R.id.etSearch)).setQuery("Tennis" + w.substring(4), true);
		// Submitting a new query from the search view reloads the list, leaving only the user
		// whose want is the Tennis string.
		waitUntil(() -> lv.getChildCount() == 1 && rowText(lv, 0, R.id.itemtvName).equals("Di"));
		// A user added after the list loaded shows up only after the refresh menu item. At 0.0001
		// degrees it is the nearest, so it becomes row 0.
		other("Ed", "Tennis" + w.substring(4), lat0 + 0.0001, lng0);
		shadowOf(s).clickMenuItem(R.id.action_refresh);
		waitUntil(() -> lv.getChildCount() == 2 && rowText(lv, 0, R.id.itemtvName).equals("Ed"));
		// Drawer positions 0 to 8 must open these screens in this order; reordering the drawer
		// means reordering this array.
		Class<?>[] screens = { dashBoard.class, profile.class, watchList.class, messages.class, mapaccepteds.class,
				requestslist.class, settings.class, help.class, introduction.class };
		ListView drawer = (ListView) s.findViewById(R.id.left_drawer);
		for (int i = 0; i < screens.length; i++) {
			shadowOf(drawer).performItemClick(i);
			assertEquals(screens[i].getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		}
	}

	/** Someone met the user (as "email id", password pw) for a category and gave them stars. */
	static void rated(String who, String pw, String category, int stars) throws Exception {
		// who is the rated user's "email id". Each call makes a new rater, so repeated calls add
		// ratings from different people.
		String[] w = who.split(" "), r = newUser("Rae", "f", "pw3").split(" ");
		// The rater searches the given category, which need not be the rated user's want;
		// dialogShowsRatingAndSendsRequest rates under Golf while searching a kite want.
		post("onsearch2.php", "email", r[0], "password", "pw3", "search", category);
		post("sendrequest.php", "email", r[0], "password", "pw3", "oemail", w[1]);
		// The rated user answers the rater's request twice, first with response 11 and the meet
		// coordinates, then with 33 and inaction. Only after that does the rater post the stars.
		post("responserequest.php", "email", w[0], "password", pw, "oemail", r[1], "response", "11",
				"meetlatitude", "182", "meetlongitude", "182");
		post("responserequest.php", "email", w[0], "password", pw, "oemail", r[1], "response", "33", "inaction", "1");
		post("rate.php", "email", r[0], "password", "pw3", "oid", w[1], "response", "" + stars);
	}

	/** search opened with a query, once its rows are there. */
	static search searchFor(String w, final int rows) throws Exception {
		final search s = Robolectric.buildActivity(search.class, new Intent(app(), search.class).putExtra("search", w)).setup().get();
		final ListView lv = (ListView) s.findViewById(R.id.listView11);
		waitUntil(() -> lv.getChildCount() == rows);
		return s;
	}

	/** Taps a result row; returns the dialog it opens. */
	static Dialog openRow(search s, int row) {
		// Idling after the click runs the fragment transaction that adds the dialog tagged dlg;
		// without it the lookup below returns null.
		shadowOf((ListView) s.findViewById(R.id.listView11)).performItemClick(row);
		shadowOf(Looper.getMainLooper()).idle();
		return ((DialogFragment) s.getFragmentManager().findFragmentByTag("dlg")).getDialog();
	}

	/** Sends a request from the dialog and waits for its answer: an alert's message or a toast. */
	static String send(Dialog d) throws Exception {
		// The latest alert is remembered and toasts are reset, so only an alert or toast caused by
		// this click ends the wait. Comparing by identity, not by message, tells a new alert from
		// the old one.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		ShadowToast.reset();
		d.findViewById(R.id.bReq).performClick();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before || ShadowToast.getTextOfLatestToast() != null);
		// On a toast the request dialog is closed with Cancel; on an alert the alert is closed
		// with its negative button. Both paths idle the looper so the next openRow starts clean.
		if (ShadowToast.getTextOfLatestToast() != null) {
			d.findViewById(R.id.bCancel).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			return ShadowToast.getTextOfLatestToast();
		}
		AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
		String m = shadowOf(a).getMessage().toString();
		a.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return m;
	}

	/**
	 * One nearby user has a single 4-star rating, given under Golf. The dialog shows 0.1 km for
	 * 0.001 degrees and that 4 under the total_ratings label, so it shows the overall rating
	 * rather than one for the searched want.
	 */
	@Test
	public void dialogShowsRatingAndSendsRequest() throws Exception {
		String w = "Kite" + System.nanoTime();
		String bo = other("Bo", w, lat0 + 0.001, lng0);
		rated(bo, "pw2", "Golf", 4);
		search s = searchFor(w, 1);
		Dialog d = openRow(s, 0);
		assertEquals("Bo Test", shadowOf(d).getTitle());
		assertEquals("0.1 km", ((TextView) d.findViewById(R.id.tvOdistance)).getText().toString());
		assertEquals(4f, ((RatingBar) d.findViewById(R.id.ratingBar113)).getRating(), 0.01);
		assertEquals(s.getString(R.string.total_ratings), ((TextView) d.findViewById(R.id.tvIsTotal3)).getText().toString());
		((EditText) d.findViewById(R.id.etMessage)).setText("Fly at noon?");
		assertEquals(s.getString(R.string.req_sent2), send(d));
		// The message typed in the dialog reaches the other user's request list together with this
		// user's id.
		String reqs = post("getrequests.php", "email", bo.split(" ")[0], "password", "pw2").toString();
		assertTrue(reqs, reqs.contains("\"texts1\":\"Fly at noon?\"") && reqs.contains("\"id\":" + myId + ","));
		// The dialog is reopened because send closed it. Its hangout button opens xmpp with the
		// other user's id and first name, and its profile button opens otherProfile.
		d = openRow(s, 0);
		d.findViewById(R.id.bHangout).performClick();
		Intent chat = shadowOf(s).getNextStartedActivity();
		assertEquals(xmpp.class.getName(), chat.getComponent().getClassName());
		assertEquals(bo.split(" ")[1], chat.getStringExtra("oid"));
		assertEquals("Bo", chat.getStringExtra("oName"));
		d.findViewById(R.id.bProfile).performClick();
		Intent profile = shadowOf(s).getNextStartedActivity();
		assertEquals(otherProfile.class.getName(), profile.getComponent().getClassName());
		assertEquals(bo.split(" ")[1], profile.getStringExtra("oemail"));
	}

	/**
	 * Rows 0 to 2 are the users at 0.001, 0.002 and 0.003 degrees. A first request to row 0 is
	 * sent and a second is refused as already sent. Row 1 has already sent this user a request and
	 * row 2 reported this user as spam, and each gives its own message. Once two more users report
	 * spam, even row 0 answers account_blocked.
	 */
	@Test
	public void sendRequestAnswers() throws Exception {
		String w = "Kite" + System.nanoTime(), me = prefs().getString("email", "");
		String bo = other("Bo", w, lat0 + 0.001, lng0), cy = other("Cy", w, lat0 + 0.002, lng0),
				di = other("Di", w, lat0 + 0.003, lng0);
		post("sendrequest.php", "email", cy.split(" ")[0], "password", "pw2", "oemail", myId);
		post("spamuser.php", "email", di.split(" ")[0], "password", "pw2", "oemail", myId);
		search s = searchFor(w, 3);
		assertEquals(s.getString(R.string.req_sent2), send(openRow(s, 0)));
		assertEquals(s.getString(R.string.req_already_sent), send(openRow(s, 0)));
		assertEquals(s.getString(R.string.req_could_not_send), send(openRow(s, 1)));
		assertEquals(s.getString(R.string.req_not_sent_spam), send(openRow(s, 2)));
		post("spamuser.php", "email", bo.split(" ")[0], "password", "pw2", "oemail", myId);
		post("spamuser.php", "email", cy.split(" ")[0], "password", "pw2", "oemail", myId);
		assertEquals(s.getString(R.string.account_blocked), send(openRow(s, 0)));
		// the dialog is closed while its request runs
		Dialog d = openRow(s, 0);
		// pb is taken before the dialog goes away. Cancel right after bReq dismisses the dialog
		// while its request is in flight, and executePendingTransactions applies the dismissal at
		// once, so the wait checks that the bar still ends hidden when the answer reaches a closed
		// dialog.
		final View pb = d.findViewById(R.id.progressBarSendReqDialog);
		d.findViewById(R.id.bReq).performClick();
		d.findViewById(R.id.bCancel).performClick();
		s.getFragmentManager().executePendingTransactions();
		waitUntil(() -> pb.getVisibility() == View.GONE);
	}

	/**
	 * With no active network, both screens show the retry layout and search toasts no_internet.
	 * Once the saved network is put back, the dashboard's retry button and search's onRetry reload
	 * both. Last, with no known location, a new search screen asks for location access in an
	 * alert.
	 */
	@Test
	public void offlineRetryAndNoLocation() throws Exception {
		other("Bo", "Chess", lat0 + 0.001, lng0);
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the same connected state can be restored before retrying.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		final Activity a = Robolectric.buildActivity(dashBoard.class).setup().get();
		final search s = Robolectric.buildActivity(search.class, new Intent(app(), search.class).putExtra("search", "Chess")).setup().get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.RetryLayout).getVisibility());
		assertEquals(View.VISIBLE, s.findViewById(R.id.RetryLayout).getVisibility());
		assertEquals(s.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(online);
		a.findViewById(R.id.bRetry).performClick();
		// onRetry is called directly with a null view, so the handler has to work without its
		// argument.
		s.onRetry(null);
		final RecyclerView rv = (RecyclerView) a.findViewById(R.id.my_recycler_view);
		final ListView lv = (ListView) s.findViewById(R.id.listView11);
		// Checks for more than zero rows rather than an exact count, since Chess users from other
		// tests live in the same backend.
		waitUntil(() -> card(rv, "Bo") != null && lv.getChildCount() > 0);
		assertEquals(View.GONE, a.findViewById(R.id.RetryLayout).getVisibility());
		assertEquals(View.GONE, s.findViewById(R.id.RetryLayout).getVisibility());
		// Clearing the last known fix leaves the next screen with no location at all.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		Robolectric.buildActivity(search.class, new Intent(app(), search.class).putExtra("search", "Chess")).setup();
		assertEquals(app().getString(R.string.turn_loc_access), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/**
	 * A query nobody has wanted gives the no_people_search text and a filter dialog tagged dlg2. A
	 * second empty search must not add another one, so exactly one FilterDialog fragment is
	 * counted. Choosing golf there starts search again with a query.
	 */
	@Test
	public void noResultShowsFilterOnceAndItsChoiceSearches() throws Exception {
		final search s = Robolectric.buildActivity(search.class, new Intent(app(), search.class).putExtra("search", "Zq" + System.nanoTime())).setup().get();
		final TextView error = (TextView) s.findViewById(R.id.tvSearchError);
		waitUntil(() -> error.getText().toString().equals(s.getString(R.string.no_people_search))
				&& s.getFragmentManager().findFragmentByTag("dlg2") != null);
		((SearchView) s.findViewById(R.id.etSearch)).setQuery("Zr" + System.nanoTime(), true);
		// Waiting for the progress bar to hide makes sure the second search has finished before
		// the fragments are counted.
		waitUntil(() -> !s.findViewById(R.id.progressBarSearch1).isShown());
		DialogFragment filter = (DialogFragment) s.getFragmentManager().findFragmentByTag("dlg2");
		int filters = 0;
		for (android.app.Fragment f : s.getFragmentManager().getFragments()) filters += f instanceof FilterDialog ? 1 : 0;
		assertEquals(1, filters);
		filter.getDialog().findViewById(R.id.act_golf).performClick();
		Intent i = shadowOf(s).getNextStartedActivity();
		assertEquals(search.class.getName(), i.getComponent().getClassName());
		assertNotNull(i.getStringExtra("search"));
	}
}
