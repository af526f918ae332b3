package com.miraro.newclient2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import java.util.HashMap;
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

/** xmpp, the chat with one person: bubbles, sending, receiving, receipts, presence, menu. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	private String myEmail, myId;
	private OtherPhone bob;
	private ActivityController<xmpp> chat;

	@Before
	public void setUp() throws Exception {
		TestSupport.backend();
		String[] me = TestSupport.newUser("Ann", "f", "pw1").split(" ");
		String[] o = TestSupport.newUser("Bob", "m", "pw2").split(" ");
		myEmail = me[0];
		myId = me[1];
		TestSupport.saveLogin(myEmail, "pw1", myId);
		bob = new OtherPhone(o[0], "pw2", o[1]);
	}

	@After
	public void tearDown() {
		if (chat != null) chat.pause().stop().destroy();
		bob.close();
	}

	static void store(String otherId, String name, String myEmail, String who, String text) {
		HashMap<String, String> q = new HashMap<String, String>();
		q.put("id", otherId);
		q.put("myemail", myEmail);
		q.put("name", name);
		q.put("message", text);
		q.put("who", who);
		sqlData sql = new sqlData(TestSupport.app());
		sql.addMessage(q);
		sql.close();
	}

	static ArrayList<String> stored(String otherId, String myEmail) {
		sqlData sql = new sqlData(TestSupport.app());
		ArrayList<String> m = sql.getMessage(otherId, myEmail);
		sql.close();
		return m;
	}

	private xmpp open(boolean fromService) throws Exception {
		Intent i = new Intent(TestSupport.app(), xmpp.class).putExtra("oid", bob.id).putExtra("oName", "Bob");
		if (fromService) i.putExtra("fromService", "smth");
		chat = Robolectric.buildActivity(xmpp.class, i).setup();
		return chat.get();
	}

	/** The texts of the bubbles shown, "" for a hidden row (a receipt, of no height). */
	private static List<String> bubbles(xmpp a) {
		RecyclerView list = (RecyclerView) a.findViewById(R.id.listMessages);
		List<String> texts = new ArrayList<String>();
		for (int k = 0; k < list.getChildCount(); k++) {
			TextView tv = (TextView) list.getChildAt(k).findViewById(R.id.xmppItemText);
			texts.add(tv == null || list.getChildAt(k).getHeight() == 0 ? "" : tv.getText().toString());
		}
		return texts;
	}

	/** Runs the chat's 8-second poll until the condition holds. */
	static void tickUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
			Thread.sleep(50);
		}
	}

	@Test
	public void showsHistorySendsReceivesAndReportsDelivery() throws Exception {
		TestSupport.post("registerxmpp.php", "email", myEmail, "password", "pw1");
		store(bob.id, "Bob", myEmail, "i", "hello");
		store(bob.id, "Bob", myEmail, "o", "hi Ann");
		final xmpp a = open(false);
		assertEquals("Bob", a.getActionBar().getTitle());
		assertEquals(Arrays.asList("hello", "hi Ann"), bubbles(a));
		final String receipt = a.getString(R.string.mess_delivered);
		// the last message is theirs: once logged in, the chat tells them it was seen
		TestSupport.waitUntil(() -> bob.received.contains(receipt));

		EditText et = (EditText) a.findViewById(R.id.chatET);
		et.setText("say " + a.getString(R.string.mess_req));
		a.findViewById(R.id.sendBtn).performClick();
		assertEquals(a.getString(R.string.invalid_word), ShadowToast.getTextOfLatestToast());

		et.setText("how are you");
		a.findViewById(R.id.sendBtn).performClick();
		assertEquals("", et.getText().toString());
		TestSupport.waitUntil(() -> bob.received.contains("how are you"));
		assertEquals(Arrays.asList(receipt, "how are you"), bob.received);
		assertEquals("i:how are you", last(stored(bob.id, myEmail)));

		bob.send(myId, receipt);
		TestSupport.waitUntil(() -> a.findViewById(R.id.textDelivered).getVisibility() == View.VISIBLE);

		bob.send(myId, "fine");
		TestSupport.waitUntil(() -> bubbles(a).contains("fine"));
		assertEquals(Arrays.asList("hello", "hi Ann", "how are you", "", "fine"), bubbles(a));
		assertEquals(View.GONE, a.findViewById(R.id.textDelivered).getVisibility());
		assertEquals("o:fine", last(stored(bob.id, myEmail)));
		TestSupport.waitUntil(() -> bob.received.size() == 3);
		assertEquals(receipt, bob.received.get(2));
	}

	private static String last(List<String> l) {
		return l.get(l.size() - 1);
	}

	@Test
	public void showsTheirPresence() throws Exception {
		TestSupport.post("registerxmpp.php", "email", myEmail, "password", "pw1");
		xmpp a = open(false);
		final TextView pres = (TextView) a.findViewById(R.id.tvPres);
		tickUntil(() -> pres.getVisibility() == View.VISIBLE && pres.getText().toString().trim().equals("online"));
		bob.close();
		tickUntil(() -> pres.getText().toString().trim().equals("offline"));
	}

	@Test
	public void menuUpAndBack() throws Exception {
		store(bob.id, "Bob", myEmail, "i", "hello");
		xmpp a = open(false);
		String[][] items = { { "action_settings", settings.class.getName() }, { "help", help.class.getName() },
				{ "search_icon", dashBoard.class.getName() }, { "go_oprofile", otherProfile.class.getName() } };
		for (String[] item : items) {
			shadowOf(a).clickMenuItem(a.getResources().getIdentifier(item[0], "id", a.getPackageName()));
			assertEquals(item[0], item[1], shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
		shadowOf(a).clickMenuItem(R.id.go_oprofile);
		assertEquals(bob.id, shadowOf(a).getNextStartedActivity().getStringExtra("oemail"));

		shadowOf(a).clickMenuItem(R.id.action_refresh);
		Intent again = shadowOf(a).getNextStartedActivity();
		assertEquals(xmpp.class.getName(), again.getComponent().getClassName());
		assertEquals(bob.id, again.getStringExtra("oid"));
		assertTrue(a.isFinishing());

		shadowOf(a).clickMenuItem(R.id.del_conv);
		assertEquals(dashBoard.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertNull(stored(bob.id, myEmail));
		sqlData sql = new sqlData(TestSupport.app());
		assertTrue(sql.getNameId(myEmail).isEmpty());
		sql.close();
		chat.pause().stop().destroy();

		a = open(false);
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertTrue(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
		chat.pause().stop().destroy();

		// opened from a notification: Up and Back go to dashBoard
		a = open(true);
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertEquals(dashBoard.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.onBackPressed();
		assertEquals(dashBoard.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void someoneElsesMessageIsStoredUnderTheirName() throws Exception {
		TestSupport.post("registerxmpp.php", "email", myEmail, "password", "pw1");
		String[] c = TestSupport.newUser("Carl", "m", "pw3").split(" ");
		OtherPhone carl = new OtherPhone(c[0], "pw3", c[1]);
		try {
			store(bob.id, "Bob", myEmail, "o", "hi Ann");
			final xmpp a = open(false);
			TestSupport.waitUntil(() -> !bob.received.isEmpty());
			carl.send(myId, "yo Ann");
			// not known on the phone: its name comes from otherprofile.php
			TestSupport.waitUntil(() -> stored(carl.id, myEmail) != null);
			assertEquals(Arrays.asList("o:yo Ann"), stored(carl.id, myEmail));
			sqlData sql = new sqlData(TestSupport.app());
			assertEquals("Carl", sql.getNameById(carl.id));
			sql.close();
			assertEquals(Arrays.asList("hi Ann"), bubbles(a));
		} finally {
			carl.close();
		}
	}

	@Test
	public void refusedLoginAsksRegisterxmppAndLogsInAgain() throws Exception {
		// no XMPP account yet: the first login is refused
		store(bob.id, "Bob", myEmail, "o", "are you there");
		xmpp a = open(false);
		final String receipt = a.getString(R.string.mess_delivered);
		TestSupport.waitUntil(() -> bob.received.contains(receipt));
	}

	@Test
	public void offlineTellsSoAndDoesNotConnect() throws Exception {
		TestSupport.post("registerxmpp.php", "email", myEmail, "password", "pw1");
		ConnectivityManager cm = (ConnectivityManager) TestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		store(bob.id, "Bob", myEmail, "o", "are you there");
		xmpp a = open(false);
		assertEquals(a.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		shadowOf(a).clickMenuItem(R.id.action_refresh);
		assertEquals(a.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		assertTrue(bob.received.isEmpty());
		assertEquals(View.GONE, a.findViewById(R.id.tvPres).getVisibility());
	}
}
