/*
 * Robolectric tests of BackgroundService against a CommunityServer whose data folder is the test's
 * temporary root. Notes queued for this device's id are fetched when the service starts, become
 * notifications, and an alarm is set to start the service again; destroying the service cancels
 * that alarm. Proxy properties route the service's HTTP to the server and AsyncTask work runs
 * inline, as in PictureUploadTest, so start() returns only after notifications and alarm are in
 * place.
 */
package com.valdatix.baby.community.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.example.community.CommunityServer;
import com.valdatix.baby.community.CommunityActivity;
import com.valdatix.baby.community.util.UniqueIDGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.Comparator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private CommunityServer server;
	private String deviceId;

	@Before
	public void startServer() throws Exception {
		server = new CommunityServer(folder.getRoot().toPath());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Computed the same way as in the service, so queueNotes writes the very file the service
		// will request.
		deviceId = UniqueIDGenerator.getUniqueId(app);
	}

	@After
	public void stopServer() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop();
	}

	private ServiceController<BackgroundService> start() {
		ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class).create()
				.startCommand(0, 1);
		// Runs the result callback that posts the notifications and sets the alarm.
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void notesBecomeNotificationsAndAlarmIsSet() throws Exception {
		// "ca" becomes Notification.when, "message" is shown with its HTML tags stripped
		// ("<b>Neue</b> Antwort" gives "Neue Antwort"), and "param" becomes the tap intent's LINK
		// extra.
		server.queueNotes(deviceId, "[{\"ca\":1400000000000,\"message\":\"<b>Neue</b> Antwort\",\"param\":\"&page=q7\"},"
				+ "{\"ca\":1400000060000,\"message\":\"Willkommen\"}]");
		long now = System.currentTimeMillis();
		ServiceController<BackgroundService> service = start();

		List<Notification> posted = notifications();
		// Sorted by when so the checks do not depend on the order the notification shadow returns.
		posted.sort(Comparator.comparingLong(n -> n.when));
		assertEquals(2, posted.size());
		Notification first = posted.get(0);
		assertEquals("Neues aus der Community", first.tickerText.toString());
		assertEquals("Neues aus der Community", first.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
		assertEquals("Neue Antwort", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(1400000000000L, first.when);
		assertEquals("android.resource://com.valdatix.baby.community/raw/ding", first.sound.toString());
		Intent tap = shadowOf(first.contentIntent).getSavedIntent();
		assertEquals(CommunityActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("&page=q7", tap.getStringExtra("LINK"));
		assertEquals("Willkommen", posted.get(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNull(shadowOf(posted.get(1).contentIntent).getSavedIntent().getStringExtra("LINK"));

		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		// Expected 5 * 60 * 1000 = 300000 ms after the start, with 10 s allowed for the time the
		// start itself takes.
		assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 5 * 60 * 1000) < 10000);
		assertEquals(BackgroundService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// Destroying the service must cancel the alarm, or the service would keep starting itself
		// again.
		service.destroy();
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void noteWithoutDateOrMessageStillNotifies() throws Exception {
		// A note with neither "ca" nor "message" is still posted, not skipped.
		server.queueNotes(deviceId, "[{\"param\":\"&page=q7\"}]");
		start();
		assertEquals(1, notifications().size());
	}

	@Test
	public void switchedOffNeitherFetchesNorSchedules() throws Exception {
		UniqueIDGenerator.setNotifyActiv(app, false);
		server.queueNotes(deviceId, "[{\"ca\":1400000000000,\"message\":\"Hallo\"}]");
		start();
		// The queued file survives because the server deletes it only when it answers, so the
		// switched-off service sent no request at all.
		assertTrue(new File(folder.getRoot(), "notifications/" + deviceId + ".json").exists());
		assertTrue(notifications().isEmpty());
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void badAnswerOrNoServerPostsNothing() throws Exception {
		// A truncated JSON array; the server answers it once and deletes it, so a parse failure
		// must post nothing.
		server.queueNotes(deviceId, "[{\"ca\":1400000000000,\"message\":");
		start();
		// With the server stopped the second start gets no connection, and that must post nothing
		// and not crash.
		server.stop();
		start();
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void bootStartsService() {
		// The manifest's boot receiver runs when the main looper is idled.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BackgroundService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

}
