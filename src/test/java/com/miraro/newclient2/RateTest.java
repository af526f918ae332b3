/*
 * Robolectric tests for allowedRate, the list of people the phone's user may rate, and for
 * otherProfile's Rate button. met builds the precondition with four backend calls: a sets a
 * search, sends b a request, b accepts with response 11, and a finishes the meeting; each call's
 * success is asserted. rate posts a rating as another phone would. openRates waits for the list's
 * progress bar to hide, row builds a fresh row view through the adapter, and stars fires the
 * rating bar's listener directly with fromUser true, as a touch would.
 */
package com.miraro.newclient2;

import static com.miraro.newclient2.HelpTest.started;
import static com.miraro.newclient2.ProfileTest.me;
import static com.miraro.newclient2.ProfileTest.open;
import static com.miraro.newclient2.ProfileTest.text;
import static com.miraro.newclient2.ProfileTest.visibility;
import static com.miraro.newclient2.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** allowedRate, and otherProfile's Rate button. */
@RunWith(RobolectricTestRunner.class)
public class RateTest {

	/** a asks b (for want), b accepts, a finishes: a FINISHED meeting, so that they may rate each other. Users are "email id" with password "pw". */
	static void met(String[] a, String[] b, String want) throws Exception {
		// The search word becomes the meeting's category, which later shows in rows and in
		// getrates.
		post("onsearch2.php", "email", a[0], "password", "pw", "search", want);
		// error 0 means the request went through.
		assertEquals(0, post("sendrequest.php", "email", a[0], "password", "pw", "oemail", b[0]).getInt("error"));
		assertEquals(0, post("responserequest.php", "email", b[0], "password", "pw", "oemail", a[0], "response", "11",
				"meetlatitude", "44.43", "meetlongitude", "26.1").getInt("error"));
		// new_finish answers truefalse true when the meeting is finished.
		assertEquals(true, post("new_finish.php", "email", a[0], "password", "pw", "oemail", b[0]).getBoolean("truefalse"));
	}

	/** rater rates o from another phone, as allowedRate sends it. */
	static boolean rate(String[] rater, String[] o, int stars) throws Exception {
		// The stars go as decimal text in "response"; the result is the answer's truefalse.
		return post("rate.php", "email", rater[0], "password", "pw", "oemail", o[0], "oid", o[1], "response", stars + "").getBoolean("truefalse");
	}

	private static allowedRate openRates() throws Exception {
		final allowedRate a = Robolectric.buildActivity(allowedRate.class).setup().get();
		waitUntil(() -> a.findViewById(R.id.progressBarSearch1).getVisibility() == View.GONE);
		return a;
	}

	private static View row(allowedRate a, int position) {
		ListView lv = a.findViewById(R.id.listView11);
		return lv.getAdapter().getView(position, null, lv);
	}

	private static String rowText(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void stars(View row, float stars) {
		RatingBar rb = row.findViewById(R.id.ratingBar211);
		// The listener is called directly with fromUser true, so the app treats the change as a
		// user's touch.
		rb.getOnRatingBarChangeListener().onRatingChanged(rb, stars, true);
	}

	@Test
	public void allowedRateRatesAndSkipsThePeopleIMet() throws Exception {
		String[] me = me("Rae", "f");
		String[] sam = newUser("Sam", "m", "pw").split(" "), tia = newUser("Tia", "f", "pw").split(" ");
		met(me, sam, "tennis");
		met(tia, me, "chess");
		final allowedRate a = openRates();
		ListView lv = a.findViewById(R.id.listView11);
		// Two people: Sam, whom Rae asked, and Tia, who asked Rae; Tia's row comes first.
		assertEquals(2, lv.getAdapter().getCount());
		View tiaRow = row(a, 0), samRow = row(a, 1);
		assertEquals("Tia  ", rowText(tiaRow, R.id.itemtvName));
		assertEquals("   -   chess", rowText(tiaRow, R.id.tvSearch1));
		assertEquals(sam[0], rowText(samRow, R.id.itememail));
		// Rating Sam removes his row at once. The backend later holds 4 for tennis, so 3.6 stars
		// arrive as 4.
		stars(samRow, 3.6f);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals(tia[0], rowText(row(a, 0), R.id.itememail));
		// ibRemove drops Tia without rating her, and the list is then empty.
		row(a, 0).findViewById(R.id.ibRemove).performClick();
		assertEquals(0, lv.getAdapter().getCount());
		waitUntil(() -> a.getString(R.string.no_alloweds_rate2).equals(text(a, R.id.tvSearchError)));
		assertEquals(View.VISIBLE, visibility(a, R.id.errorLayout));
		// Tia reads Sam's rates: entry "1" has category tennis and rating 4.
		JSONObject samRates = post("getrates.php", "email", tia[0], "password", "pw", "oemail", sam[0]);
		assertEquals("tennis", samRates.getJSONObject("1").getString("category"));
		assertEquals(4, samRates.getJSONObject("1").getInt("rating"));
		// Tia received no rating, so the answer has no entries.
		assertEquals(0, post("getrates.php", "email", sam[0], "password", "pw", "oemail", tia[0]).length());
		HelpTest.button(a, "Back").performClick();
		assertEquals(dashBoard.class.getName(), started(a));
	}

	@Test
	public void allowedRateWithNobodyOfflineOrRefused() throws Exception {
		String[] me = me("Uma", "f");
		String[] vic = newUser("Vic", "m", "pw").split(" ");
		allowedRate a = openRates();
		assertEquals(View.VISIBLE, visibility(a, R.id.errorLayout));
		assertEquals(a.getString(R.string.no_alloweds_rate), text(a, R.id.tvSearchError));
		met(vic, me, "chess");
		final allowedRate a2 = openRates();
		assertEquals(vic[0], rowText(row(a2, 0), R.id.itememail)); // one person: the flat answer
		View vicRow = row(a2, 0);
		// Rae rates Vic first from another phone, so the app's own rating is refused and shows
		// just_error2.
		rate(me, vic, 5); // from another phone first
		stars(vicRow, 2);
		waitUntil(() -> a2.getString(R.string.just_error2).equals(ShadowToast.getTextOfLatestToast()));
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		// Offline is noticed at creation, so no waiting is needed.
		allowedRate a3 = Robolectric.buildActivity(allowedRate.class).setup().get();
		assertEquals(View.VISIBLE, visibility(a3, R.id.RetryLayout3));
		assertEquals(a3.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rateButtonOnlyForSomeoneIMayRate() throws Exception {
		String[] me = me("Wes", "m");
		String[] xia = newUser("Xia", "f", "pw").split(" "), yul = newUser("Yul", "m", "pw").split(" ");
		met(me, xia, "walk");
		final otherProfile p = open(xia[0]);
		// The button appears only after allowed_rate.php has answered yes.
		waitUntil(() -> visibility(p, R.id.bRateUserButton) == View.VISIBLE);
		p.findViewById(R.id.bRateUserButton).performClick();
		assertEquals(allowedRate.class.getName(), started(p));
		final otherProfile p2 = open(yul[0]);
		// the photo is asked for after allowed_rate.php, one call at a time
		waitUntil(() -> ((ImageView) p2.findViewById(R.id.imageView1)).getDrawable() != null);
		// Wes never met Yul, so Wes may not rate him.
		assertEquals(View.GONE, visibility(p2, R.id.bRateUserButton));
	}
}
