package com.miraro.newclient2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** autoStart and xmppBackground: the chat while no chat screen is open. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	private String myEmail, myId;
	private OtherPhone bob;
	private ServiceController<xmppBackground> service;

	@Before
	public void setUp() throws Exception {
		TestSupport.backend();
		String[] me = TestSupport.newUser("Ann", "f", "pw1").split(" ");
		String[] o = TestSupport.newUser("Bob", "m", "pw2").split(" ");
		myEmail = me[0];
		myId = me[1];
		TestSupport.saveLogin(myEmail, "pw1", myId);
		bob = new OtherPhone(o[0], "pw2", o[1]);
		onTop(dashBoard.class);
	}

	@After
	public void tearDown() {
		if (service != null) service.destroy();
		bob.close();
	}

	/** What ActivityManager.getRunningTasks(1) reports as the top activity. */
	private static void onTop(Class<?> activity) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(TestSupport.app(), activity);
		shadowOf((ActivityManager) TestSupport.app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
	}

	/** Starts xmppBackground and waits until it is logged in (Bob, who asked to see Ann, sees her online). */
	private void startAndWaitOnline() throws Exception {
		bob.subscribe(myId);
		service = Robolectric.buildService(xmppBackground.class).create().startCommand(0, 1);
		TestSupport.waitUntil(() -> bob.sees(myId));
	}

	private static List<Notification> notifications() {
		return shadowOf((NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static Intent opens(Notification n) {
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void bootStartsTheServicesAndAMessageIsStoredAndNotified() throws Exception {
		TestSupport.post("registerxmpp.php", "email", myEmail, "password", "pw1");
		TestSupport.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		TestSupport.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		assertEquals(service1.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		assertEquals(xmppBackground.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

		startAndWaitOnline();
		bob.send(myId, "hi Ann");
		// Bob is not known on the phone yet: his name comes from otherprofile.php
		TestSupport.waitUntil(() -> ChatTest.stored(bob.id, myEmail) != null);
		assertEquals(Arrays.asList("o:hi Ann"), ChatTest.stored(bob.id, myEmail));
		sqlData sql = new sqlData(TestSupport.app());
		assertEquals("Bob", sql.getNameById(bob.id));
		sql.close();
		TestSupport.waitUntil(() -> notifications().size() == 1);
		Notification n = notifications().get(0);
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), n.sound);
		assertEquals(messages.class.getName(), opens(n).getComponent().getClassName());
		assertTrue(opens(n).hasExtra("fromService"));
		assertEquals(1, TestSupport.prefs().getInt("messes_noti_count", 0));
	}

	@Test
	public void noSoundWhenSettingsTurnItOff() throws Exception {
		TestSupport.post("registerxmpp.php", "email", myEmail, "password", "pw1");
		settings s = Robolectric.buildActivity(settings.class).setup().get();
		s.findViewById(R.id.cbSound).performClick();
		ChatTest.store(bob.id, "Bob", myEmail, "o", "hello");
		startAndWaitOnline();
		bob.send(myId, "hi again");
		TestSupport.waitUntil(() -> notifications().size() == 1);
		assertNull(notifications().get(0).sound);
		assertEquals("o:hi again", ChatTest.stored(bob.id, myEmail).get(1));
	}

	@Test
	public void anOfferOpensRequestsAndAnAcceptanceOpensTheChat() throws Exception {
		TestSupport.post("registerxmpp.php", "email", myEmail, "password", "pw1");
		ChatTest.store(bob.id, "Bob", myEmail, "o", "hello");
		startAndWaitOnline();
		String req = TestSupport.app().getString(R.string.mess_req), acc = TestSupport.app().getString(R.string.mess_acc);
		bob.send(myId, req);
		TestSupport.waitUntil(() -> notifications().size() == 1);
		Intent i = opens(notifications().get(0));
		assertEquals(requestslist.class.getName(), i.getComponent().getClassName());
		assertEquals(bob.id, i.getStringExtra("oid"));
		assertEquals("o:I sent a meeting offer", ChatTest.stored(bob.id, myEmail).get(1));

		bob.send(myId, acc);
		TestSupport.waitUntil(() -> opens(notifications().get(0)).getComponent().getClassName().equals(xmpp.class.getName()));
		assertEquals("o:I accepted the offer", ChatTest.stored(bob.id, myEmail).get(2));
		i = opens(notifications().get(0));
		assertEquals(bob.id, i.getStringExtra("oid"));
		assertTrue(i.hasExtra("fromService"));
	}

	@Test
	public void spamAndUnknownSendersAreDropped() throws Exception {
		TestSupport.post("registerxmpp.php", "email", myEmail, "password", "pw1");
		String[] c = TestSupport.newUser("Carl", "m", "pw3").split(" ");
		OtherPhone carl = new OtherPhone(c[0], "pw3", c[1]);
		OtherPhone stranger = OtherPhone.stranger();
		try {
			// Ann reported Carl as spam
			sqlData2 spam = new sqlData2(TestSupport.app());
			spam.spamUser(carl.id, myId);
			startAndWaitOnline();
			carl.send(myId, "buy now");
			carl.syncThrough(bob);
			stranger.send(myId, "hello stranger");
			// the backend has no such user: marked as spam, dropped
			TestSupport.waitUntil(() -> spam.getSpam(OtherPhone.STRANGER, myId));
			stranger.syncThrough(bob);
			bob.send(myId, "hi Ann");
			TestSupport.waitUntil(() -> TestSupport.prefs().getInt("messes_noti_count", 0) > 0);
			assertEquals(Arrays.asList("o:hi Ann"), ChatTest.stored(bob.id, myEmail));
			assertNull(ChatTest.stored(carl.id, myEmail));
			assertNull(ChatTest.stored(OtherPhone.STRANGER, myEmail));
			assertEquals(1, TestSupport.prefs().getInt("messes_noti_count", 0));
			spam.close();
		} finally {
			carl.close();
			stranger.close();
		}
	}

	@Test
	public void aRefusedLoginAsksRegisterxmppAndTriesAgain() throws Exception {
		// Ann has no XMPP account yet
		ChatTest.store(bob.id, "Bob", myEmail, "o", "hello");
		bob.subscribe(myId);
		service = Robolectric.buildService(xmppBackground.class).create().startCommand(0, 1);
		TestSupport.waitUntil(() -> OtherPhone.canLogin(myId, "pw1"));
		// the next 30-second tick of its updater
		xmppBackground s = service.get();
		s.es.execute(s.mr);
		TestSupport.waitUntil(() -> bob.sees(myId));
		bob.send(myId, "there you are");
		TestSupport.waitUntil(() -> ChatTest.stored(bob.id, myEmail).size() == 2);
	}

	@Test
	public void destroyClosesTheConnectionAndStopsTheUpdater() throws Exception {
		TestSupport.post("registerxmpp.php", "email", myEmail, "password", "pw1");
		startAndWaitOnline();
		Thread updater = ReflectionHelpers.getField(service.get(), "updater");
		service.destroy();
		service = null;
		TestSupport.waitUntil(() -> !bob.sees(myId));
		updater.join(5000);
		assertFalse(updater.isAlive());
		assertFalse(bob.sees(myId));
	}
}
