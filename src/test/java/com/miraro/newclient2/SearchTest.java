package com.miraro.newclient2;

import static com.miraro.newclient2.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private String myId;
	/** Each test meets its people at a place of its own, so the others' people (all near) come later. */
	private double lat0 = -60 + Math.random() * 120, lng0 = -170 + Math.random() * 340;

	@Before
	public void setUp() throws Exception {
		backend();
		String[] me = newUser("Mia", "f", "pw1").split(" ");
		saveLogin(me[0], "pw1", me[1]);
		myId = me[1];
		at(lat0, lng0);
	}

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
		String u = newUser(name, "m", "pw2");
		String email = u.split(" ")[0];
		post("postcoarselocation.php", "email", email, "password", "pw2", "latitude", "" + lat, "longitude", "" + lng);
		post("onsearch2.php", "email", email, "password", "pw2", "search", want);
		return u;
	}

	static void tap(RecyclerView rv, View child, float x) {
		long t = SystemClock.uptimeMillis();
		float y = child.getTop() + child.getHeight() / 2f;
		rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	static View card(RecyclerView rv, String name) {
		for (int i = 0; i < rv.getChildCount(); i++) {
			View c = rv.getChildAt(i);
			if (((TextView) c.findViewById(R.id.itemtvName)).getText().toString().equals(name)) return c;
		}
		return null;
	}

	static String rowText(ListView lv, int pos, int id) {
		return ((TextView) lv.getChildAt(pos).findViewById(id)).getText().toString();
	}

	@Test
	public void dashBoardCardsAndFilter() throws Exception {
		post("onsearch2.php", "email", prefs().getString("email", ""), "password", "pw1", "search", "Chess");
		String fav = other("Fay", "Chess", lat0 + 0.001, lng0);
		other("Gus", "Tennis", lat0 + 0.01, lng0);
		post("addfavourite.php", "email", prefs().getString("email", ""), "password", "pw1", "oemail", fav.split(" ")[1]);
		final Activity a = Robolectric.buildActivity(dashBoard.class).setup().get();
		final RecyclerView rv = (RecyclerView) a.findViewById(R.id.my_recycler_view);
		waitUntil(() -> card(rv, "Gus") != null);
		View fay = card(rv, "Fay"), gus = card(rv, "Gus");
		assertEquals(a.getString(R.string.list_users), text(fay, R.id.tv_all_users));
		assertEquals(a.getString(R.string.all_users), text(gus, R.id.tv_all_users));
		assertEquals("0.1 km", text(fay, R.id.tvKm));
		assertEquals("also likes Chess", text(fay, R.id.idAlsoLikes));
		assertEquals(View.GONE, gus.findViewById(R.id.idAlsoLikes).getVisibility());
		assertEquals("Not voted yet", text(fay, R.id.tvIsTotal));
		assertEquals(R.drawable.online_drawable, shadowOf(fay.findViewById(R.id.imageViewOnlineAway).getBackground()).getCreatedFromResId());
		tap(rv, fay, 10);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(otherProfile.class.getName(), i.getComponent().getClassName());
		assertEquals(fav.split(" ")[1], i.getStringExtra("oemail"));
		tap(rv, gus, 300);
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dlg = (DialogFragment) a.getFragmentManager().findFragmentByTag("dlg");
		assertEquals("Gus Test", shadowOf(dlg.getDialog()).getTitle());
		DialogFragment filter = (DialogFragment) a.getFragmentManager().findFragmentByTag("filter");
		filter.getDialog().findViewById(R.id.act_chess).performClick();
		i = shadowOf(a).getNextStartedActivity();
		assertEquals(search.class.getName(), i.getComponent().getClassName());
		assertEquals("I want to play Chess", i.getStringExtra("search"));
		waitUntil(() -> a.getFragmentManager().findFragmentByTag("filter") == null);
		a.findViewById(R.id.bFilter).performClick();
		waitUntil(() -> a.getFragmentManager().findFragmentByTag("filter") != null);
		TextView typed = (TextView) ((DialogFragment) a.getFragmentManager().findFragmentByTag("filter")).getDialog()
				.findViewById(R.id.searchView1);
		typed.setText("Kites");
		typed.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("Kites", shadowOf(a).getNextStartedActivity().getStringExtra("search"));
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void introShowsOnceAndItsButtonsWork() throws Exception {
		Activity a = Robolectric.buildActivity(dashBoard.class).setup().get();
		DialogFragment intro = (DialogFragment) a.getFragmentManager().findFragmentByTag("intro");
		intro.getDialog().findViewById(R.id.b_intro_vid).performClick();
		assertEquals(introduction.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		intro.getDialog().findViewById(R.id.b_intro_doc).performClick();
		assertEquals(help.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		intro.getDialog().findViewById(R.id.b_intro_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(a.getFragmentManager().findFragmentByTag("intro"));
		Activity again = Robolectric.buildActivity(dashBoard.class).setup().get();
		assertNotNull(again.getFragmentManager().findFragmentByTag("filter"));
		assertNull(again.getFragmentManager().findFragmentByTag("intro"));
	}

	@Test
	public void searchFindsMatchesNearestFirst() throws Exception {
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
		assertTrue(found, found.contains("\"id\":" + myId + ","));
		((SearchView) s.findViewById(R.id.etSearch)).setQuery("Tennis" + w.substring(4), true);
		waitUntil(() -> lv.getChildCount() == 1 && rowText(lv, 0, R.id.itemtvName).equals("Di"));
		other("Ed", "Tennis" + w.substring(4), lat0 + 0.0001, lng0);
		shadowOf(s).clickMenuItem(R.id.action_refresh);
		waitUntil(() -> lv.getChildCount() == 2 && rowText(lv, 0, R.id.itemtvName).equals("Ed"));
		Class<?>[] screens = { dashBoard.class, profile.class, watchList.class, messages.class, mapaccepteds.class,
				requestslist.class, settings.class, help.class, introduction.class };
		ListView drawer = (ListView) s.findViewById(R.id.left_drawer);
		for (int i = 0; i < screens.length; i++) {
			shadowOf(drawer).performItemClick(i);
			assertEquals(screens[i].getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
