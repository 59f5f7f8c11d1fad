/*
 * Polls the server for notes and posts each one as a system notification, rescheduling itself with
 * an alarm. Each onStartCommand first sets a one-shot alarm that restarts this service after
 * SERVICE_DURATION_IN_MIN minutes, then starts an AsyncNotificationLoader whose callback turns the
 * returned notes into notifications. Both steps are skipped while UniqueIDGenerator reports
 * notifications as off, so the chain of alarms stops after that run. onDestroy cancels the alarm
 * this instance set.
 */
package com.valdatix.baby.community.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.valdatix.baby.community.CommunityActivity;
import com.valdatix.baby.community.R;
import com.valdatix.baby.community.util.UniqueIDGenerator;

import java.util.List;
import java.util.Random;

public class BackgroundService extends Service {

	/**
	 * Only controls the console trace in loadDataFromServer.
	 */
	private boolean debug = false;
	private static final int SERVICE_DURATION_IN_MIN = 5;	
	private PendingIntent pendingIntent;
	private AlarmManager alarmManager;
	private NotificationManager mNotificationManager;


	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		alarmManager = (AlarmManager) getSystemService(Service.ALARM_SERVICE);

	}

	/**
	 * Converts minutes to milliseconds: with 5 the alarm fires at now + 300000 ms, rounded to a
	 * long.
	 */
	private void createNewAlarm(double minuts) {
		if (UniqueIDGenerator.isNotifyActiv(this.getApplicationContext())) {
			// Plane Alarm
			pendingIntent = PendingIntent.getService(this, 0, new Intent(this, BackgroundService.class), PendingIntent.FLAG_CANCEL_CURRENT);
			alarmManager.set(AlarmManager.RTC_WAKEUP, Math.round(System.currentTimeMillis() + 1000 * minuts * 60) , pendingIntent);
		}		// else do nothing -> turn off service
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The next run is scheduled before loading, so it still happens when the load fails.
		createNewAlarm(SERVICE_DURATION_IN_MIN);
		loadDataFromServer() ;
		// START_STICKY asks the system to recreate the service if it is killed.
		return Service.START_STICKY;
	}



	private void loadDataFromServer() {
		if (debug){System.out.println("BackgroundService.checkForAlert: load from server");}
		if (UniqueIDGenerator.isNotifyActiv(this.getApplicationContext())) {
			
		AsyncNotificationLoader asyncNotificationLoader = new AsyncNotificationLoader(this) {
			@Override
			public void handleResult(List<Note> result, Exception exception) {
				// Runs on the UI thread; after a failed load the list is empty and nothing is
				// posted.
				createComNotification(result);

			}
		};

		asyncNotificationLoader.execute();
		}
	}
private void createComNotification(List<Note> notes) {

	if (!notes.isEmpty()) {
	Uri sound = Uri.parse("android.resource://" + 
		    this.getPackageName() + "/raw/ding");
	NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
	mBuilder.setSmallIcon(R.drawable.ic_launcher);
	mBuilder.setOnlyAlertOnce(false);
	mBuilder.setAutoCancel(false);
	mBuilder.setSound(sound, AudioManager.STREAM_NOTIFICATION);
	mBuilder.setLights(Color.parseColor("#FF0000"), 500, 2000);
	mBuilder.setTicker(getResources().getString(R.string.notify_communiy));
	mBuilder.setUsesChronometer(true);
	// This later call overrides the earlier setAutoCancel(false), so tapping a notification
	// dismisses it.
	mBuilder.setAutoCancel(true);
	// One builder is reused; each pass overwrites intent, style, time and text before build, so
	// every notification shows only its own note.
	for (Note n : notes) {


		Intent intent = new Intent(getApplicationContext(), CommunityActivity.class);
		
		if (n.getLink()!= null) {
			intent.putExtra("LINK", n.getLink());
		}

		// A random request code keeps each note's PendingIntent separate, so one note's LINK extra
		// does not replace another's.
		mBuilder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), new Random().nextInt(), intent, 0));

		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.setBigContentTitle(getResources().getString(R.string.notify_communiy));
		bigTextStyle.bigText(Html.fromHtml(n.getText()));
		mBuilder.setStyle(bigTextStyle);

		mBuilder.setWhen(n.getCa().getTime());
		mBuilder.setContentText(Html.fromHtml(n.getText()));

		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Builds the notification and issues it.
		mNotificationManager.notify(new Random().nextInt(), mBuilder.build());
	}
	}
}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Null when this instance set no alarm because notifications were off.
		if(pendingIntent != null){
			alarmManager.cancel(pendingIntent);
		}
	}

	@Override
	public void onRebind(Intent intent) {
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return false;
	}

}
