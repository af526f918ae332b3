/*
 * Robolectric tests for what happens to chat messages when no chat screen is open: the boot
 * broadcast, then the xmppBackground service storing, notifying and filtering what Bob's phone
 * sends. setUp starts the backend, creates Bob as a second client and makes ActivityManager report
 * dashBoard as the top task. A test fills me itself, starts the service through start() or
 * startAndWaitOnline(), and then drives Bob. It checks the local database, the posted
 * notifications and prefs(). tearDown destroys the service only while the field still holds it, so
 * a test that destroys it itself must null the field.
 */
package com.miraro.newclient2;

import static com.miraro.newclient2.OtherPhone.*;
import static com.miraro.newclient2.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** autoStart and xmppBackground: the chat while no chat screen is open. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	/**
	 * Set by each test through me(...), because the flag it takes differs between tests; me[0]
	 * keys the stored conversations and me[1] is the address Bob sends to and watches.
	 */
	private String[] me;
	/**
	 * A second client driven by the tests; tearDown always closes it, also after a failed test.
	 */
	private OtherPhone bob;
	/**
	 * Null until start() runs, and set back to null by a test that has already destroyed the
	 * service.
	 */
	private ServiceController<xmppBackground> service;

	@Before
	public void setUp() throws Exception {
		backend();
		bob = OtherPhone.user("Bob");
		// what ActivityManager.getRunningTasks(1) reports: no chat screen on top
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app(), dashBoard.class);
		// Replaces the task list for every test; logsInWhenNoTaskIsListed overrides it with an
		// empty list after setUp has run.
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
	}

	@After
	public void tearDown() {
		if (service != null) service.destroy();
		bob.close();
	}

	private void start() {
		// Runs onCreate and then onStartCommand with flags 0 and start id 1, on the test thread;
		// the login itself finishes later, which is why callers wait on Bob.
		service = Robolectric.buildService(xmppBackground.class).create().startCommand(0, 1);
	}

	/** Starts xmppBackground and waits until it is logged in (Bob sees Ann online). */
	private void startAndWaitOnline() throws Exception {
		start();
		// Bob seeing me[1] online is the only sign that the service is logged in, so sending
		// before this wait could reach Ann before anything is listening.
		bob.waitToSee(me[1]);
	}

	private static List<Notification> notifications() {
		// Robolectric's notification manager shadow keeps every notification posted so far, so its
		// size counts what the service has notified.
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The intent the (one) notification opens. */
	private static Intent opens() {
		// Reads get(0) and throws when nothing was posted yet, so callers first wait until a
		// notification exists.
		return shadowOf(notifications().get(0).contentIntent).getSavedIntent();
	}

	@Test
	public void bootStartsTheServicesAndAMessageIsStoredAndNotified() throws Exception {
		me = me(true);
		Application app = (Application) app();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Robolectric only records the services that the boot receiver starts and does not run
		// them, so the test later builds xmppBackground itself.
		waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
		// getNextStartedService consumes the recorded starts in order: service1 must come first
		// and xmppBackground second.
		assertEquals(service1.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(xmppBackground.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		startAndWaitOnline();
		bob.send(me[1], "hi Ann");
		// Bob is not known on the phone yet: his name comes from otherprofile.php
		waitUntil(() -> notifications().size() == 1);
		// Messages from the other person are stored with the "o:" prefix; a message sent by Ann
		// gets "i:", as ChatTest shows.
		assertEquals(Arrays.asList("o:hi Ann"), stored(bob.id, me[0]));
		assertEquals("Bob", new sqlData(app).getNameById(bob.id));
		// The sound setting starts checked, so the default notification sound is expected here.
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), notifications().get(0).sound);
		assertEquals(messages.class.getName(), opens().getComponent().getClassName());
		assertTrue(opens().hasExtra("fromService"));
		assertEquals(1, prefs().getInt("messes_noti_count", 0));
	}

	@Test
	public void noSoundWhenSettingsTurnItOff() throws Exception {
		me = me(true);
		// One click unchecks cbSound, and the setting persists across activities (HelpTest checks
		// this), so the service must read it as off.
		Robolectric.buildActivity(settings.class).setup().get().findViewById(R.id.cbSound).performClick();
		// Seeds an earlier message from Bob, so Bob is already known on this phone and no name
		// lookup is involved.
		store(bob.id, "Bob", me[0], "o", "hello");
		startAndWaitOnline();
		bob.send(me[1], "hi again");
		waitUntil(() -> notifications().size() == 1);
		assertNull(notifications().get(0).sound);
		assertEquals("o:hi again", last(stored(bob.id, me[0])));
	}

	@Test
	public void anOfferOpensRequestsAndAnAcceptanceOpensTheChat() throws Exception {
		me = me(true);
		store(bob.id, "Bob", me[0], "o", "hello");
		startAndWaitOnline();
		// The offer is sent as the mess_req text, but it is stored as a readable sentence; the
		// notification opens requestslist with Bob's id as oid.
		bob.send(me[1], s(R.string.mess_req));
		waitUntil(() -> notifications().size() == 1);
		assertEquals(requestslist.class.getName(), opens().getComponent().getClassName());
		assertEquals(bob.id, opens().getStringExtra("oid"));
		assertEquals("o:I sent a meeting offer", last(stored(bob.id, me[0])));

		bob.send(me[1], s(R.string.mess_acc));
		// Polls because the acceptance changes what the first listed notification opens, from
		// requestslist to xmpp.
		waitUntil(() -> opens().getComponent().getClassName().equals(xmpp.class.getName()));
		assertEquals("o:I accepted the offer", last(stored(bob.id, me[0])));
		assertEquals(bob.id, opens().getStringExtra("oid"));
		assertTrue(opens().hasExtra("fromService"));
	}

	@Test
	public void spamAndUnknownSendersAreDropped() throws Exception {
		me = me(true);
		OtherPhone carl = OtherPhone.user("Carl");
		OtherPhone stranger = OtherPhone.stranger();
		try {
			// Ann reported Carl as spam
			sqlData2 spam = new sqlData2(app());
			// Marks Carl as spam in the local sqlData2 table for Ann's id, before the service
			// starts.
			spam.spamUser(carl.id, me[1]);
			startAndWaitOnline();
			carl.send(me[1], "buy now");
			carl.syncThrough(bob);
			stranger.send(me[1], "hello stranger");
			// the backend has no such user: marked as spam, dropped
			waitUntil(() -> spam.getSpam(STRANGER, me[1]));
			stranger.syncThrough(bob);
			bob.send(me[1], "hi Ann");
			// Only Bob's message should raise the counter, so the wait ends with it; the exact
			// check below shows that Carl and the stranger added nothing.
			waitUntil(() -> prefs().getInt("messes_noti_count", 0) > 0);
			assertEquals(Arrays.asList("o:hi Ann"), stored(bob.id, me[0]));
			assertNull(stored(carl.id, me[0]));
			assertNull(stored(STRANGER, me[0]));
			assertEquals(1, prefs().getInt("messes_noti_count", 0));
		} finally {
			carl.close();
			stranger.close();
		}
	}

	@Test
	public void aRefusedLoginAsksRegisterxmppAndTriesAgain() throws Exception {
		me = me(false);
		// Empties made before start(), so the closing stillConnected() check begins from this
		// test's connections.
		made.clear();
		start();
		// The service is started before login is possible; the test waits until the backend
		// accepts me[1].
		waitUntil(() -> canLogin(me[1]));
		// the next 30-second tick of its updater
		service.get().es.execute(service.get().mr);
		bob.waitToSee(me[1]);
		bob.send(me[1], "there you are");
		waitUntil(() -> stored(bob.id, me[0]) != null);
		// the refused connection was closed, not left open beside the new one
		assertEquals(1, stillConnected());
	}

	@Test
	public void logsInWhenNoTaskIsListed() throws Exception {
		me = me(true);
		// newer systems list no task of the app while it is in the background
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
		startAndWaitOnline();
	}

	@Test
	public void destroyClosesTheConnectionAndStopsTheUpdater() throws Exception {
		me = me(true);
		startAndWaitOnline();
		// The private updater thread is read by reflection before destroy, since it can no longer
		// be reached afterwards.
		Thread updater = ReflectionHelpers.getField(service.get(), "updater");
		service.destroy();
		// Nulled so that tearDown does not destroy the same service twice.
		service = null;
		waitUntil(() -> !bob.sees(me[1]));
		// Gives the thread up to five seconds to end before the test asserts that it is gone.
		updater.join(5000);
		assertFalse(updater.isAlive());
		assertFalse(bob.sees(me[1]));
	}
}
