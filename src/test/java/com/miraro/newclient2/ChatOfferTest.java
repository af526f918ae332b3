/*
 * Tests the meeting-offer part of the xmpp chat, where the backend's state sets which views are
 * shown and the buttons call the backend and message Bob. setUp creates Ann and Bob as {email, id}
 * pairs and makes both search for tennis, so their wants match. A test usually seeds state through
 * call(), meet() or offer(), then opens Ann's chat with open(). It waits for a view with shows(),
 * taps it and waits for a toast. Many actions make the chat finish and start itself again; the
 * test feeds the intent from restarted() back into open().
 */
package com.miraro.newclient2;

import static com.miraro.newclient2.OtherPhone.*;
import static com.miraro.newclient2.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The meeting offer in the chat: new_geto.php's state on screen; offer, accept, decline, cancel, finish, share. */
@RunWith(RobolectricTestRunner.class)
public class ChatOfferTest {
	/**
	 * Both hold {email, id}: call() sends u[0] as the email, and index 1 is used as the oemail
	 * value and as Bob's XMPP address.
	 */
	private String[] ann, bobU;
	private OtherPhone bob;
	private ActivityController<xmpp> chat;

	@Before
	public void setUp() throws Exception {
		backend();
		ann = me(true);
		bob = OtherPhone.user("Bob");
		bobU = new String[] { bob.email, bob.id };
		call(ann, "onsearch2.php", "search", "tennis");
		// Matching wants are needed here, since offerAnswers shows that "golf" against "tennis" is
		// refused with not_sent_want_not_match.
		call(bobU, "onsearch2.php", "search", "tennis");
	}

	@After
	public void tearDown() {
		if (chat != null) chat.pause().stop().destroy();
		bob.close();
	}

	/** A new user, {email, id}, whose last search (want) is the given one. */
	private static String[] user(String name, String want) throws Exception {
		// newUser answers "email id"; the user is created with password "pw", the only password
		// call() ever sends.
		String[] u = newUser(name, "m", "pw").split(" ");
		call(u, "onsearch2.php", "search", want);
		return u;
	}

	/** A call as that user's phone makes it. */
	private static void call(String[] u, String php, String... form) throws Exception {
		// Four fixed entries come before the form pairs: with form = {"oemail", id} the array is
		// {"email", u[0], "password", "pw", "oemail", id}.
		String[] all = new String[form.length + 4];
		System.arraycopy(new String[] { "email", u[0], "password", "pw" }, 0, all, 0, 4);
		System.arraycopy(form, 0, all, 4, form.length);
		post(php, all);
	}

	/** a asked b, b accepted at a place: the two meet (busy). */
	private static void meet(String[] a, String[] b) throws Exception {
		call(a, "sendrequest.php", "oemail", b[1]);
		// b answers a's request with a fixed response value and a meeting place, which leaves both
		// of them busy.
		call(b, "responserequest.php", "oemail", a[1], "response", "11", "meetlatitude", "44.43", "meetlongitude", "26.1");
	}

	private static void offer(String[] from, String[] to) throws Exception {
		// The place goes in as "latitude:longitude" in meets, next to a fixed time of 18:30.
		call(from, "new_sendrequest.php", "oemail", to[1], "time", "18:30", "meets", "44.43:26.1");
	}

	/** Opens Ann's chat with Bob (as the intent given, or a new one) and waits for its login. */
	private xmpp open(Intent i) throws Exception {
		// The previous chat is destroyed first, and the wait for Bob to see Ann go offline makes
		// waitToSee below wait for the new chat's login.
		if (chat != null) {
			chat.pause().stop().destroy();
			waitUntil(() -> !bob.sees(ann[1]));
		}
		// Without an intent, opens the plain chat with Bob; restarted() intents carry whatever the
		// chat put into them itself.
		if (i == null) i = new Intent(app(), xmpp.class).putExtra("oid", bob.id).putExtra("oName", "Bob");
		chat = Robolectric.buildActivity(xmpp.class, i).setup();
		bob.waitToSee(ann[1]);
		return chat.get();
	}

	/** Waits until the view is shown (the state from new_geto.php). */
	private static void shows(xmpp a, int id) throws Exception {
		// Polls because the state arrives from new_geto.php after the screen is already up.
		waitUntil(() -> a.findViewById(id).getVisibility() == View.VISIBLE);
	}

	private static String text(xmpp a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits until the chat restarted itself; the intent it restarted with. */
	private static Intent restarted(xmpp a) throws Exception {
		// A restart shows up as this activity finishing and a new xmpp start being recorded; the
		// intent is consumed here.
		waitUntil(() -> a.isFinishing());
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(xmpp.class.getName(), i.getComponent().getClassName());
		return i;
	}

	private static void toastSays(int res) throws Exception {
		// Polls the latest toast, because the answers come from background calls to the backend.
		waitUntil(() -> s(res).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Taps a view and waits for the toast it leads to. */
	private static void tap(xmpp a, int id, int toast) throws Exception {
		// Clearing first stops an earlier identical toast from ending the wait at once.
		ShadowToast.reset();
		a.findViewById(id).performClick();
		toastSays(toast);
	}

	/** Taps the offer button and OK in the dialog it opens. */
	private static void offerFromChat(xmpp a) {
		ShadowToast.reset();
		a.findViewById(R.id.ibOffer).performClick();
		// In this state the button opens a confirm dialog instead of the map; its message is
		// checked before OK is pressed.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(s(R.string.ask_our_meet), shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void theirOfferArrivesIsAcceptedSharedAndFinished() throws Exception {
		xmpp a = open(null);
		shows(a, R.id.ibOffer); // 20: nothing yet
		offer(bobU, ann);
		bob.send(ann[1], s(R.string.mess_req));
		// Bob's offer message makes the open chat restart itself and store the offer in its simple
		// wording.
		Intent again = restarted(a);
		assertEquals("o:" + s(R.string.mess_req_simple), last(stored(bob.id, ann[0])));

		xmpp b = open(again);
		shows(b, R.id.llAcceptDecline); // 14: they offered
		assertEquals(View.VISIBLE, b.findViewById(R.id.llMap).getVisibility());
		// The text is built from Bob's search (tennis) and the 18:30 sent with the offer.
		assertEquals("tennis at 18:30", text(b, R.id.tvNames));
		tap(b, R.id.bAccept, R.string.successful);
		// Accepting sends the mess_acc text to Bob and stores Ann's side as "i:" with the simple
		// wording.
		waitUntil(() -> bob.received.contains(s(R.string.mess_acc)));
		assertEquals("i:" + s(R.string.mess_acc_simple), last(stored(bob.id, ann[0])));

		xmpp c = open(restarted(b));
		shows(c, R.id.llFinishShare); // 10: accepted
		c.findViewById(R.id.bShare).performClick();
		// Share starts a chooser; the share intent itself travels as its EXTRA_INTENT, and its
		// text quotes the want.
		Intent share = shadowOf(c).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("'tennis'"));
		tap(c, R.id.bFinish, R.string.on_finish_rate);
		assertTrue(c.isFinishing());
		assertEquals(dashBoard.class.getName(), started(c));
	}

	@Test
	public void myOfferFromTheChatWhileInAMeetingThenCancelled() throws Exception {
		// Carl also wants tennis, and after meet() Ann is busy with Carl, which leads to the state
		// in which she may invite Bob.
		meet(user("Carl", "tennis"), ann);
		xmpp a = open(null);
		shows(a, R.id.ibOffer); // 18: I may offer Bob to join my meeting
		assertTrue(text(a, R.id.tvTips).startsWith(s(R.string.tip_meet_our) + " for playing tennis"));
		offerFromChat(a);
		waitUntil(() -> bob.received.contains(s(R.string.mess_req)));
		assertEquals("i:" + s(R.string.mess_req_simple), last(stored(bob.id, ann[0])));
		toastSays(R.string.successful);

		xmpp b = open(restarted(a));
		shows(b, R.id.bCancel); // 15: I offered and wait
		assertTrue(text(b, R.id.tvNames).startsWith(s(R.string.offer_our) + " for tennis"));
		tap(b, R.id.bCancel, R.string.successful);
		shows(open(restarted(b)), R.id.ibOffer);
	}

	@Test
	public void offerThroughTheMapIsSentOnceAndTheirAcceptanceArrives() throws Exception {
		xmpp a = open(null);
		shows(a, R.id.ibOffer);
		// Without a meeting, the same button opens the map directly instead of a dialog, passing
		// Bob's want and id.
		a.findViewById(R.id.ibOffer).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(map.class.getName(), i.getComponent().getClassName());
		assertEquals("tennis", i.getStringExtra("oWant"));
		assertEquals(bob.id, i.getStringExtra("oid"));

		// the map screen offers a place and opens the chat again, saying so
		offer(ann, bobU);
		// isoffersent stands in for the map's return: the reopened chat itself sends mess_req to
		// Bob.
		xmpp b = open(new Intent(app(), xmpp.class).putExtra("oid", bob.id).putExtra("oName", "Bob").putExtra("isoffersent", true));
		String req = s(R.string.mess_req);
		waitUntil(() -> bob.received.contains(req));
		shows(b, R.id.bCancel); // 17
		assertTrue(text(b, R.id.tvNames).startsWith(s(R.string.offer_wait)));

		// Bob accepts on the backend first and then sends the message, so the restart finds the
		// accepted state.
		call(bobU, "new_accept.php", "oemail", ann[1]);
		bob.send(ann[1], s(R.string.mess_acc));
		xmpp c = open(restarted(b));
		assertEquals("o:" + s(R.string.mess_acc_simple), last(stored(bob.id, ann[0])));
		shows(c, R.id.llFinishShare);
		// the restart did not offer again: its receipt for the acceptance is what Bob got
		waitUntil(() -> bob.received.contains(s(R.string.mess_delivered)));
		assertEquals(1, Collections.frequency(bob.received, req));
		assertEquals(1, Collections.frequency(stored(bob.id, ann[0]), "i:" + s(R.string.mess_req_simple)));
	}

	@Test
	public void declineTheirOffer() throws Exception {
		offer(bobU, ann);
		xmpp a = open(null);
		shows(a, R.id.llAcceptDecline);
		tap(a, R.id.bDecline, R.string.successful);
		shows(open(restarted(a)), R.id.ibOffer);
	}

	@Test
	public void bothBusyAndNotActive() throws Exception {
		// Carl and Dave have empty wants; the meetings only serve to make Ann and Bob both busy.
		meet(user("Carl", ""), ann);
		meet(user("Dave", ""), bobU);
		xmpp a = open(null);
		shows(a, R.id.llStatus);
		assertEquals(s(R.string.both_busy), text(a, R.id.tvStatus));
		assertEquals(View.GONE, a.findViewById(R.id.ibOffer).getVisibility());
		// performClick works on a GONE view, which shows that the handler itself answers with
		// try_later.
		a.findViewById(R.id.ibOffer).performClick();
		assertEquals(s(R.string.try_later), ShadowToast.getTextOfLatestToast());

		// Bob is not active (no client call sets it: the backend's own state)
		Object model = ClassLoader.getSystemClassLoader().loadClass("backend.Backend").getField("MODEL").get(null);
		Object u = model.getClass().getMethod("byId", int.class).invoke(model, Integer.parseInt(bob.id));
		u.getClass().getField("active").setBoolean(u, false);
		xmpp b = open(null);
		shows(b, R.id.llStatus);
		assertEquals(s(R.string.user_not_active), text(b, R.id.tvStatus));
	}

	@Test
	public void offlineTheButtonsSaySo() throws Exception {
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// No wait for Bob here, since the chat never logs in while offline.
		chat = Robolectric.buildActivity(xmpp.class, new Intent(app(), xmpp.class).putExtra("oid", bob.id)).setup();
		for (int id : new int[] { R.id.bAccept, R.id.bDecline, R.id.bCancel, R.id.bFinish }) {
			// Each of the four buttons must answer no_internet without sending anything.
			tap(chat.get(), id, R.string.no_internet);
		}
	}

	@Test
	public void offerAnswers() throws Exception {
		meet(user("Carl", "tennis"), ann);
		xmpp a = open(null);
		shows(a, R.id.ibOffer);
		// Each step changes Bob's backend state and retries the offer: a different want, then both
		// busy, then Bob marking Ann as spam.
		call(bobU, "onsearch2.php", "search", "golf");
		offerFromChat(a);
		toastSays(R.string.not_sent_want_not_match);
		call(bobU, "onsearch2.php", "search", "tennis");
		meet(user("Dave", ""), bobU);
		offerFromChat(a);
		toastSays(R.string.both_busy_req_error);
		call(bobU, "spamuser.php", "oemail", ann[1]);
		offerFromChat(a);
		toastSays(R.string.not_sent_spam);
		// None of the three refused offers may reach Bob.
		assertTrue(bob.received.isEmpty());
	}

	@Test
	public void answersWhenTheirOfferChangedMeanwhile() throws Exception {
		offer(bobU, ann);
		xmpp a = open(null);
		shows(a, R.id.llAcceptDecline);
		// Ann becomes busy with a golf meeting after the screen was shown, so accepting the stale
		// offer is refused for the want.
		meet(user("Carl", "golf"), ann);
		tap(a, R.id.bAccept, R.string.meet_req_want_not_match);
		meet(user("Dave", ""), bobU);
		tap(a, R.id.bAccept, R.string.both_busy_acc_error);
		// Bob withdraws his offer, after which every button reports that it could not send.
		call(bobU, "new_cancel_req.php", "oemail", ann[1]);
		tap(a, R.id.bAccept, R.string.accept_not_sent);
		tap(a, R.id.bDecline, R.string.not_sent_mess);
		tap(a, R.id.bCancel, R.string.not_sent_mess);
		tap(a, R.id.bFinish, R.string.not_sent_mess);
		assertTrue(bob.received.isEmpty());
	}
}
