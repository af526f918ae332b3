/*
 * Tests xmpp, the one-person chat, against the backend and Bob's phone: history bubbles, sending
 * and receiving, delivery receipts, presence and the menu. open() destroys any earlier chat and
 * builds a new one for Bob, optionally marked as opened by the service. bubbles() reads what the
 * RecyclerView shows, and tickUntil() advances the main looper in 8-second steps so that the
 * chat's timed poll runs. Tests seed history with store(), then compare bubbles, Bob's received
 * list, stored() and toasts.
 */
package com.miraro.newclient2;

import static com.miraro.newclient2.OtherPhone.*;
import static com.miraro.newclient2.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** xmpp, the chat with one person: bubbles, sending, receiving, receipts, presence, menu. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	private String[] me;
	private OtherPhone bob;
	private ActivityController<xmpp> chat;

	@Before
	public void setUp() throws Exception {
		backend();
		bob = OtherPhone.user("Bob");
	}

	@After
	public void tearDown() {
		if (chat != null) chat.pause().stop().destroy();
		bob.close();
	}

	private xmpp open(boolean fromService) {
		if (chat != null) chat.pause().stop().destroy();
		Intent i = new Intent(app(), xmpp.class).putExtra("oid", bob.id).putExtra("oName", "Bob");
		// Only the presence of fromService matters; the value is never read by the tests.
		if (fromService) i.putExtra("fromService", "smth");
		chat = Robolectric.buildActivity(xmpp.class, i).setup();
		return chat.get();
	}

	/** The texts of the bubbles, "" for a row of no height (a receipt). */
	private static List<String> bubbles(xmpp a) {
		RecyclerView list = (RecyclerView) a.findViewById(R.id.listMessages);
		List<String> texts = new ArrayList<String>();
		for (int k = 0; k < list.getChildCount(); k++) {
			TextView tv = (TextView) list.getChildAt(k).findViewById(R.id.xmppItemText);
			// Receipt rows are kept in the list with no height, so they show up as "" and hold a
			// place in the expected lists.
			texts.add(tv == null || list.getChildAt(k).getHeight() == 0 ? "" : tv.getText().toString());
		}
		return texts;
	}

	/** Runs the chat's 8-second poll until the condition holds. */
	private static void tickUntil(Callable<Boolean> condition) throws Exception {
		// A wall-clock limit of 15 seconds, separate from the simulated time that idleFor
		// advances.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			// Moves the main looper's clock forward 8 seconds, running whatever the chat posted
			// for that span.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
			// The short real sleep lets network threads deliver before the condition is checked
			// again.
			Thread.sleep(50);
		}
	}

	@Test
	public void showsHistorySendsReceivesAndReportsDelivery() throws Exception {
		me = me(true);
		// "i" is stored as Ann's own message and "o" as Bob's, so the last message here is Bob's.
		store(bob.id, "Bob", me[0], "i", "hello");
		store(bob.id, "Bob", me[0], "o", "hi Ann");
		xmpp a = open(false);
		assertEquals("Bob", a.getActionBar().getTitle());
		assertEquals(Arrays.asList("hello", "hi Ann"), bubbles(a));
		String receipt = s(R.string.mess_delivered);
		// the last message is theirs: once logged in, the chat tells them it was seen
		waitUntil(() -> bob.received.contains(receipt));

		EditText et = (EditText) a.findViewById(R.id.chatET);
		// Any text that contains the offer keyword is refused with invalid_word and is not sent.
		et.setText("say " + s(R.string.mess_req));
		a.findViewById(R.id.sendBtn).performClick();
		assertEquals(s(R.string.invalid_word), ShadowToast.getTextOfLatestToast());
		et.setText("how are you");
		a.findViewById(R.id.sendBtn).performClick();
		assertEquals("", et.getText().toString());
		waitUntil(() -> bob.received.contains("how are you"));
		// The exact list proves the refused text never reached Bob.
		assertEquals(Arrays.asList(receipt, "how are you"), bob.received);
		assertEquals("i:how are you", last(stored(bob.id, me[0])));

		// Bob sending the receipt marks Ann's last message as delivered.
		bob.send(me[1], receipt);
		waitUntil(() -> a.findViewById(R.id.textDelivered).getVisibility() == View.VISIBLE);
		bob.send(me[1], "fine");
		waitUntil(() -> bubbles(a).contains("fine"));
		// The receipt takes an empty row between Ann's message and Bob's reply.
		assertEquals(Arrays.asList("hello", "hi Ann", "how are you", "", "fine"), bubbles(a));
		// A new incoming message hides the delivered label again.
		assertEquals(View.GONE, a.findViewById(R.id.textDelivered).getVisibility());
		assertEquals("o:fine", last(stored(bob.id, me[0])));
		waitUntil(() -> bob.received.size() == 3);
		// Bob's new message is the last one again, so the chat sends him a second receipt.
		assertEquals(receipt, bob.received.get(2));
		// each refresh of the list keeps the one tap listener (a tap opens their profile once)
		assertEquals(1, ((List<?>) ReflectionHelpers.getField(a.findViewById(R.id.listMessages), "mOnItemTouchListeners")).size());
	}

	@Test
	public void showsTheirPresence() throws Exception {
		me = me(true);
		TextView pres = (TextView) open(false).findViewById(R.id.tvPres);
		tickUntil(() -> pres.getVisibility() == View.VISIBLE && pres.getText().toString().trim().equals("online"));
		// away and back: the 8-second poll goes on
		chat.pause().stop().restart().resume();
		// Bob going offline after the restart must still be picked up by a later poll.
		bob.close();
		tickUntil(() -> pres.getText().toString().trim().equals("offline"));
	}

	@Test
	public void menuUpAndBack() throws Exception {
		me = me(true);
		store(bob.id, "Bob", me[0], "i", "hello");
		xmpp a = open(false);
		int[] items = { R.id.action_settings, R.id.help, R.id.search_icon };
		Class<?>[] screens = { settings.class, help.class, dashBoard.class };
		// Each of the three items starts its own screen; started() consumes the start, so the next
		// check sees only its own item.
		for (int k = 0; k < items.length; k++) {
			shadowOf(a).clickMenuItem(items[k]);
			assertEquals(screens[k].getName(), started(a));
		}
		shadowOf(a).clickMenuItem(R.id.go_oprofile);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(otherProfile.class.getName(), i.getComponent().getClassName());
		assertEquals(bob.id, i.getStringExtra("oemail"));
		// Refresh restarts the chat: it starts a new xmpp for the same oid and finishes this one.
		shadowOf(a).clickMenuItem(R.id.action_refresh);
		i = shadowOf(a).getNextStartedActivity();
		assertEquals(bob.id, i.getStringExtra("oid"));
		assertTrue(a.isFinishing());

		// Deleting the conversation removes both the messages and Bob's entry from the names table
		// for Ann's email.
		shadowOf(a).clickMenuItem(R.id.del_conv);
		assertEquals(dashBoard.class.getName(), started(a));
		assertNull(stored(bob.id, me[0]));
		assertTrue(new sqlData(app()).getNameId(me[0]).isEmpty());

		a = open(false);
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertTrue(a.isFinishing());
		// Plain Up only finishes, with no new screen started.
		assertNull(started(a));
		// opened from a notification: Up and Back go to dashBoard
		a = open(true);
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertEquals(dashBoard.class.getName(), started(a));
		a.onBackPressed();
		assertEquals(dashBoard.class.getName(), started(a));
	}

	@Test
	public void refusedLoginAsksRegisterxmppAndLogsInAgain() throws Exception {
		me = me(false);
		store(bob.id, "Bob", me[0], "o", "are you there");
		made.clear();
		open(false);
		// The last stored message is Bob's, so a receipt reaching Bob proves that the second login
		// worked.
		waitUntil(() -> bob.received.contains(s(R.string.mess_delivered)));
		// the refused connection was closed, not left open beside the new one
		assertEquals(1, stillConnected());
	}

	@Test
	public void offlineTellsSoAndDoesNotConnect() throws Exception {
		me = me(true);
		// Without network the chat must neither connect nor show presence.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		store(bob.id, "Bob", me[0], "o", "are you there");
		xmpp a = open(false);
		assertEquals(s(R.string.no_internet), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		shadowOf(a).clickMenuItem(R.id.action_refresh);
		assertEquals(s(R.string.no_internet), ShadowToast.getTextOfLatestToast());
		// Unlike the online refresh, the chat stays open when offline.
		assertFalse(a.isFinishing());
		// One poll step passes, and presence stays hidden because no login happened.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		assertEquals(View.GONE, a.findViewById(R.id.tvPres).getVisibility());
		assertTrue(bob.received.isEmpty());
	}
}
