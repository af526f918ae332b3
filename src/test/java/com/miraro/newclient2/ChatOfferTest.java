package com.miraro.newclient2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The meeting offer in the chat: new_geto.php's state on screen, and offer, accept, decline, cancel, finish, share. */
@RunWith(RobolectricTestRunner.class)
public class ChatOfferTest {
	private String[] ann, bobUser;
	private OtherPhone bob;
	private ActivityController<xmpp> chat;

	@Before
	public void setUp() throws Exception {
		TestSupport.backend();
		ann = user("Ann");
		bobUser = user("Bob");
		TestSupport.post("registerxmpp.php", "email", ann[0], "password", "pw");
		TestSupport.saveLogin(ann[0], "pw", ann[1]);
		bob = new OtherPhone(bobUser[0], "pw", bobUser[1]);
		bob.subscribe(ann[1]);
		call(ann, "onsearch2.php", "search", "tennis");
		call(bobUser, "onsearch2.php", "search", "tennis");
	}

	@After
	public void tearDown() {
		if (chat != null) chat.pause().stop().destroy();
		bob.close();
	}

	/** {email, id} of a new user with password "pw". */
	private static String[] user(String name) throws Exception {
		return TestSupport.newUser(name, "m", "pw").split(" ");
	}

	/** A call as that user's phone would make it (email, password, then the fields). */
	private static JSONObject call(String[] u, String php, String... form) throws Exception {
		String[] all = new String[form.length + 4];
		all[0] = "email";
		all[1] = u[0];
		all[2] = "password";
		all[3] = "pw";
		System.arraycopy(form, 0, all, 4, form.length);
		return TestSupport.post(php, all);
	}

	/** a asked b, b accepted at a place: the two are in a meeting (busy). */
	private static void meet(String[] a, String[] b) throws Exception {
		call(a, "sendrequest.php", "oemail", b[1]);
		call(b, "responserequest.php", "oemail", a[1], "response", "11", "meetlatitude", "44.43", "meetlongitude", "26.1");
	}

	private static void offer(String[] from, String[] to) throws Exception {
		call(from, "new_sendrequest.php", "oemail", to[1], "time", "18:30", "meets", "44.43:26.1");
	}

	/** Opens Ann's chat with Bob (as the given intent, or a new one) and waits for its state and its login. */
	private xmpp open(Intent i) throws Exception {
		if (chat != null) {
			chat.pause().stop().destroy();
			TestSupport.waitUntil(() -> !bob.sees(ann[1]));
		}
		if (i == null) i = new Intent(TestSupport.app(), xmpp.class).putExtra("oid", bobUser[1]).putExtra("oName", "Bob");
		chat = Robolectric.buildActivity(xmpp.class, i).setup();
		TestSupport.waitUntil(() -> bob.sees(ann[1]));
		return chat.get();
	}

	private static boolean shown(xmpp a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String text(xmpp a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits until the chat restarted itself, and returns the intent it restarted with. */
	private static Intent restarted(xmpp a) throws Exception {
		TestSupport.waitUntil(() -> a.isFinishing());
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(xmpp.class.getName(), i.getComponent().getClassName());
		return i;
	}

	private static String lastStored(String[] me, String[] o) {
		java.util.List<String> l = ChatTest.stored(o[1], me[0]);
		return l.get(l.size() - 1);
	}

	@Test
	public void theirOfferArrivesIsAcceptedSharedAndFinished() throws Exception {
		xmpp a = open(null);
		TestSupport.waitUntil(() -> shown(a, R.id.ibOffer)); // 20: nothing yet, I can offer through the map
		offer(bobUser, ann);
		bob.send(ann[1], a.getString(R.string.mess_req));
		Intent again = restarted(a);
		assertEquals("o:" + a.getString(R.string.mess_req_simple), lastStored(ann, bobUser));

		xmpp b = open(again);
		TestSupport.waitUntil(() -> shown(b, R.id.llAcceptDecline)); // 14: they offered
		assertTrue(shown(b, R.id.llMap));
		assertEquals("tennis at 18:30", text(b, R.id.tvNames));
		b.findViewById(R.id.bAccept).performClick();
		TestSupport.waitUntil(() -> bob.received.contains(b.getString(R.string.mess_acc)));
		assertEquals(b.getString(R.string.successful), ShadowToast.getTextOfLatestToast());
		assertEquals("i:" + b.getString(R.string.mess_acc_simple), lastStored(ann, bobUser));

		xmpp c = open(restarted(b));
		TestSupport.waitUntil(() -> shown(c, R.id.llFinishShare)); // 10: accepted
		c.findViewById(R.id.bShare).performClick();
		Intent share = shadowOf(c).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("'tennis'"));
		c.findViewById(R.id.bFinish).performClick();
		TestSupport.waitUntil(() -> c.isFinishing());
		assertEquals(dashBoard.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
		assertEquals(c.getString(R.string.on_finish_rate), ShadowToast.getTextOfLatestToast());
	}

	/** Taps a view and waits for the toast it leads to. */
	private static void tap(xmpp a, int id, int toast) throws Exception {
		ShadowToast.reset();
		a.findViewById(id).performClick();
		TestSupport.waitUntil(() -> a.getString(toast).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Taps the offer button and OK in the dialog it opens. */
	private static void offerFromChat(xmpp a, int question) {
		a.findViewById(R.id.ibOffer).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(question), shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void myOfferFromTheChatWhileInAMeetingThenCancelled() throws Exception {
		String[] carl = user("Carl");
		call(carl, "onsearch2.php", "search", "tennis");
		meet(carl, ann);
		xmpp a = open(null);
		TestSupport.waitUntil(() -> shown(a, R.id.ibOffer)); // 18: I can offer them to join my meeting
		assertTrue(text(a, R.id.tvTips).startsWith(a.getString(R.string.tip_meet_our) + " for playing tennis"));
		offerFromChat(a, R.string.ask_our_meet);
		TestSupport.waitUntil(() -> bob.received.contains(a.getString(R.string.mess_req)));
		assertEquals("i:" + a.getString(R.string.mess_req_simple), lastStored(ann, bobUser));
		assertEquals(a.getString(R.string.successful), ShadowToast.getTextOfLatestToast());

		xmpp b = open(restarted(a));
		TestSupport.waitUntil(() -> shown(b, R.id.bCancel)); // 15: I offered and wait
		assertTrue(text(b, R.id.tvNames).startsWith(b.getString(R.string.offer_our) + " for tennis"));
		tap(b, R.id.bCancel, R.string.successful);
		xmpp c = open(restarted(b));
		TestSupport.waitUntil(() -> shown(c, R.id.ibOffer));
	}

	@Test
	public void offerThroughTheMapIsSentOnceAndTheirAcceptanceArrives() throws Exception {
		xmpp a = open(null);
		TestSupport.waitUntil(() -> shown(a, R.id.ibOffer));
		a.findViewById(R.id.ibOffer).performClick();
		Intent map = shadowOf(a).getNextStartedActivity();
		assertEquals(map.class.getName(), map.getComponent().getClassName());
		assertEquals("tennis", map.getStringExtra("oWant"));
		assertEquals(bobUser[1], map.getStringExtra("oid"));

		// the map screen offers a place and opens the chat again, saying so
		offer(ann, bobUser);
		xmpp b = open(new Intent(TestSupport.app(), xmpp.class).putExtra("oid", bobUser[1]).putExtra("oName", "Bob")
				.putExtra("isoffersent", true));
		String req = b.getString(R.string.mess_req);
		TestSupport.waitUntil(() -> bob.received.contains(req));
		TestSupport.waitUntil(() -> shown(b, R.id.bCancel)); // 17
		assertTrue(text(b, R.id.tvNames).startsWith(b.getString(R.string.offer_wait)));

		call(bobUser, "new_accept.php", "oemail", ann[1]);
		bob.send(ann[1], b.getString(R.string.mess_acc));
		xmpp c = open(restarted(b));
		assertEquals("o:" + c.getString(R.string.mess_acc_simple), lastStored(ann, bobUser));
		TestSupport.waitUntil(() -> shown(c, R.id.llFinishShare));
		// the restart did not offer again: its receipt for their acceptance is all Bob got since
		TestSupport.waitUntil(() -> bob.received.contains(c.getString(R.string.mess_delivered)));
		assertEquals(1, Collections.frequency(bob.received, req));
		assertEquals(1, Collections.frequency(ChatTest.stored(bobUser[1], ann[0]), "i:" + c.getString(R.string.mess_req_simple)));
	}

	@Test
	public void declineTheirOffer() throws Exception {
		offer(bobUser, ann);
		xmpp a = open(null);
		TestSupport.waitUntil(() -> shown(a, R.id.llAcceptDecline));
		tap(a, R.id.bDecline, R.string.successful);
		xmpp b = open(restarted(a));
		TestSupport.waitUntil(() -> shown(b, R.id.ibOffer));
	}

	@Test
	public void bothBusyAndNotActive() throws Exception {
		meet(user("Carl"), ann);
		meet(user("Dave"), bobUser);
		xmpp a = open(null);
		TestSupport.waitUntil(() -> shown(a, R.id.llStatus));
		assertEquals(a.getString(R.string.both_busy), text(a, R.id.tvStatus));
		assertEquals(View.GONE, a.findViewById(R.id.ibOffer).getVisibility());
		a.findViewById(R.id.ibOffer).performClick();
		assertEquals(a.getString(R.string.try_later), ShadowToast.getTextOfLatestToast());

		// Bob is not active (no client call sets it: the backend's own state)
		Object model = ClassLoader.getSystemClassLoader().loadClass("backend.Backend").getField("MODEL").get(null);
		Object u = model.getClass().getMethod("byId", int.class).invoke(model, Integer.parseInt(bobUser[1]));
		u.getClass().getField("active").setBoolean(u, false);
		xmpp b = open(null);
		TestSupport.waitUntil(() -> shown(b, R.id.llStatus));
		assertEquals(b.getString(R.string.user_not_active), text(b, R.id.tvStatus));
	}

	@Test
	public void offlineTheButtonsSaySo() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) TestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		chat = Robolectric.buildActivity(xmpp.class, new Intent(TestSupport.app(), xmpp.class).putExtra("oid", bobUser[1])).setup();
		for (int id : new int[] { R.id.bAccept, R.id.bDecline, R.id.bCancel, R.id.bFinish }) {
			tap(chat.get(), id, R.string.no_internet);
		}
	}

	@Test
	public void offerAnswers() throws Exception {
		String[] carl = user("Carl");
		call(carl, "onsearch2.php", "search", "tennis");
		meet(carl, ann);
		xmpp a = open(null);
		TestSupport.waitUntil(() -> shown(a, R.id.ibOffer));
		call(bobUser, "onsearch2.php", "search", "golf");
		offerFromChat(a, R.string.ask_our_meet);
		TestSupport.waitUntil(() -> a.getString(R.string.not_sent_want_not_match).equals(ShadowToast.getTextOfLatestToast()));
		call(bobUser, "onsearch2.php", "search", "tennis");
		meet(user("Dave"), bobUser);
		offerFromChat(a, R.string.ask_our_meet);
		TestSupport.waitUntil(() -> a.getString(R.string.both_busy_req_error).equals(ShadowToast.getTextOfLatestToast()));
		call(bobUser, "spamuser.php", "oemail", ann[1]);
		offerFromChat(a, R.string.ask_our_meet);
		TestSupport.waitUntil(() -> a.getString(R.string.not_sent_spam).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(bob.received.isEmpty());
	}

	@Test
	public void answersWhenTheirOfferChangedMeanwhile() throws Exception {
		offer(bobUser, ann);
		xmpp a = open(null);
		TestSupport.waitUntil(() -> shown(a, R.id.llAcceptDecline));
		String[] carl = user("Carl");
		call(carl, "onsearch2.php", "search", "golf");
		meet(carl, ann);
		tap(a, R.id.bAccept, R.string.meet_req_want_not_match);
		meet(user("Dave"), bobUser);
		tap(a, R.id.bAccept, R.string.both_busy_acc_error);
		call(bobUser, "new_cancel_req.php", "oemail", ann[1]);
		tap(a, R.id.bAccept, R.string.accept_not_sent);
		tap(a, R.id.bDecline, R.string.not_sent_mess);
		tap(a, R.id.bCancel, R.string.not_sent_mess);
		tap(a, R.id.bFinish, R.string.not_sent_mess);
		assertTrue(bob.received.isEmpty());
	}
}
