/*
 * Runs once for each start: it reads alarm_real_time from userdetails, posts the meeting reminder
 * unless that value is 0, and then stops itself. The reminder is a high-priority notification that
 * cancels itself when tapped and opens mapaccepteds on top of its parent back stack. Whether it
 * plays the default notification sound follows the msound setting in usersettings, which is true
 * by default.
 */
package com.miraro.newclient2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

// started by the AlarmManager at the time of a meeting (requestslist.saveMeetingTime,
// mapaccepteds.save_time): reminds the user with a notification that opens mapaccepteds
public class timeService extends Service {

	private static final int NOTIF_ID = 25;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences sPref = getSharedPreferences("userdetails", MODE_PRIVATE);
		// mapaccepteds writes 0 when the meeting is cancelled or over
		long alarmRealTime = sPref.getLong("alarm_real_time", -1L);
		// Only an exact 0 suppresses the reminder; the -1 default for a time that was never saved
		// still notifies.
		if (alarmRealTime != 0) {
			sendNotif();
		}
		// stopSelf(startId) stops the service only if no newer start has arrived, and
		// START_NOT_STICKY keeps the system from restarting it after it is killed.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	private void sendNotif() {
		SharedPreferences spref2 = getSharedPreferences("usersettings", MODE_PRIVATE);
		Boolean mSound = spref2.getBoolean("msound", true);
		final String nTitle = getResources().getString(R.string.app_name);
		final String nMessage = getResources().getString(R.string.meeting_time_noti);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		// addParentStack adds the parent activities declared for mapaccepteds, so Back from the
		// opened screen goes to them instead of leaving the app.
		stackBuilder.addParentStack(mapaccepteds.class);
		Intent intent = new Intent(this, mapaccepteds.class);
		stackBuilder.addNextIntent(intent);
		// With request code 0 and FLAG_UPDATE_CURRENT, every reminder reuses the same
		// PendingIntent and updates its extras.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.ic_launcher_black_white)
			.setContentTitle(nTitle)
			.setContentText(nMessage)
			.setAutoCancel(true)
			.setColor(getResources().getColor(R.color.s_color))
			.setPriority(Notification.PRIORITY_HIGH)
			.setVibrate(new long[0]);
		if (mSound) {
			// Without setSound the notification plays no sound, so turning msound off makes it
			// silent.
			mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		}
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager =
			(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 25 makes a new reminder replace an earlier one that is still showing,
		// rather than stacking them.
		mNotificationManager.notify(NOTIF_ID, mBuilder.build());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
