package com.belsarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belsarex.handler.UserHandler;
import com.google.ads.AdView;
import com.google.android.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Every screen opens with the extras and stored state it expects and shows the views, titles,
 * action buttons and fonts its code binds. The jobs' own tests drive the screens further.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Before
	public void setUp() {
		// The server lives once per JVM, outside Robolectric's sandbox. Without this reset, users
		// and games from an earlier test would still be there, and signing up the same numbers
		// again would be refused as already registered.
		StandIn.reset();
	}

	private static Intent intent(Class<?> screen) {
		// The intent names the screen class explicitly, so Robolectric builds exactly that
		// activity from it; callers add any extras themselves.
		return new Intent(StandIn.context(), screen);
	}

	/** Builds the screen; a missing view, a wrong cast or a failed lookup of stored state closes or breaks it. */
	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup() runs create, start, postCreate, resume and visible in that order, so views bound
		// in any of those callbacks exist before the asserts run.
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		// A screen that calls finish() during setup fails here, under its own name, instead of
		// later on a view lookup against a dead screen.
		assertFalse(screen.getSimpleName() + " closed itself", activity.isFinishing());
		return activity;
	}

	/** The compat action bar shows the title in place of the logo, with a button for each of these menu items. */
	private static void assertBar(Activity a, String title, int... actions) {
		// The logo and the title section swap visibility together; the pair shows that the screen
		// switched the bar into title mode.
		assertEquals(View.GONE, a.findViewById(R.id.header_logo).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.actionbar_title_section).getVisibility());
		assertEquals(title, ((TextView) a.findViewById(R.id.actionbar_title_text)).getText().toString());
		// Buttons are looked up only inside extra_buttons, so a view with the same id elsewhere in
		// the layout can't satisfy the check. A missing button gives null here, and the next line
		// then throws a NullPointerException rather than showing the assertion message.
		ViewGroup bar = (ViewGroup) a.findViewById(R.id.extra_buttons);
		for (int id : actions) {
			ImageButton button = (ImageButton) bar.findViewById(id);
			assertNotNull(title + " lacks action " + id, button.getDrawable());
		}
	}

	private static void assertAssetFont(TextView text) {
		// A TextView with no typeface set may report either null or Typeface.DEFAULT, and both
		// fail, so only a font the screen applied itself passes.
		assertNotNull(text.getTypeface());
		assertNotEquals(Typeface.DEFAULT, text.getTypeface());
	}

	@Test
	public void signedOutScreensOpen() throws Exception {
		// UserHandler.verified is a static field. It can keep its value from an earlier test run
		// in the same sandbox, so it is set before any screen opens.
		UserHandler.verified = false; // as in a freshly started app

		LoginActivity login = open(LoginActivity.class, intent(LoginActivity.class));
		// This only checks that an animation is attached to the cloud view after setup, not that
		// it runs.
		assertNotNull(login.findViewById(R.id.cloud1).getAnimation());
		RegisterActivity register = open(RegisterActivity.class, intent(RegisterActivity.class));
		assertNotNull(register.findViewById(R.id.cloud2_2).getAnimation());
		open(ForgotPassActivity.class, intent(ForgotPassActivity.class));
		open(VerifyActivity.class, intent(VerifyActivity.class));
		AboutActivity about = open(AboutActivity.class, intent(AboutActivity.class));
		assertNotNull(about.findViewById(R.id.cloud0_1).getAnimation());

		HelpActivity help = open(HelpActivity.class, intent(HelpActivity.class));
		WebView helpPage = (WebView) help.findViewById(R.id.webview);
		// Robolectric's shadow records loadUrl calls without fetching anything, so this proves
		// only which URL the screen asked for.
		assertEquals("file:///android_asset/help.html", shadowOf(helpPage).getLastLoadedUrl());
		// Opening the asset separately proves that help.html is really packaged, since the shadow
		// would accept a URL to a missing file.
		help.getAssets().open("help.html").close();

		// The Twitter sign-in page; its callback closes the screen and hands the URL back.
		String page = "https://api.twitter.com/oauth/authorize?oauth_token=t1";
		// The page to load comes in the "url" extra.
		WebViewActivity web = open(WebViewActivity.class, intent(WebViewActivity.class).putExtra("url", page));
		WebView webView = (WebView) web.findViewById(R.id.webview);
		assertEquals(page, shadowOf(webView).getLastLoadedUrl());
		// The shadow never navigates on its own, so the screen's own WebViewClient is called
		// directly. Returning false lets the WebView load an ordinary Twitter page itself, and the
		// screen stays open.
		assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://api.twitter.com/login"));
		assertFalse(web.isFinishing());
		String callback = "cloudassassins://twitter?oauth_token=t1&oauth_verifier=v1";
		// True means the screen handled this URL itself instead of loading it.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback));
		assertTrue(web.isFinishing());
		// These are what the starting screen receives in onActivityResult: RESULT_OK and the
		// callback URL unchanged, token and verifier included, in the "url" extra.
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
		assertEquals(callback, shadowOf(web).getResultIntent().getStringExtra("url"));
	}

	@Test
	public void screensOfAStartedGameOpen() {
		// Leaves Ann logged in, with a started three-player game and its targets in her cache, so
		// the game screen has a target to show.
		int gameId = StandIn.startedGame();

		GameActivity game = open(GameActivity.class, intent(GameActivity.class).putExtra("game_id", gameId));
		assertBar(game, "Game Details", R.id.assassin_list);
		// The game section is the list header, inflated from the kill row layout.
		ListView list = game.getListView();
		// Exactly one header view; a second inflation during setup would show up here as 2.
		assertEquals(1, list.getHeaderViewsCount());
		assertEquals(View.VISIBLE, game.findViewById(R.id.top_of_game_section).getVisibility());
		// The game is freshly started and has no kills yet, and the test expects the kill list
		// container to be hidden at this point.
		assertEquals(View.GONE, game.findViewById(R.id.kill_list_container).getVisibility());
		assertAssetFont((TextView) game.findViewById(R.id.game_title));
		// Ann is alive and the game is still running, so the say_cheese wrapper is expected to
		// show and the winner and share-text views to stay hidden.
		assertEquals(View.VISIBLE, game.findViewById(R.id.say_cheese_wrapper).getVisibility());
		assertEquals(View.GONE, game.findViewById(R.id.winner_wrapper).getVisibility());
		assertEquals(View.GONE, game.findViewById(R.id.share_text_display).getVisibility());
		// Ads show only once a player is out or the game is over.
		assertEquals(View.GONE, game.findViewById(R.id.adView).getVisibility());

		// The target's photo and map, opened from the game and then without extras.
		game.findViewById(R.id.img).performClick();
		// The click's intent is taken from the shadow's queue of started activities and used to
		// build the photo screen, so the photo screen reads exactly the extras the game screen put
		// on it.
		ViewImageSimpleActivity photo = open(ViewImageSimpleActivity.class, shadowOf(game).getNextStartedActivity());
		assertBar(photo, "Your Target");
		ImageView large = (ImageView) photo.findViewById(R.id.large_image_view);
		// The image arrives asynchronously. waitUntil idles the main looper between checks, so a
		// result posted back from background work gets applied; the wait times out after 20
		// seconds.
		StandIn.waitUntil("the target's photo", () -> large.getDrawable() instanceof BitmapDrawable);
		// The AdView stub sets the text "Ad" only in loadAd, so this text shows that the screen
		// requested an ad.
		assertEquals("Ad", ((AdView) photo.findViewById(R.id.adView)).getText().toString());
		// With no extras at all, the screen must still open, and it shows no image.
		ViewImageSimpleActivity noPhoto = open(ViewImageSimpleActivity.class, intent(ViewImageSimpleActivity.class));
		assertNull(((ImageView) noPhoto.findViewById(R.id.large_image_view)).getDrawable());

		game.findViewById(R.id.img_map).performClick();
		Intent toMap = shadowOf(game).getNextStartedActivity();
		MapView map = (MapView) open(MapViewingActivity.class, toMap).findViewById(R.id.mapview);
		// The map from the game shows exactly one marker overlay, for the target.
		assertEquals(1, map.getOverlays().size());
		assertEquals(18, map.getZoomLevel());
		// The centre is in microdegrees. Every player accepted at latitude 40.5, so the check
		// expects 40.5 × 1E6 = 40500000. A missing extra would default to 0 and expect a centre at
		// 0.
		assertEquals((int) (toMap.getDoubleExtra("latitude", 0) * 1E6), map.getMapCenter().getLatitudeE6());
		MapView plain = (MapView) open(MapViewingActivity.class, intent(MapViewingActivity.class)).findViewById(R.id.mapview);
		// Opened without extras, the map stays up and has no markers.
		assertTrue(plain.getOverlays().isEmpty());

		// The other screens reached from the game and the game list.
		assertBar(open(PendingGameListActivity.class, intent(PendingGameListActivity.class).putExtra("game_id", gameId)), "Players");
		// player_id 1 belongs to no player, because the server's ids start at 101; the screen must
		// still open with its title.
		assertBar(open(ConfirmKillActivity.class, intent(ConfirmKillActivity.class).putExtra("player_id", 1)), "Take Someone Out");
		// This is the server's no-photo URL, which its photo route answers with a grey 64×64 PNG.
		ShareKillActivity share = open(ShareKillActivity.class, intent(ShareKillActivity.class).putExtra("url", "http://api.game-service.example/photos/none.png"));
		assertBar(share, "Share Shot");
		assertAssetFont((TextView) share.findViewById(R.id.share_kill_title));
		CreateGameActivity create = open(CreateGameActivity.class, intent(CreateGameActivity.class));
		assertBar(create, "Create Game", R.id.add_player);
		// The test expects the start button to be hidden on a new, empty create form.
		assertEquals(View.GONE, create.findViewById(R.id.start).getVisibility());
		ContactSelectionActivity contacts = open(ContactSelectionActivity.class, intent(ContactSelectionActivity.class));
		assertBar(contacts, "Select Person To Add");
		assertEquals(View.GONE, contacts.findViewById(R.id.select_new_number).getVisibility());
		PrefsActivity prefs = open(PrefsActivity.class, intent(PrefsActivity.class));
		// The name preference's summary shows the logged-in user's name, here Ann, whom
		// startedGame left logged in.
		assertEquals("Ann", prefs.findPreference("name_pref").getSummary());
	}
}
