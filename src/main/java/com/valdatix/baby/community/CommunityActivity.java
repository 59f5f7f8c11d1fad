/*
 * Hosts a web community inside a WebView with a banner ad, and links the page's scripts to native
 * features. onCreate builds a base URL that carries the device id. On a fresh start it loads that
 * URL plus any "LINK" extra, keeps links to the community host inside the view and sends other
 * hosts to external apps. Failed loads are retried once before an inline error page is shown. The
 * page's scripts call the @JavascriptInterface methods by the name "ICOM": the upload methods
 * store ids in the pup_ fields and open an image chooser, and onActivityResult later reads those
 * fields to build the upload URL, POSTs the image on a background task and refreshes the page.
 */
package com.valdatix.baby.community;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valdatix.baby.community.service.BackgroundService;
import com.valdatix.baby.community.util.Constants;
import com.valdatix.baby.community.util.UniqueIDGenerator;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Activity which displays webview content.
 */
@SuppressLint("SetJavaScriptEnabled")
public class CommunityActivity extends Activity implements Constants {

	public static String PARAM_STARTPAGE = "STARTPAGE";

	public static int STARTPAGE_NAV = 1;
	public static int STARTPAGE_POSTBOX = 2;

	/**
	 * Each request code selects one upload path segment in onActivityResult, so the codes must
	 * stay distinct.
	 */
	private static final int REQUEST_CODE_QUESTION_UPLOAD = 1;
	private static final int REQUEST_CODE_PROFILE_UPLOAD = 2;
	private static final int REQUEST_CODE_PERSONAL_UPLOAD = 3;
	private static final int REQUEST_CODE_MARKET_UPLOAD = 4;

	private WebView webView;
	private AdView adView;
	/**
	 * The last upload call from the page sets these ids and the background upload reads them. They
	 * are written to the saved-state bundle, so an activity that is recreated while the chooser is
	 * open can still build the upload URL.
	 */
	private int pup_profileId;
	private int pup_questionId;
	private int pup_partnerId;
	private int pup_marketId;
	/**
	 * This class never resets the counter, so only the first load error in the activity's life
	 * triggers a retry. Every later error goes straight to the error page.
	 */
	private int errorCount = 0;
	/**
	 * Base page URL without any LINK suffix. backToApp and the error page's retry link both return
	 * here.
	 */
	private String url;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_community);
		setTitle(R.string.app_name);

		// add advertising
		adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		webView = (WebView) findViewById(R.id.community_webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// Exposes every @JavascriptInterface method of this activity to page scripts under the
		// name ICOM.
		webView.addJavascriptInterface(this, "ICOM");
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setGeolocationDatabasePath(getFilesDir().getPath());

		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);

		// The query carries the id from getId. The leading "?&" produces an empty first parameter
		// before ssw.
		url = "http://community.example:8080/WBEB/Community" + "?&ssw=null"
				+ "&serial=" + getId() + "&version=20140814";

		// set url for searching for proper page
		String tmpUrl = url;
		// The LINK extra is appended as raw text after the version parameter, so it only adds
		// query parameters if it begins with "&". For example, "&page=x" yields
		// "...&version=...&page=x".
		if (getIntent() != null && getIntent().getExtras() != null) {
			if (getIntent().getExtras().containsKey("LINK")) {
				tmpUrl += getIntent().getExtras().getString("LINK");
			}
		}

		// enable geolocation
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin,
					GeolocationPermissions.Callback callback) {
				// Grants geolocation to every origin that asks. The last argument, false, tells
				// the WebView not to remember the decision, so the callback runs again on later
				// requests.
				callback.invoke(origin, true, false);
			}
		});

		// all link are opend in webView - except those with other hosts
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url2) {
				// Returning false lets the WebView load the URL itself, and true means the URL was
				// handed to another app. URLs without a host stay in the view. The host comparison
				// ignores scheme and port, so any port on the community host also stays in the
				// view.
				boolean override = false;
				if (url2 != null) {
					Uri uri = Uri.parse(url2);
					if (uri != null && uri.getHost() != null
							&& !"community.example".equalsIgnoreCase(uri.getHost())) {
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
						override = true;
					}
				}
				return override;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// The first error reloads the failing URL once. Any further error replaces the
				// content with a static page whose retry link points at the base url.
				if (errorCount == 0) {
					info("onReceivedError(" + errorCount + "): " + errorCode + " "
							+ description + " " + failingUrl);
					webView.loadUrl(failingUrl);
					errorCount++;
				} else {
					error("onReceivedError(" + errorCount + "): " + errorCode + " "
							+ description + " " + failingUrl);
					String errorPage = "<html><head><title>Die Community</title><style type=\"text/css\">"
							+ "body { padding: 20px; margin: 2px; "
							+ "font: 1.0em Tahoma, Arial, sans-serif; "
							+ "background: #F5A9F2; color: #2b2b2b; }</style></head>"
							+ "<body><h2>Huch, das sollte nicht passieren</h2><h3>"
							+ "Wie es scheint wechseln wir gerade unserem Server die Windeln und sind sicher gleich wieder für dich da.<br><br>"
							+ "Bitte prüfe deine Internetverbindung und versuche es einfach in ein paar Minuten <a href="
							+ url
							+ ">erneut</a>."
							+ "</h3>"
							+ "Sollten die Probleme weiter bestehen, wende dich bitte an support@community.example, oder (noch besser) verwende die \"Supportanfrage\" Funktion aus dem Menü."
							+ "<br><br>" + "<br>Vielen Dank,<br><i>Max</i>"
							+ "</body></html>";
					// The encoding argument is null, so the charset given in the MIME type decides
					// how the markup is read.
					webView.loadData(errorPage, "text/html; charset=UTF-8", null);
				}

			}
		});

		// After recreation, onRestoreInstanceState restores the page through webView.restoreState.
		// Loading here would overwrite that restored history.
		if (savedInstanceState == null) {
			webView.loadUrl(tmpUrl);
		}

		// start the background service if not already running
		if (!serviceIsRunning()) {
			startService(new Intent(this, BackgroundService.class));
		}

		// add advertising only if NO donation version is installed
		if (hasDonated()) {
			AdView adView = (AdView) this.findViewById(R.id.adView);
			adView.setVisibility(View.GONE);
		}
	}
	
	
	@Override
    public void onPause() {
        // Forwards lifecycle events to the ad view so it pauses, resumes and releases along with
        // the activity.
        adView.pause();
        super.onPause();
    }
	
	@Override
    public void onResume() {
        super.onResume();
        adView.resume();
    }
	
	@Override
    public void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("pup_profileId", pup_profileId);
		outState.putInt("pup_questionId", pup_questionId);
		outState.putInt("pup_partnerId", pup_partnerId);
		outState.putInt("pup_marketId", pup_marketId);
		// The WebView's back/forward list goes into the same bundle as the ids, and
		// onRestoreInstanceState reads both back from it.
		webView.saveState(outState);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		info("onRestoreInstanceState");

		
		pup_profileId = savedInstanceState.getInt("pup_profileId");
		pup_questionId = savedInstanceState.getInt("pup_questionId");
		pup_partnerId = savedInstanceState.getInt("pup_partnerId");
		pup_marketId = savedInstanceState.getInt("pup_marketId");
		
		// onRestoreInstanceState runs after onCreate, so the field is normally already set. The
		// lookup only covers a null field.
		if (webView == null) {
			webView = (WebView) findViewById(R.id.community_webView);
		}

		webView.restoreState(savedInstanceState);

	}

	/**
	 * @return true if background service is running
	 */
	public boolean serviceIsRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE puts no cap on the list. The method matches on the fully qualified
		// class name of the service.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (BackgroundService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		// Back does not walk the WebView history or finish the activity. It submits the page's
		// "goBack" form, so it does nothing visible if the current page lacks that element. Only
		// the quit menu item finishes the activity.
		back(null);
	}

	public void backToApp(View v) {
		webView.loadUrl(url);
	}

	public void refreshPage(View v) {
		// Reloads through the page's own "refresh" form instead of webView.reload, so the page
		// decides what a refresh re-requests.
		webView.loadUrl("javascript:window.document.getElementById(\"refresh\").submit()");
	}

	public void back(View v) {
		webView.loadUrl("javascript:window.document.getElementById(\"goBack\").submit()");
	}
	
	/**
	 * Stores the ids before launching the chooser because onActivityResult only receives the
	 * request code. Ids left over from earlier upload calls of other kinds stay in their fields.
	 */
	@JavascriptInterface
	public void uploadMarketImg(int profileId, int marketId) {
		System.out.println("uploadPersonalMsgImg: " + profileId + " " + marketId);
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// to upload
		pup_profileId = profileId;
		pup_marketId = marketId;
		Intent ci = Intent.createChooser(intent, "Foto auswählen");
		startActivityForResult(ci, REQUEST_CODE_MARKET_UPLOAD);
	}

	@JavascriptInterface
	public void uploadPersonalMsgImg(int profileId, int partnerId) {
		System.out.println("uploadPersonalMsgImg: " + profileId + " " + partnerId);
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// to upload
		pup_profileId = profileId;
		pup_partnerId = partnerId;
		Intent ci = Intent.createChooser(intent, "Foto auswählen");
		startActivityForResult(ci, REQUEST_CODE_PERSONAL_UPLOAD);
	}

	@JavascriptInterface
	public void uploadQuestionImg(int profileId, int questionId) {
		System.out.println("uploadQuestionImg: " + profileId + " " + questionId);
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// to upload
		pup_profileId = profileId;
		pup_questionId = questionId;
		Intent ci = Intent.createChooser(intent, "Foto auswählen");
		startActivityForResult(ci, REQUEST_CODE_QUESTION_UPLOAD);
	}

	/**
	 * Lets page scripts show a long native toast with any text.
	 */
	@JavascriptInterface
	public void toast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	@JavascriptInterface
	public void uploadProfileImg(int profileId) {
		System.out.println("uploadProfileImg: " + profileId);
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// to upload
		pup_profileId = profileId;
		Intent ci = Intent.createChooser(intent, "Profilfoto auswählen");
		startActivityForResult(ci, REQUEST_CODE_PROFILE_UPLOAD);
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		// A cancelled chooser starts no upload and no refresh.
		if (resultCode == RESULT_OK) {
			AsyncTask<Integer, Integer, Integer> task = new AsyncTask<Integer, Integer, Integer>() {

				@Override
				protected Integer doInBackground(Integer... params) {
					// The result stays -1 if building the URL or connecting throws. onPostExecute
					// then reports "Upload nicht erfolgreich: -1".
					int result = -1;
					String urlStr = "http://community.example:8181/WBEB/ws/pictureservice/";
					// For example, a question upload with profile 5 and question 9 yields
					// ".../pictureservice/question/5/9". An unknown request code leaves the bare
					// base URL.
					if (requestCode == REQUEST_CODE_QUESTION_UPLOAD) {
						urlStr = urlStr + "question/" + pup_profileId + "/" + pup_questionId;
					} else if (requestCode == REQUEST_CODE_PROFILE_UPLOAD) {
						urlStr = urlStr + "profile/" + pup_profileId;
					} else if (requestCode == REQUEST_CODE_PERSONAL_UPLOAD) {
						urlStr = urlStr + "personal/" + pup_profileId + "/" + pup_partnerId;
					} else if (requestCode == REQUEST_CODE_MARKET_UPLOAD) {
						urlStr = urlStr + "market/" + pup_profileId + "/" + pup_marketId;
					}

					try {
						URL url = new URL(urlStr);
						HttpURLConnection con = (HttpURLConnection) url.openConnection();
						con.setRequestMethod("POST");
						con.setUseCaches(false);
						con.setDoInput(true);
						con.setDoOutput(true);
						con.setRequestProperty("accept", "application/json");
						con.setRequestProperty("content-type", "application/json");

						// Writing to the output stream opens the connection. The image is then
						// copied in 1 KB chunks until read returns -1.
						OutputStream output = con.getOutputStream();
						// copy the selected image into the request body
						InputStream input = getContentResolver().openInputStream(data.getData());
						try {
							byte[] buffer = new byte[1024];
							while (true) {
								int bytesRead = input.read(buffer);
								if (bytesRead == -1) {
									break;
								}
								output.write(buffer, 0, bytesRead);
							}
						} finally {
							// The finally block closes the input stream even if a write fails,
							// while the IOException still reaches the outer catch.
							input.close();
						}
						output.close();
						// Reading the response code completes the request after the body stream
						// has been closed.
						result = con.getResponseCode();
						info("Response code: " + result);
						con.disconnect();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return result;
				}

				@Override
				protected void onPostExecute(Integer result) {
					super.onPostExecute(result);
					// Only status 200 counts as success. A 201, for example, shows the failure
					// toast ending in "201".
					if (result == HttpURLConnection.HTTP_OK) {
						Toast.makeText(CommunityActivity.this, "Upload erfolgreich",
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(CommunityActivity.this,
								"Upload nicht erfolgreich: " + result, Toast.LENGTH_LONG).show();
					}
					// The page is refreshed after both success and failure, so any new picture
					// shows up without a manual reload.
					refreshPage(null);
				}
			};
			task.execute();
		}
		// super is called for every result, including cancelled ones.
		super.onActivityResult(requestCode, resultCode, data);
	}

	// -----------------------------------------------------------------------------------
	// Logging
	// -----------------------------------------------------------------------------------
	/**
	 * Write message to LogCat as INFO with tag {@code BBT}.
	 * 
	 * @param s
	 *            to log
	 */
	public void info(String s) {
		Log.i("BBT", s);
	}

	/**
	 * Write message to LogCat as ERROR with tag {@code BBT}.
	 * 
	 * @param s
	 *            to log
	 */
	public void error(String s) {
		Log.e("BBT", s);
	}

	// -----------------------------------------------------------------------------------
	// Options menu and actions.
	// -----------------------------------------------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		// The item is chosen by position, so the notification entry must stay second in main_menu
		// for the checkmark to land on it.
		MenuItem mi = menu.getItem(1);
		mi.setChecked(UniqueIDGenerator.isNotifyActiv(getApplicationContext()));
		return true;
	}

	@Override
	public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
		boolean handled = true;
		if (item.getItemId() == R.id.menu_notification) {
			// Flips the checkmark and persists the new state. Unchecking does not stop a service
			// that is already running.
			item.setChecked(!item.isChecked());
			UniqueIDGenerator.setNotifyActiv(getApplicationContext(), item.isChecked());
			// start the background service if not already running
			if (item.isChecked() && !serviceIsRunning()) {
				startService(new Intent(this, BackgroundService.class));
			}
		} else if (item.getItemId() == R.id.menu_quit) {
			// Calls the superclass back handling directly, bypassing the overridden back() that
			// only submits a page form.
			super.onBackPressed();
		} else if (item.getItemId() == R.id.menu_rate) {
			// Opens the store listing for the given package through the market scheme.
			Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri
					.parse("market://details?id=com.valdatix.antibodyfree"));
			startActivity(goToMarket);
		} else if (item.getItemId() == R.id.menu_donate) {
			Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri
					.parse("market://details?id=com.valdatix.jumpfull"));
			startActivity(goToMarket);
		} else if (item.getItemId() == R.id.menu_feedback) {
			// get the version name
			String versionName = "unknown";
			try {
				// If the lookup fails, the subject falls back to "unknown" so the email can still
				// be sent.
				versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			String feedbackSubject = getResources().getString(R.string.feedback_subject);
			String feedbackText = getResources().getString(R.string.feedback_text);
			String feedbackSend = getResources().getString(R.string.feedback_choose);
			// enhance text
			feedbackSubject = feedbackSubject + " (MyBaby: " + versionName + ")";
			// send email intent
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",
					"support@community.example", null));
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, feedbackSubject);
			emailIntent.putExtra(Intent.EXTRA_TEXT, feedbackText);
			startActivity(Intent.createChooser(emailIntent, feedbackSend));

		} else {
			handled = super.onMenuItemSelected(featureId, item);
		}
		return handled;
	}

	/**
	 * Check if donation (jumpfull) package is installed
	 * 
	 * @return true if the donation package is installed
	 */
	private boolean hasDonated() {
		boolean result = false;

		// GET_UNINSTALLED_PACKAGES also lists packages that were removed but kept their data, so
		// such a package still counts as installed here.
		List<ApplicationInfo> apps = getPackageManager().getInstalledApplications(
				PackageManager.GET_UNINSTALLED_PACKAGES);
		for (ApplicationInfo info : apps) {
			if ("com.valdatix.jumpfull".equals(info.packageName)) {
				result = true;
				break;
			}
		}

		return result;
	}

	protected String getVersion() {
		// Returns "Unknown" when the package lookup fails, which the empty catch silently
		// swallows.
		String version = "Unknown";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}

	protected String getId() {
		// The same id is sent as the serial parameter in the page URL.
		return UniqueIDGenerator.getUniqueId(this);
	}

}
