/*
 * Robolectric tests that start CommunityActivity through its real launcher intent and check the
 * activity through shadows: the WebView's last loaded URL, its clients and its JavaScript bridge,
 * the services and activities it starts, the options menu and toasts. Every test calls launch
 * first, sometimes with a LINK extra, and then drives the activity by key events, clicks, menu
 * selections or direct client callbacks. The static helpers and the GO_BACK and REFRESH constants
 * are shared with PictureUploadTest and Start, so changing them changes those checks too.
 */
package com.valdatix.baby.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.valdatix.baby.community.service.BackgroundService;
import com.valdatix.baby.community.util.UniqueIDGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CommunityActivityTest {

	/**
	 * The activity navigates by loading these javascript: URLs, which submit the page's forms with
	 * ids goBack and refresh, so tests compare the last loaded URL with them rather than reading
	 * WebView history.
	 */
	static final String GO_BACK = "javascript:window.document.getElementById(\"goBack\").submit()";
	static final String REFRESH = "javascript:window.document.getElementById(\"refresh\").submit()";

	/** Starts the app as the launcher does, with a notification's LINK when given. */
	static ActivityController<CommunityActivity> launch(String link) {
		Application app = RuntimeEnvironment.getApplication();
		// The package manager resolves the manifest's launcher activity, so this also checks that
		// CommunityActivity is declared as the launcher; without that entry the intent would be
		// null and putExtra would throw.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (link != null) {
			intent.putExtra("LINK", link);
		}
		// setup() runs create, start, postCreate, resume and visible, so the start page is loaded
		// and the service started before any test looks.
		return Robolectric.buildActivity(CommunityActivity.class, intent).setup();
	}

	static ShadowWebView web(CommunityActivity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.community_webView));
	}

	static String startUrl(CommunityActivity activity) {
		// Built with the same UniqueIDGenerator call as the app, so it matches whichever id that
		// call yields on this device; notification links are appended to this string unchanged.
		return "http://community.example:8080/WBEB/Community?&ssw=null&serial="
				+ UniqueIDGenerator.getUniqueId(activity) + "&version=20140814";
	}

	static Menu menu(CommunityActivity activity) {
		// RoboMenu is an in-memory Menu, so options items can be inflated without an action bar; a
		// fresh one after a change re-reads the stored checked state.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	@Test
	public void launcherOpensCommunityPageWithBridgeServiceAndAds() {
		CommunityActivity activity = launch(null).get();
		assertEquals("Die Community", activity.getTitle());
		WebView webView = activity.findViewById(R.id.community_webView);
		assertEquals(startUrl(activity), shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		// The object behind the page's "ICOM" bridge is the activity itself, so page scripts call
		// its public methods such as toast and the upload methods.
		assertSame(activity, shadowOf(webView).getJavascriptInterface("ICOM"));
		// getNextStartedService removes the intent it returns from the shadow's queue; a second
		// call gives the next start or null.
		assertEquals(BackgroundService.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());
		// Visible because the default package manager has no donation package installed.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
	}

	@Test
	public void notificationLinkIsAppended() {
		CommunityActivity activity = launch("&page=postbox").get();
		// No separator is added, so a link must bring its own leading "&".
		assertEquals(startUrl(activity) + "&page=postbox", web(activity).getLastLoadedUrl());
	}

	@Test
	public void adsHiddenOnlyWithDonationPackage() {
		PackageInfo donation = new PackageInfo();
		donation.packageName = "com.valdatix.jumpfull";
		// A bare PackageInfo under that package name, with no application info or version, is
		// enough to hide the ad view.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(donation);
		assertEquals(View.GONE, launch(null).get().findViewById(R.id.adView).getVisibility());
	}

	@Test
	public void otherHostsOpenOutsideTheWebView() {
		CommunityActivity activity = launch(null).get();
		WebView webView = activity.findViewById(R.id.community_webView);
		// False lets the WebView load pages of the community host in place; any other host returns
		// true and is handed to an ACTION_VIEW intent instead.
		assertFalse(web(activity).getWebViewClient().shouldOverrideUrlLoading(webView,
				"http://community.example:8080/WBEB/Community?page=2"));
		assertTrue(web(activity).getWebViewClient().shouldOverrideUrlLoading(webView, "https://other.example/a"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://other.example/a", view.getDataString());
	}

	@Test
	public void firstLoadErrorRetriesThenErrorPageLinksToStart() {
		CommunityActivity activity = launch(null).get();
		WebView webView = activity.findViewById(R.id.community_webView);
		// Error code -2 is WebViewClient.ERROR_HOST_LOOKUP; the first error only reloads the
		// failing URL once.
		web(activity).getWebViewClient().onReceivedError(webView, -2, "host lookup", "http://community.example:8080/x");
		assertEquals("http://community.example:8080/x", web(activity).getLastLoadedUrl());
		// A second error for the same URL ends the retries: the client loads an HTML error page
		// through loadData whose link leads back to the start URL.
		web(activity).getWebViewClient().onReceivedError(webView, -2, "host lookup", "http://community.example:8080/x");
		assertTrue(web(activity).getLastLoadData().data.contains("<a href=" + startUrl(activity) + ">erneut</a>"));
	}

	@Test
	public void geolocationGrantedNotRetained() {
		CommunityActivity activity = launch(null).get();
		StringBuilder answer = new StringBuilder();
		// The lambda acts as the GeolocationPermissions callback and records its three arguments.
		web(activity).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://community.example:8080",
				(origin, allow, retain) -> answer.append(origin + " " + allow + " " + retain));
		// "true false" means the origin is allowed but the choice is not retained, so the next
		// request prompts again.
		assertEquals("http://community.example:8080 true false", answer.toString());
	}

	@Test
	public void backKeyAndButtonsDriveThePage() {
		CommunityActivity activity = launch(null).get();
		// A full press, down then up, is sent; it must load GO_BACK and leave the activity running
		// instead of finishing it.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(GO_BACK, web(activity).getLastLoadedUrl());
		assertFalse(activity.isFinishing());
		// refreshPage submits the refresh form, backToApp reloads the start URL, and the back
		// button does what the back key does.
		activity.findViewById(R.id.refreshPage).performClick();
		assertEquals(REFRESH, web(activity).getLastLoadedUrl());
		activity.findViewById(R.id.backToApp).performClick();
		assertEquals(startUrl(activity), web(activity).getLastLoadedUrl());
		activity.findViewById(R.id.back).performClick();
		assertEquals(GO_BACK, web(activity).getLastLoadedUrl());
	}

	@Test
	public void pageToastIsShownLong() {
		// toast is public because the page calls it through the bridge, and it uses LENGTH_LONG.
		launch(null).get().toast("Deine Frage wurde gespeichert");
		assertEquals("Deine Frage wurde gespeichert", ShadowToast.getTextOfLatestToast());
		assertEquals(android.widget.Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void notificationSwitchShowsAndStoresState() {
		CommunityActivity activity = launch(null).get();
		// Drains the service start from onCreate, so the assertNull below sees only what the
		// switch did.
		shadowOf(activity).getNextStartedService();
		Menu menu = menu(activity);
		// Item 1 is the notification switch, checked when the activity starts fresh.
		assertTrue(menu.getItem(1).isChecked());

		// Switching off stores the state as the "noactivnotify" file in filesDir and starts no
		// service.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(1));
		assertFalse(UniqueIDGenerator.isNotifyActiv(activity));
		assertTrue(new File(activity.getFilesDir(), "noactivnotify").exists());
		assertNull(shadowOf(activity).getNextStartedService());
		// A new menu is built because the checked state must come from storage, not from the old
		// item.
		menu = menu(activity);
		assertFalse(menu.getItem(1).isChecked());

		// Switching on again clears the stored off state and restarts BackgroundService.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(1));
		assertTrue(UniqueIDGenerator.isNotifyActiv(activity));
		assertEquals(BackgroundService.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void menuRateDonateFeedbackQuit() {
		CommunityActivity activity = launch(null).get();
		Menu menu = menu(activity);
		// Rate and donate each start a market details URI for a different package id.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_rate));
		assertEquals("market://details?id=com.valdatix.antibodyfree", shadowOf(activity).getNextStartedActivity().getDataString());
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_donate));
		assertEquals("market://details?id=com.valdatix.jumpfull", shadowOf(activity).getNextStartedActivity().getDataString());

		// Feedback opens a chooser that wraps an email intent instead of sending it directly.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_feedback));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The data is a mailto URI, so its scheme-specific part is the bare recipient address.
		assertEquals("support@community.example", email.getData().getSchemeSpecificPart());
		assertEquals("Supportanfrage (MyBaby: 1.0)", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(activity.getString(R.string.feedback_text), email.getStringExtra(Intent.EXTRA_TEXT));

		// Quit finishes the activity rather than moving it to the background.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_quit));
		assertTrue(activity.isFinishing());
	}

}
