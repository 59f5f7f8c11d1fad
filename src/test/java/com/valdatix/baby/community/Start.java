/*
 * Manual runner rather than a check: it starts the app as the launcher would and prints its title,
 * start URL, ad visibility and menu items with their checked state. It then replays a device boot
 * against a CommunityServer in a temporary folder, optionally fed with notes from the file named
 * by the "notes" system property, and prints every notification posted. The boot part follows the
 * real chain: broadcast, receiver starting BackgroundService, the service fetching notes through
 * the proxy, and notifications.
 */
package com.valdatix.baby.community;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import com.example.community.CommunityServer;
import com.valdatix.baby.community.service.BackgroundService;
import com.valdatix.baby.community.util.UniqueIDGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;

/**
 * Starts the app in its host here, Robolectric, and prints its screen; then boots the device with the
 * community servers' stand-in holding the notes of the file named by -Dnotes, and prints the
 * notifications. Run by: mvn test -Dtest=Start -Dnotes=notes.json
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		CommunityActivity activity = Robolectric.buildActivity(CommunityActivity.class, launch).setup().get();
		System.out.println("Titel:   " + activity.getTitle());
		System.out.println("Seite:   " + CommunityActivityTest.web(activity).getLastLoadedUrl());
		System.out.println("Werbung: " + (activity.findViewById(R.id.adView).getVisibility() == View.VISIBLE ? "sichtbar" : "ausgeblendet"));
		Menu menu = CommunityActivityTest.menu(activity);
		for (int i = 0; i < menu.size(); i++) {
			// Only checkable items, such as the notification switch, get a checked-state suffix.
			System.out.println("Menü:    " + menu.getItem(i).getTitle() + (menu.getItem(i).isCheckable() ? (menu.getItem(i).isChecked() ? " [an]" : " [aus]") : ""));
		}

		// A fresh temporary folder per run, so no notes queued in earlier runs are answered.
		Path data = Files.createTempDirectory("community");
		CommunityServer server = new CommunityServer(data);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		String notes = System.getProperty("notes");
		// Without notes the server answers "[]" and no notifications are printed.
		if (notes != null && !notes.isEmpty()) {
			server.queueNotes(UniqueIDGenerator.getUniqueId(app), Files.readString(Paths.get(notes)));
		}
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Drops the service start from the activity's onCreate, so the next started service is the
		// one from the boot receiver.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		// Robolectric only records started services, so the receiver's intent is run by hand;
		// startCommand gets flags 0 and startId 1.
		Robolectric.buildService(BackgroundService.class, started).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		server.stop();
		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		System.out.println("Benachrichtigungen: " + posted.size());
		for (Notification n : posted) {
			// LINK is null for notes that had no param.
			System.out.println("Benachrichtigung: " + n.extras.getCharSequence(Notification.EXTRA_TITLE_BIG) + " | "
					+ n.extras.getCharSequence(Notification.EXTRA_TEXT) + " | " + new Date(n.when) + " | "
					+ shadowOf(n.contentIntent).getSavedIntent().getStringExtra("LINK"));
		}
	}

}
