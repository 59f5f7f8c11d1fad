/*
 * Robolectric tests of picture uploads from CommunityActivity to a CommunityServer on a loopback
 * port. Each test calls an upload method as the page's script would, answers the chooser the
 * activity starts with a file URI, runs the main looper, and then checks the bytes the server
 * stored under its data folder, the toasts and the page refresh. JVM proxy properties send the
 * app's plain HTTP to that server and AsyncTask work runs inline, so an upload is done once the
 * looper is idle; both are set in startServer and undone in stopServer.
 */
package com.valdatix.baby.community;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.example.community.CommunityServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class PictureUploadTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private CommunityServer server;
	private File picture;

	@Before
	public void startServer() throws Exception {
		// Each test gets its own temporary folder, so stored pictures never leak between tests.
		server = new CommunityServer(folder.newFolder("data").toPath());
		// These properties are JVM-wide: every plain http request goes to the local server
		// whatever host its URL names, so stopServer must clear them or later tests would hit a
		// stopped port.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		// AsyncTask background work runs on the calling thread, leaving only its result callback
		// queued on the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		picture = folder.newFile("baby.jpg");
		// Only non-emptiness matters to the server, which refuses a zero-length body with 400.
		Files.write(picture.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 });
	}

	@After
	public void stopServer() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop();
	}

	/** Lets the page ask for an upload, picks the file (or cancels) and runs the upload. */
	private CommunityActivity upload(Consumer<CommunityActivity> page, File pick, int result) {
		CommunityActivity activity = CommunityActivityTest.launch(null).get();
		page.accept(activity);
		IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		// The activity starts a chooser for result that wraps an ACTION_GET_CONTENT intent for
		// images; the test unwraps it to check that inner intent.
		Intent get = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
		assertEquals("image/*", get.getType());
		// receiveResult finds the request code the activity used for this chooser; a cancelled
		// result still carries the file URI, so only the result code can stop the upload.
		shadowOf(activity).receiveResult(chooser.intent, result, new Intent().setData(Uri.fromFile(pick)));
		// Runs the queued result callback, which shows the toast and, on failure, refreshes the
		// page.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private byte[] stored(String path) throws Exception {
		// Pictures are stored as pictures/<kind>/<ids>, e.g. uploadQuestionImg(7, 12) ends up in
		// data/pictures/question/7/12.
		return Files.readAllBytes(new File(folder.getRoot(), "data/pictures/" + path).toPath());
	}

	@Test
	public void eachKindIsPostedToItsPath() throws Exception {
		byte[] bytes = Files.readAllBytes(picture.toPath());
		// The profile kind takes one id, the other three take two, matching the paths checked
		// below.
		upload(a -> a.uploadProfileImg(7), picture, Activity.RESULT_OK);
		upload(a -> a.uploadQuestionImg(7, 12), picture, Activity.RESULT_OK);
		upload(a -> a.uploadPersonalMsgImg(7, 9), picture, Activity.RESULT_OK);
		upload(a -> a.uploadMarketImg(7, 3), picture, Activity.RESULT_OK);
		for (String path : new String[] { "profile/7", "question/7/12", "personal/7/9", "market/7/3" }) {
			assertArrayEquals(bytes, stored(path));
		}
		assertEquals("Upload erfolgreich", ShadowToast.getTextOfLatestToast());
		// One toast per upload, so four successful uploads give four toasts.
		assertEquals(4, ShadowToast.shownToastCount());
	}

	@Test
	public void refusedUploadToastsCodeAndRefreshes() throws Exception {
		// an empty picture is refused by the server
		CommunityActivity activity = upload(a -> a.uploadProfileImg(7), folder.newFile("empty.jpg"), Activity.RESULT_OK);
		// The HTTP status is appended to the toast, and the page is then refreshed through the
		// REFRESH form.
		assertEquals("Upload nicht erfolgreich: 400", ShadowToast.getTextOfLatestToast());
		assertEquals(CommunityActivityTest.REFRESH, CommunityActivityTest.web(activity).getLastLoadedUrl());
	}

	@Test
	public void cancelledPickSendsNothing() {
		upload(a -> a.uploadProfileImg(7), picture, Activity.RESULT_CANCELED);
		// With no pictures folder, no POST reached the server, and not even a failure toast was
		// shown.
		assertFalse(new File(folder.getRoot(), "data/pictures").exists());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void rotationKeepsUploadTargetAndWebViewState() throws Exception {
		// Pushes a history entry so that recreate can be checked to restore the WebView's
		// back-forward list.
		ActivityController<CommunityActivity> controller = CommunityActivityTest.launch(null);
		CommunityActivityTest.web(controller.get()).pushEntryToHistory("http://community.example:8080/WBEB/Community?page=7");
		controller.get().uploadQuestionImg(5, 21);
		int requestCode = shadowOf(controller.get()).getNextStartedActivityForResult().requestCode;
		// recreate destroys the activity and builds a new one from saved state; the pending target
		// (question, 5, 21) must survive it, because the result goes to the new instance.
		controller.recreate();
		WebView webView = controller.get().findViewById(R.id.community_webView);
		assertEquals("http://community.example:8080/WBEB/Community?page=7",
				webView.copyBackForwardList().getCurrentItem().getUrl());
		// The new instance has no record of the chooser start, so the result is delivered directly
		// with the request code taken before recreate.
		shadowOf(controller.get()).callOnActivityResult(requestCode, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture)));
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(Files.readAllBytes(picture.toPath()), stored("question/5/21"));
	}

}
