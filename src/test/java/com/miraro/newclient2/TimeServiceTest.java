/*
 * Checks the meeting-time reminder from end to end under Robolectric. A screen schedules an
 * AlarmManager alarm, and the test reads that alarm back from the shadow. It then starts
 * timeService with the intent the alarm's PendingIntent holds and checks the notification posted
 * under id 25. Each test first calls TestSupport.backend().
 */
package com.miraro.newclient2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class TimeServiceTest {

	/** Starts timeService as the alarm's PendingIntent would and returns the notification it posted, or null. */
	static Notification fire(ScheduledAlarm alarm) {
		Intent service = shadowOf(alarm.operation).getSavedIntent();
		// The service is built fresh on each call, so every fire runs create and then one start
		// command with flags 0 and start id 1.
		Robolectric.buildService(timeService.class, service).create().startCommand(0, 1);
		return shadowOf((NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(25);
	}

	static ScheduledAlarm alarm() {
		// Robolectric's getNextScheduledAlarm removes the alarm it returns from the shadow's list,
		// so each call yields the next scheduled alarm.
		return shadowOf((AlarmManager) TestSupport.app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
	}

	@Test
	public void meetingTimeAlarmNotifies() throws Exception {
		TestSupport.backend();
		// One hour ahead, zero-padded as "HH:MM": at 9:05 this gives "10:05", which is passed to
		// requestslist as meet_time.
		Calendar at = Calendar.getInstance();
		at.add(Calendar.HOUR_OF_DAY, 1);
		String time = String.format("%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
		Robolectric.buildActivity(requestslist.class, new Intent(TestSupport.app(), requestslist.class).putExtra("meet_time", time)).setup();
		ScheduledAlarm alarm = alarm();
		Calendar when = Calendar.getInstance();
		when.setTimeInMillis(alarm.triggerAtTime);
		// The alarm must fire at exactly that hour and minute, and both preferences must record
		// it.
		assertEquals(time, String.format("%02d:%02d", when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE)));
		assertEquals(time, TestSupport.prefs().getString("alarm_string_time", ""));
		assertEquals(alarm.triggerAtTime, TestSupport.prefs().getLong("alarm_real_time", 0));
		Notification n = fire(alarm);
		assertEquals(TestSupport.app().getString(R.string.meeting_time_noti), n.extras.getString(Notification.EXTRA_TEXT));
		// Tapping the reminder must open mapaccepteds.
		assertEquals(mapaccepteds.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	/** A rejected meeting's alarm stays silent; one confirmed on the map after it reminds again. */
	@Test
	public void rejectedMeetingDoesNotNotifyTheNextConfirmedDoes() throws Exception {
		TestSupport.backend();
		Person ann = new Person("Ann", "f").me(), bob = new Person("Bob", "m"), cy = new Person("Cy", "m");
		MapTest.meet(ann, bob, 52.52, 13.405, "");
		MapAcceptedsTest.alarmFromRequests();
		mapaccepteds s = MapAcceptedsTest.open();
		MapAcceptedsTest.loaded(s);
		s.findViewById(R.id.bRejectOffer).performClick();
		MapAcceptedsTest.yes();
		MapAcceptedsTest.waitToast(R.string.offer_rejected);
		// Rejecting sends the user back to requestslist, and the rejected meeting's alarm then
		// posts nothing.
		assertEquals(requestslist.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		assertNull(fire(alarm()));
		MapTest.meet(ann, cy, 52.52, 13.405, "at 23:58. hi");
		mapaccepteds next = MapAcceptedsTest.open();
		MapAcceptedsTest.loaded(next);
		next.findViewById(R.id.bConfirmOffer).performClick();
		MapAcceptedsTest.waitToast(R.string.offer_accepted);
		// The reply "at 23:58. hi" sets the confirmed meeting's time, which the app stores as the
		// new alarm time.
		assertEquals("23:58", TestSupport.prefs().getString("alarm_string_time", ""));
		assertEquals(TestSupport.app().getString(R.string.meeting_time_noti), fire(alarm()).extras.getString(Notification.EXTRA_TEXT));
	}
}
