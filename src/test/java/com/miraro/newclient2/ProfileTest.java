/*
 * Robolectric tests for the otherProfile and profile screens, run against the test backend. Each
 * test starts from me, which runs backend() and saves a fresh user as the phone's login. Other
 * users come from newUser, and otherProfile is opened with an intent carrying their oemail. The
 * screens load through background calls, so every check first waits through waitUntil for a
 * visible sign that loading ended. Offline cases set the ConnectivityManager's active network to
 * null and back. Some tests make the backend refuse a login, either with a wrong saved password or
 * by clearing the password in the backend's model through reflection.
 */
package com.miraro.newclient2;

import static com.miraro.newclient2.HelpTest.started;
import static com.miraro.newclient2.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** otherProfile and profile. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/** Logs in a new user ("email id"). */
	static String[] me(String name, String gender) throws Exception {
		backend();
		// newUser answers "email id", split into {email, id}.
		String[] u = newUser(name, gender, "pw").split(" ");
		saveLogin(u[0], "pw", u[1]);
		return u;
	}

	static otherProfile open(String oemail) {
		// setup() runs the activity through create, start and resume, so its load has already
		// begun when open returns.
		return Robolectric.buildActivity(otherProfile.class, new Intent(app(), otherProfile.class).putExtra("oemail", oemail)).setup().get();
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int visibility(android.app.Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	private static void assertRow(ListView lv, int position, String category, double stars, int count) {
		// Passing no view to reuse makes the adapter build a fresh row, so the check does not
		// depend on which rows are laid out on screen.
		View row = lv.getAdapter().getView(position, null, lv);
		assertEquals(category, ((TextView) row.findViewById(R.id.tvCategory)).getText().toString());
		// RatingBar holds a float, hence the cast; 0.01 allows for float rounding.
		assertEquals((float) stars, ((RatingBar) row.findViewById(R.id.ratingBar12)).getRating(), 0.01);
		assertEquals("Total votes - " + count, ((TextView) row.findViewById(R.id.tvRatingsCount)).getText().toString());
	}

	@Test
	public void otherProfileShowsThePersonAndRequestOpensTheChat() throws Exception {
		me("Ann", "f");
		String[] bob = newUser("Bob", "m", "pw").split(" ");
		String[] pat = newUser("Pat", "m", "pw").split(" "), quin = newUser("Quin", "f", "pw").split(" ");
		// Bob ends with two ratings: 4 from Pat for tennis and 1 from Quin for chess. The overall
		// mean is (4 + 1) / 2 = 2.5 over 2 votes, as checked below.
		RateTest.met(pat, bob, "tennis");
		RateTest.rate(pat, bob, 4);
		RateTest.met(bob, quin, "chess");
		RateTest.rate(quin, bob, 1);
		final otherProfile p = open(bob[0]);
		final ListView rates = p.findViewById(R.id.listView111222333);
		// The ratings arrive in the background; the adapter is set only once they have arrived.
		waitUntil(() -> rates.getAdapter() != null);
		assertEquals("Bob", text(p, R.id.tvName));
		assertEquals("Test", text(p, R.id.tvSurname));
		assertEquals("30 years old", text(p, R.id.tvAge));
		assertEquals("Male, ", text(p, R.id.tvSex));
		assertEquals("     Id \n" + bob[1], text(p, R.id.tvId));
		assertEquals(p.getString(R.string.remember), text(p, R.id.bWatch));
		assertEquals(2.5f, ((RatingBar) p.findViewById(R.id.rating)).getRating(), 0.01);
		assertEquals("Total votes - 2", text(p, R.id.tvORatingsCount));
		// One row per category, chess before tennis, then a Total row with the mean and the vote
		// count.
		assertEquals(3, rates.getAdapter().getCount());
		assertRow(rates, 0, "chess", 1, 1);
		assertRow(rates, 1, "tennis", 4, 1);
		assertRow(rates, 2, "Total", 2.5, 2);
		ImageView photo = p.findViewById(R.id.imageView1);
		waitUntil(() -> photo.getDrawable() != null);
		// Bob has no uploaded photo, so the screen shows the male default drawable.
		assertEquals(R.drawable.user_male, shadowOf(photo.getDrawable()).getCreatedFromResId());
		p.findViewById(R.id.bReq).performClick();
		// bReq opens the chat screen, passing Bob's id as oid and his name as oName.
		Intent chat = shadowOf(p).getNextStartedActivity();
		assertEquals(xmpp.class.getName(), chat.getComponent().getClassName());
		assertEquals(bob[1], chat.getStringExtra("oid"));
		assertEquals("Bob", chat.getStringExtra("oName"));
	}

	@Test
	public void otherProfileOfflineShowsRetry() throws Exception {
		me("Cat", "f");
		String[] dan = newUser("Dan", "m", "pw").split(" ");
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be restored before Retry.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		final otherProfile p = open(dan[0]);
		assertEquals(View.VISIBLE, visibility(p, R.id.RetryLayout));
		// Offline is noticed when the screen is created, so the retry layout and toast are already
		// there without waiting.
		assertEquals(p.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(online);
		HelpTest.button(p, "Retry").performClick();
		// Retry reloads in the background, so the name shows up later.
		waitUntil(() -> "Dan".equals(text(p, R.id.tvName)));
		assertEquals(View.GONE, visibility(p, R.id.RetryLayout));
	}

	/** A refused login logs the user out; the next login is the one the profile then uses. */
	@Test
	public void otherProfileRefusedLogsOutAndUsesTheNewLogin() throws Exception {
		String[] eve = me("Eve", "f");
		String[] fred = newUser("Fred", "m", "pw").split(" ");
		// the calls run as they are started, so a call started before the login is read sends an old one
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		try {
			saveLogin(eve[0], "wrong", eve[1]);
			final otherProfile p = open(fred[0]);
			// The wrong saved password makes the backend refuse, and the screen finishes itself.
			waitUntil(() -> p.isFinishing());
			assertEquals(login.class.getName(), started(p));
			assertEquals(p.getString(R.string.just_error_login), ShadowToast.getTextOfLatestToast());
			// The refusal also clears the saved login.
			assertNull(prefs().getString("email", null));
			saveLogin(eve[0], "pw", eve[1]);
			final otherProfile p2 = open(fred[0]);
			// Waits for either outcome, so a second refusal fails at the assertion below instead
			// of timing out.
			waitUntil(() -> text(p2, R.id.tvName).length() > 0 || p2.isFinishing());
			assertEquals("Fred", text(p2, R.id.tvName));
			assertEquals(eve[0], prefs().getString("email", null));
		} finally {
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
	}
	private static watchList myList() throws Exception {
		// The progress bar hides once the watch list's call has answered.
		final watchList w = Robolectric.buildActivity(watchList.class).setup().get();
		waitUntil(() -> w.findViewById(R.id.progressBarSearch1).getVisibility() == View.GONE);
		return w;
	}

	@Test
	public void otherProfileRemembersAndForgets() throws Exception {
		String[] me = me("Gil", "m");
		String[] hal = newUser("Hal", "m", "pw").split(" ");
		final otherProfile p = open(hal[0]);
		waitUntil(() -> text(p, R.id.tvName).length() > 0);
		p.findViewById(R.id.bWatch).performClick();
		// The label changes from remember to forget only after the backend accepts the add.
		waitUntil(() -> p.getString(R.string.forget).equals(text(p, R.id.bWatch)));
		ListView lv = myList().findViewById(R.id.listView11);
		assertEquals(1, lv.getAdapter().getCount());
		// The single entry is Hal, found under the "emails" key of the row map.
		assertEquals(hal[0], ((Map<?, ?>) lv.getAdapter().getItem(0)).get("emails"));
		p.findViewById(R.id.bWatch).performClick();
		waitUntil(() -> p.getString(R.string.remember).equals(text(p, R.id.bWatch)));
		assertEquals(app().getString(R.string.no_watches), text(myList(), R.id.tvSearchError));
		// the backend fails on my login (an answer without "done"): the button stays as it was
		Object model = ClassLoader.getSystemClassLoader().loadClass("backend.Backend").getField("MODEL").get(null);
		Object gil = model.getClass().getMethod("byId", int.class).invoke(model, Integer.parseInt(me[1]));
		// With a null password every call as Gil fails until it is restored below.
		gil.getClass().getField("password").set(gil, null);
		p.findViewById(R.id.bWatch).performClick();
		waitUntil(() -> visibility(p, R.id.progressBar) == View.GONE);
		assertEquals(p.getString(R.string.just_error), ShadowToast.getTextOfLatestToast());
		assertEquals(p.getString(R.string.remember), text(p, R.id.bWatch));
		// Restored so the next click succeeds and sets the button to forget.
		gil.getClass().getField("password").set(gil, "pw");
		p.findViewById(R.id.bWatch).performClick();
		waitUntil(() -> p.getString(R.string.forget).equals(text(p, R.id.bWatch)));
		gil.getClass().getField("password").set(gil, null);
		p.findViewById(R.id.bWatch).performClick();
		waitUntil(() -> visibility(p, R.id.progressBar) == View.GONE);
		// A failed forget leaves the button at forget, just as a failed add left it at remember.
		assertEquals(p.getString(R.string.forget), text(p, R.id.bWatch));
		// Put back so Gil can log in again.
		gil.getClass().getField("password").set(gil, "pw");
	}

	@Test
	public void otherProfileRememberOrForgetRefused() throws Exception {
		String[] me = me("Ida", "f");
		String[] jon = newUser("Jon", "m", "pw").split(" ");
		final otherProfile p = open(jon[0]);
		waitUntil(() -> text(p, R.id.tvName).length() > 0);
		// Hal is added behind the screen's back, so it still shows remember.
		post("addfavourite.php", "email", me[0], "password", "pw", "oemail", jon[0]); // from another phone
		p.findViewById(R.id.bWatch).performClick();
		waitUntil(() -> p.getString(R.string.already_in_watch).equals(ShadowToast.getTextOfLatestToast()));
		// After already_in_watch the button keeps its old label.
		assertEquals(p.getString(R.string.remember), text(p, R.id.bWatch));
		// A fresh screen reads the true state from the backend and shows forget.
		final otherProfile p2 = open(jon[0]);
		waitUntil(() -> p2.getString(R.string.forget).equals(text(p2, R.id.bWatch)));
		post("deletefavourite.php", "email", me[0], "password", "pw", "oemail", jon[0]);
		p2.findViewById(R.id.bWatch).performClick();
		waitUntil(() -> p2.getString(R.string.not_in_watch).equals(ShadowToast.getTextOfLatestToast()));
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		p2.findViewById(R.id.bWatch).performClick();
		// The network check happens at the click, before any call, so the toast is there without
		// waiting.
		assertEquals(p.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void otherProfileReportsSpam() throws Exception {
		String[] me = me("Kim", "f");
		String[] lou = newUser("Lou", "m", "pw").split(" ");
		final otherProfile p = open(lou[0]);
		waitUntil(() -> text(p, R.id.tvName).length() > 0);
		// The spam menu item first asks for confirmation in an alert.
		shadowOf(p).clickMenuItem(R.id.spam);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(p.getString(R.string.want_spam_q), shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> p.getString(R.string.spam_sent).equals(ShadowToast.getTextOfLatestToast()));
		// Confirming stores a spam mark for Lou's id reported by Kim's id.
		assertTrue(new sqlData2(app()).getSpam(lou[1], me[1]));
	}
	@Test
	public void profileShowsMyDetailsAndPhoto() throws Exception {
		String[] me = me("Zoe", "f");
		// The photo file is named by user id with ".jpeg" in the backend's images directory, and
		// it is deleted in finally.
		File jpeg = new File(backend.Backend.imagesDir(), me[1] + ".jpeg");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpeg", jpeg);
		try {
			final profile p = Robolectric.buildActivity(profile.class).setup().get();
			final ImageView photo = p.findViewById(R.id.imageView1);
			// The scale type switches to CENTER_CROP once the downloaded photo is set, which marks
			// the end of loading.
			waitUntil(() -> photo.getScaleType() == ImageView.ScaleType.CENTER_CROP);
			assertEquals("Zoe", text(p, R.id.tvName));
			assertEquals("Test", text(p, R.id.tvSurname));
			assertEquals("30 years old", text(p, R.id.tvAge));
			assertEquals("Female, ", text(p, R.id.tvSex));
			// A width of 40 shows that the uploaded 40 by 30 image was used and not a default
			// drawable.
			assertEquals(40, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
		} finally {
			jpeg.delete();
		}
	}

	@Test
	public void profileOfflineOrRefused() throws Exception {
		String[] me = me("Abe", "m");
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		final profile p = Robolectric.buildActivity(profile.class).setup().get();
		assertEquals(View.VISIBLE, visibility(p, R.id.RetryLayout));
		assertEquals(p.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(online);
		// profile's retry button is found by id, while otherProfile's is found by its text.
		p.findViewById(R.id.bRetry).performClick();
		waitUntil(() -> "Abe".equals(text(p, R.id.tvName)));
		assertEquals(View.GONE, visibility(p, R.id.RetryLayout));
		saveLogin(me[0], "wrong", me[1]);
		final profile p2 = Robolectric.buildActivity(profile.class).setup().get();
		// A refused login on profile only toasts just_error and leaves the fields empty, with no
		// logout.
		waitUntil(() -> p2.getString(R.string.just_error).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", text(p2, R.id.tvName));
	}
}
