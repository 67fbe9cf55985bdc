/*
 * Exercises the preferences screen and C2DM push handling under Robolectric, against a user
 * created and verified fresh before each test. Each test opens the game list, waits until its
 * fetch finishes, taps the action-bar settings button and builds PrefsActivity from the intent the
 * game list started. The helpers find a preference's row by comparing adapter items with the
 * Preference object, tap it, answer the dialog it opens, and idle the main looper so posted work
 * runs before the assertions. Server-side effects are checked by polling the user record that
 * StandIn.call("userInfo", ...) returns, through StandIn.waitUntil.
 */
package com.belsarex;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.belsarex.handler.TwitterHandler;
import com.belsarex.handler.UserHandler;
import com.belsarex.utils.NotificationsHandler;
import com.belsarex.utils.PurchaseHandler;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Preferences (profile edits, about, help, tour, Facebook/Twitter links, remove ads) and C2DM push. */
@RunWith(RobolectricTestRunner.class)
public class PrefsAndPushTest {
	/**
	 * Preferences named "instakiller" in private mode (0); the push tests read the stored
	 * registration key from it and backdate the time the device token was sent.
	 */
	private final Context ctx = StandIn.context();
	private final SharedPreferences app = ctx.getSharedPreferences("instakiller", 0);
	/**
	 * User id returned by the sign-up; serverUser uses it to fetch this user's record.
	 */
	private int dan;

	/** Dan is signed up, verified and has seen the tour: the game list opens on his games. */
	@Before
	public void setUp() {
		// The reset comes before the sign-up so each test's setup starts from the same point.
		StandIn.reset();
		dan = StandIn.signUpAndLogIn("5550000201", "Dan", "danpass");
		// Only the digits of the text are kept for verification, so a message such as "Code: 4711"
		// yields "4711".
		String text = (String) StandIn.call("lastTextMessage", "5550000201");
		assertTrue(UserHandler.doVerify(text.replaceAll("\\D", ""), ctx));
		// With first use marked as seen, the game list shows the games rather than the tour; the
		// first test turns the tour back on through firstuse_pref.
		UserHandler.setHasUserSeenFirstUse(ctx);
	}

	/**
	 * Profile edits are held while the screen is open and uploaded once it closes, whether it is
	 * destroyed directly or finished by opening Help.
	 */
	@Test
	public void prefsShowTheUserSendEditsOnCloseAndOpenAboutHelpAndTour() throws Exception {
		ActivityController<PrefsActivity> screen = openPrefs(gameList().get());
		PrefsActivity prefs = screen.get();
		assertEquals("Dan", prefs.findPreference("name_pref").getSummary());
		assertEquals("5550000201", prefs.findPreference("phone_pref").getSummary());

		// The negative button discards the typed text, so the summary keeps the old name.
		edit(prefs, "name_pref", "Danny", BUTTON_NEGATIVE); // changed his mind: nothing changes
		assertEquals("Dan", prefs.findPreference("name_pref").getSummary());
		edit(prefs, "phone_pref", "5550000299", BUTTON_POSITIVE);
		edit(prefs, "name_pref", "Danny Boy", BUTTON_POSITIVE);
		assertEquals("Danny Boy", prefs.findPreference("name_pref").getSummary());
		// The server still has the old name at this point, which shows the upload waits for the
		// screen to close.
		assertEquals("Dan", serverUser().getString("name")); // nothing is sent while the screen is open

		click(prefs, "about_pref");
		assertEquals(AboutActivity.class.getName(), next(prefs).getComponent().getClassName());
		// Leaving for About and coming back runs the whole pause-to-resume cycle, and the held
		// edits must survive it.
		screen.pause().stop().restart().resume(); // back from About: the edits still go up on close
		click(prefs, "help_pref");
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, next(prefs)).setup().get();
		assertEquals("file:///android_asset/help.html", shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());
		// Reads the bundled asset directly to confirm the page the web view loads exists and has
		// its content.
		assertTrue(new String(ctx.getAssets().open("help.html").readAllBytes()).contains("How to play"));

		assertTrue(prefs.isFinishing()); // help closes the screen: the edits go up
		// The upload starts off the main thread, so the checks below poll the server and the
		// cached user instead of reading them at once.
		screen.pause().stop().destroy();
		StandIn.waitUntil("the new name on the server", () -> "Danny Boy".equals(serverUser().optString("name")));
		assertEquals("5550000299", serverUser().getString("phone_number"));
		StandIn.waitUntil("the cached user to follow", () -> "Danny Boy".equals(UserHandler.getCachedUser(ctx).getName()));
		assertEquals("5550000299", UserHandler.getCachedUser(ctx).getPhoneNumber());

		// The tutorial entry clears the first-use flag; the game list it opens shows the tour.
		ActivityController<GameListActivity> list = gameList();
		ActivityController<PrefsActivity> againScreen = openPrefs(list.get());
		PrefsActivity again = againScreen.get();
		assertEquals("Danny Boy", again.findPreference("name_pref").getSummary());
		// Only the phone changes this time, which is why the name on the server is checked again
		// below.
		edit(again, "phone_pref", "5550000298", BUTTON_POSITIVE); // only the phone this time
		click(again, "firstuse_pref");
		assertFalse(UserHandler.hasUserSeenFirstUse(ctx));
		// Building the intent that the tutorial entry started shows the tour holder and hides the
		// games, because the first-use flag is now cleared.
		GameListActivity tour = Robolectric.buildActivity(GameListActivity.class, next(again)).setup().get();
		assertEquals(View.VISIBLE, tour.findViewById(R.id.fue_holder).getVisibility());
		assertEquals(View.GONE, tour.findViewById(R.id.games_holder).getVisibility());
		againScreen.pause().stop().destroy();
		StandIn.waitUntil("the new phone on the server", () -> "5550000298".equals(serverUser().optString("phone_number")));
		assertEquals("Danny Boy", serverUser().getString("name"));
	}

	/**
	 * Each entry opens a Yes/No dialog. When not linked, Yes links; when linked, Yes unlinks, and
	 * the result is recorded both locally and on the server.
	 */
	@Test
	public void facebookAndTwitterLinkAndUnlinkFromTheirDialogs() throws Exception {
		PrefsActivity prefs = openPrefs(gameList().get()).get();
		Preference facebook = prefs.findPreference("facebook_pref"), twitter = prefs.findPreference("twitter_pref");
		assertEquals("Click to link your Facebook account", facebook.getSummary());

		answer(prefs, "facebook_pref", BUTTON_NEGATIVE); // No: nothing is linked
		assertFalse(UserHandler.isFacebookLinked(ctx));
		answer(prefs, "facebook_pref", BUTTON_POSITIVE);
		StandIn.waitUntil("Facebook linked", () -> "Facebook Linked".equals(facebook.getTitle()));
		assertTrue(UserHandler.isFacebookLinked(ctx));
		assertEquals("Your account is linked", facebook.getSummary());
		// The server stores the same Facebook access token that the screen's facebook object
		// holds.
		assertEquals(prefs.facebook.getAccessToken(), serverUser().getString("facebook_token"));

		// No network: the request token cannot be had, and the user is told.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "9");
		// The finally block clears both proxy properties even if the answer throws, so the Twitter
		// link attempted later in this test can connect.
		try {
			answer(prefs, "twitter_pref", BUTTON_POSITIVE);
		} finally {
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
		assertEquals("Twitter linking failed. Please try again later.", ShadowToast.getTextOfLatestToast());

		// Twitter: the web view goes to the authorize page, which sends it on to the app's callback.
		answer(prefs, "twitter_pref", BUTTON_POSITIVE);
		// The Twitter link starts WebViewActivity for a result and passes the authorize URL in the
		// "url" extra.
		Intent web = shadowOf(prefs).getNextStartedActivityForResult().intent;
		String authorize = web.getStringExtra("url");
		WebViewActivity webView = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
		WebView view = (WebView) webView.findViewById(R.id.webview);
		assertEquals(authorize, shadowOf(view).getLastLoadedUrl());
		// The authorize page is fetched directly with redirects off, so the 302's Location header,
		// the app's callback URL, can be handed to the web view client.
		HttpURLConnection page = (HttpURLConnection) new URL(authorize).openConnection();
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		// True means the client handled the callback itself instead of loading it, and it also
		// finishes the web view activity.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, page.getHeaderField("Location")));
		assertTrue(webView.isFinishing());
		// Passes WebViewActivity's result back to the preferences screen, as the framework would
		// when the web view closes.
		shadowOf(prefs).receiveResult(web, shadowOf(webView).getResultCode(), shadowOf(webView).getResultIntent());
		StandIn.waitUntil("Twitter linked", () -> "Twitter Linked".equals(twitter.getTitle()));
		assertTrue(UserHandler.isTwitterLinked(ctx));
		assertEquals(TwitterHandler.consumer.getToken(), serverUser().getString("twitter_key"));
		assertEquals(TwitterHandler.consumer.getTokenSecret(), serverUser().getString("twitter_secret"));

		// Linked now, both entries ask to unlink.
		answer(prefs, "facebook_pref", BUTTON_POSITIVE);
		// Both accounts are linked now, so answering Yes on either dialog unlinks it.
		answer(prefs, "twitter_pref", BUTTON_POSITIVE);
		StandIn.waitUntil("both unlinked", () -> !UserHandler.isFacebookLinked(ctx) && !UserHandler.isTwitterLinked(ctx));
		assertTrue(serverUser().isNull("facebook_token"));
		assertTrue(serverUser().isNull("twitter_key"));
		// A newly built screen shows the unlinked titles, so that state comes from storage and not
		// from the old activity.
		PrefsActivity reopened = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		assertEquals(ctx.getString(R.string.pref_facebook), reopened.findPreference("facebook_pref").getTitle());
		assertEquals("Click to link your twitter account", reopened.findPreference("twitter_pref").getSummary());
	}

	@Test
	public void removeAdsOnlyOnceThePurchaseIsPaid() {
		ActivityController<GameListActivity> list = gameList();
		// The ad view is kept across the list's stop and restart, and its visibility is checked
		// again after each resume.
		View ad = list.get().findViewById(R.id.adView);
		assertEquals(View.VISIBLE, ad.getVisibility());

		// The store answers unpaid: the ads stay.
		ActivityController<PrefsActivity> screen = openPrefs(list.get());
		// The list is stopped while the preferences screen covers it and resumed afterwards, which
		// is when it checks the purchase again.
		list.pause().stop();
		// The flag is stored in the preferences screen's own preferences (getPreferences(0)) and
		// is set once billing is supported.
		assertTrue(screen.get().getPreferences(0).getBoolean("db_initialized", false)); // billing supported: restored once
		click(screen.get(), "remove_ads");
		screen.pause().stop().destroy();
		list.restart().resume();
		assertFalse(PurchaseHandler.getItemPurchased("no_ads", ctx));
		assertEquals(View.VISIBLE, ad.getVisibility());

		// The next purchase now comes back paid, so this time the no_ads item is recorded.
		BillingService.payNextPurchase();
		screen = openPrefs(list.get());
		list.pause().stop();
		click(screen.get(), "remove_ads");
		// The purchase is recorded asynchronously, so the screen is torn down only after it shows
		// up.
		StandIn.waitUntil("the purchase recorded", () -> PurchaseHandler.getItemPurchased("no_ads", ctx));
		screen.pause().stop().destroy();
		list.restart().resume();
		assertEquals(View.GONE, ad.getVisibility());
	}

	@Test
	public void pushRegistrationIsSentAndAMessageNotifiesWithARefreshOfTheGameList() {
		// A fixed ANDROID_ID lets the test compare the device token the server receives.
		Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "d3v1ce0a1d");
		GameListActivity list = gameList().get();
		// The game list requests a C2DM registration by starting a service with the REGISTER
		// action.
		Intent register = shadowOf(list).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		// The template is copied for each broadcast, so extras added to one copy never carry over
		// to the next.
		Intent answer = new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory("com.belsarex");
		broadcast(new Intent(answer).putExtra("error", "SERVICE_NOT_AVAILABLE")); // C2DM failed: nothing stored
		assertNull(app.getString("c2dm_reg_key", null));
		broadcast(new Intent(answer).putExtra("registration_id", "APA91-dan-1"));
		assertEquals("APA91-dan-1", app.getString("c2dm_reg_key", null));
		StandIn.waitUntil("the push token on the server", () -> "APA91-dan-1".equals(serverUser().optString("android_push_token")));
		assertEquals("d3v1ce0a1d", serverUser().optString("android_device_token"));

		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.belsarex");
		// A push without a "message" extra posts no notification.
		broadcast(new Intent(push).putExtra("collapse_key", "game")); // no message: no notification
		assertEquals(0, shadowOf(nm).size());
		broadcast(new Intent(push).putExtra("message", "Bob took out Cat"));
		// Push notifications are posted under id 1, and tapping one opens the game list with
		// extra_action "refresh_cache".
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals(ctx.getString(R.string.app_name), shadowOf(n).getContentTitle());
		assertEquals("Bob took out Cat", shadowOf(n).getContentText());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(GameListActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("refresh_cache", open.getStringExtra("extra_action"));
		// A second notification with id 2 and another extra_action must leave the first
		// notification's intent unchanged, so the two pending intents do not overwrite each other.
		HashMap<String, String> other = new HashMap<String, String>(); // another notification, same screen
		other.put("extra_action", "other");
		NotificationsHandler.DisplayNotificationMessage("t", "m", false, ctx, GameListActivity.class, 2, other);
		assertEquals("refresh_cache", shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent().getStringExtra("extra_action"));
		assertEquals("other", shadowOf(shadowOf(nm).getNotification(2).contentIntent).getSavedIntent().getStringExtra("extra_action"));
	}

	@Test
	public void gameListAsksC2dmForARegistrationOnlyWhenDue() {
		// With no stored key, every start of the game list asks for a registration, even right
		// after the last request.
		assertNotNull(shadowOf(gameList().get()).getNextStartedService()); // first start
		assertNotNull(shadowOf(gameList().get()).getNextStartedService()); // sent just now, but no key yet
		broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory("com.belsarex").putExtra("registration_id", "APA91-dan-2"));
		StandIn.waitUntil("the push token on the server", () -> "APA91-dan-2".equals(serverUser().optString("android_push_token")));
		assertNull(shadowOf(gameList().get()).getNextStartedService()); // a key, sent under six hours ago
		// Backdates the sent time by 7 * 3600 * 1000 = 25,200,000 ms, past the six hours after
		// which the list asks again.
		app.edit().putLong("device_token_sent_since", System.currentTimeMillis() - 7 * 3600 * 1000L).commit();
		assertNotNull(shadowOf(gameList().get()).getNextStartedService()); // seven hours on: asked again
	}

	// ---- helpers ----

	/** Sends a C2DM broadcast to the app, as C2DM would, and lets the receiver run. */
	private void broadcast(Intent intent) {
		// Idling the main looper lets the receiver's onReceive run before the caller checks stored
		// keys or notifications.
		ctx.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private JSONObject serverUser() {
		// The checked JSON exception is wrapped in a RuntimeException so the waitUntil lambdas can
		// call this method.
		try {
			return new JSONObject((String) StandIn.call("userInfo", dan));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static ActivityController<GameListActivity> gameList() {
		// setup runs create, start and resume; the hidden refresh progress view marks the end of
		// the games fetch.
		ActivityController<GameListActivity> list = Robolectric.buildActivity(GameListActivity.class).setup();
		StandIn.waitUntil("games fetched", () -> list.get().findViewById(R.id.menu_refresh_progress).getVisibility() == View.GONE);
		return list;
	}

	/** Taps the settings button in the game list's action bar and opens the screen it names. */
	private static ActivityController<PrefsActivity> openPrefs(GameListActivity list) {
		((ViewGroup) list.findViewById(R.id.extra_buttons)).findViewById(R.id.prefs).performClick();
		// The screen is built from the intent the settings button started, then the looper is
		// idled so work posted during setup runs.
		ActivityController<PrefsActivity> prefs = Robolectric.buildActivity(PrefsActivity.class, next(list)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return prefs;
	}

	private static Intent next(Activity a) {
		// Takes the next started-activity intent off the shadow's queue, so each call returns a
		// different intent.
		return shadowOf(a).getNextStartedActivity();
	}

	/** Taps the preference's row in the screen's list. */
	private static Preference click(PrefsActivity prefs, String key) {
		Preference p = prefs.findPreference(key);
		ListView list = prefs.getListView();
		// Rows are matched by identity with the adapter's items; performItemClick receives the
		// position both as position and id and passes a null view.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == p) {
				list.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return p;
			}
		}
		// A preference without a row in the list fails the test here instead of being skipped
		// silently.
		throw new AssertionError("no row for " + key);
	}

	/** Types into the preference's edit dialog and leaves it with the button. */
	private static void edit(PrefsActivity prefs, String key, String text, int button) {
		// The click opens the EditTextPreference dialog; the text is set in its field before the
		// chosen button is pressed.
		EditTextPreference p = (EditTextPreference) click(prefs, key);
		p.getEditText().setText(text);
		((AlertDialog) p.getDialog()).getButton(button).performClick();
		// Idling lets the preference's change handling run before the caller reads summaries.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the preference and answers its Yes/No dialog. */
	private static void answer(PrefsActivity prefs, String key, int button) {
		click(prefs, key);
		// The latest alert dialog is the one the click just opened.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
