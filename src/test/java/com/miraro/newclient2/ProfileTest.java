package com.miraro.newclient2;

import static com.miraro.newclient2.HelpTest.started;
import static com.miraro.newclient2.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** otherProfile and profile. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/** Logs in a new user ("email id"). */
	static String[] me(String name, String gender) throws Exception {
		backend();
		String[] u = newUser(name, gender, "pw").split(" ");
		saveLogin(u[0], "pw", u[1]);
		return u;
	}

	static otherProfile open(String oemail) {
		return Robolectric.buildActivity(otherProfile.class, new Intent(app(), otherProfile.class).putExtra("oemail", oemail)).setup().get();
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int visibility(android.app.Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	@Test
	public void otherProfileShowsThePersonAndRequestOpensTheChat() throws Exception {
		me("Ann", "f");
		String[] bob = newUser("Bob", "m", "pw").split(" ");
		final otherProfile p = open(bob[0]);
		waitUntil(() -> text(p, R.id.tvName).length() > 0);
		assertEquals("Bob", text(p, R.id.tvName));
		assertEquals("Test", text(p, R.id.tvSurname));
		assertEquals("30 years old", text(p, R.id.tvAge));
		assertEquals("Male, ", text(p, R.id.tvSex));
		assertEquals("     Id \n" + bob[1], text(p, R.id.tvId));
		assertEquals(p.getString(R.string.remember), text(p, R.id.bWatch));
		ImageView photo = p.findViewById(R.id.imageView1);
		waitUntil(() -> photo.getDrawable() != null);
		assertEquals(R.drawable.user_male, shadowOf(photo.getDrawable()).getCreatedFromResId());
		p.findViewById(R.id.bReq).performClick();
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
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		final otherProfile p = open(dan[0]);
		assertEquals(View.VISIBLE, visibility(p, R.id.RetryLayout));
		assertEquals(p.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(online);
		HelpTest.button(p, "Retry").performClick();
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
			waitUntil(() -> p.isFinishing());
			assertEquals(login.class.getName(), started(p));
			assertEquals(p.getString(R.string.just_error_login), ShadowToast.getTextOfLatestToast());
			assertNull(prefs().getString("email", null));
			saveLogin(eve[0], "pw", eve[1]);
			final otherProfile p2 = open(fred[0]);
			waitUntil(() -> text(p2, R.id.tvName).length() > 0 || p2.isFinishing());
			assertEquals("Fred", text(p2, R.id.tvName));
			assertEquals(eve[0], prefs().getString("email", null));
		} finally {
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
	}
}
