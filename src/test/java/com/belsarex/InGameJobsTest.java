/*
 * Covers the in-game screens of one started game: GameActivity's target, place, photo, map and
 * kill rows; ConfirmKillActivity's camera flow; and the image, map and share screens opened from
 * them. setUp starts the game, verifies Ann with the code from her last text message and marks the
 * tour as seen, and openGame reaches GameActivity through the list's row. Other players act by
 * logging in and calling the app's handlers; Ann then logs in again and her cache is refreshed.
 * Views are compared with the server's gameInfo, with waits for background loads and for
 * AsyncTasks drained by drainTasks.
 */
package com.belsarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belsarex.handler.GameHandler;
import com.belsarex.handler.LocationHandler;
import com.belsarex.handler.UserHandler;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/**
 * In-game jobs in a started game of Ann (logged in), Bob and Cat; the ring runs Ann -> Bob -> Cat
 * -> Ann. Each screen is reached as a user reaches it, from the game list's row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // tall enough for the game's header and its kill rows at once
public class InGameJobsTest {
	/**
	 * Matches a relative time such as "just now", "1 second ago" or "12 seconds ago".
	 */
	private static final String WHEN = "(just now|\\d+ seconds? ago)";
	private final Context ctx = StandIn.context();
	/**
	 * The started game's id, set again for every test in setUp.
	 */
	private int gameId;

	@Before
	public void setUp() {
		StandIn.reset();
		gameId = StandIn.startedGame();
		// Non-digits are stripped from the last text to Ann's phone, leaving the code that
		// doVerify must accept.
		String code = ((String) StandIn.call("lastTextMessage", "5550000101")).replaceAll("\\D", "");
		assertTrue(UserHandler.doVerify(code, ctx));
		UserHandler.setHasUserSeenFirstUse(ctx);
	}

	@Test
	public void gameDetailsShowTargetPlaceAndKillsAndSendOwnLocationOnce() throws Exception {
		// The fix is set before the screen is built, so Ann's own location can be sent from it.
		setLocation(40.7484, -73.9857);
		// Bob's place as the server sent it is empty: it is looked up from his coordinates.
		SQLiteDatabase cache = ctx.openOrCreateDatabase("belsarex", 0, null);
		// Empties the geocode of Bob's row in the local "belsarex" database, so the screen has to
		// look his place up from his coordinates.
		cache.execSQL("UPDATE players SET geocode = ? WHERE player_id = ?", new Object[] { "", player("Bob").getInt("id") });
		cache.close();
		ActivityController<GameActivity> game = openGame();
		GameActivity a = game.get();
		// The place and then a relative time, under "Last seen:".
		waitForText(a, R.id.location, "Last seen:\n51 Grid Street, Cell 0-50 \n" + WHEN);
		assertEquals("Your Target: Bob", text(a, R.id.name));
		// "2 other" is the three players minus Ann.
		assertEquals("You versus 2 other Assassins.", text(a, R.id.game_subtitle));
		// Widths 24 and 240 tell the target's photo and the map image apart.
		waitForImage(a, R.id.img, 24);
		waitForImage(a, R.id.img_map, 240);
		// Only the header item is present, since there are no kills yet; kill rows start at
		// position 1, as killRow assumes.
		assertEquals(1, a.getListView().getCount());
		StandIn.waitUntil("own location sent", () -> player("Ann").optDouble("latitude") == 40.7484);
		// Lets any queued send finish before the location changes.
		drainTasks();

		// Back on the screen after moving: the location is not sent again.
		setLocation(41.0, -74.0);
		// After resume the longitude on the server is still -73.9857, not -74.0.
		game.pause().resume();
		drainTasks();
		assertEquals(-73.9857, player("Ann").getDouble("longitude"), 0);

		// Bob takes Cat out: his stored place and the kill show on the screen opened anew.
		kill("Bob", "40.6", "-73.9", "gotcha");
		// Bob took Cat out at 40.6, -73.9 with the message "gotcha"; the reopened screen shows his
		// place as stored on the server.
		a = openGame().get();
		String bobPlace = player("Bob").getString("geocode");
		waitForText(a, R.id.location, "Last seen:\n" + bobPlace + "\n" + WHEN);
		// The map URL is kept in img_map's tag; the trailing & shows the center is exactly
		// 40.6,-73.9.
		assertTrue(a.findViewById(R.id.img_map).getTag().toString().contains("center=40.6,-73.9&"));
		View row = killRow(a, 0);
		assertEquals("Cat", text(row, R.id.dead_name));
		assertEquals("gotcha", text(row, R.id.kill_message));
		assertTrue(text(row, R.id.time).matches(WHEN));
		assertEquals("Taken out at: " + bobPlace, text(row, R.id.dead_loc));

		a.findViewById(R.id.extra_buttons).findViewById(R.id.assassin_list).performClick();
		Intent players = shadowOf(a).getNextStartedActivity();
		assertEquals(PendingGameListActivity.class.getName(), players.getComponent().getClassName());
		assertEquals(gameId, players.getIntExtra("game_id", 0));
	}

	/**
	 * In the ring Cat's target is Ann, so Ann is taken out and sees no camera or map. When Bob
	 * then takes Cat out he is the last one left, and the screen shows him as winner.
	 */
	@Test
	public void takenOutPlayerGetsNoCameraAndCompleteGameShowsItsWinner() throws Exception {
		kill("Cat", "40.6", "-73.9", "gotcha");
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true); // no fix yet
		ActivityController<GameActivity> game = openGame();
		GameActivity a = game.get();
		// Left before a fix came: the search stops.
		assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(a));
		game.pause();
		assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(a));
		// Ann is out, but the game is not over, so the winner area stays hidden too.
		assertEquals("You got taken out!", text(a, R.id.game_subtitle));
		assertEquals(View.GONE, a.findViewById(R.id.say_cheese_wrapper).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.map_wrapper).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.winner_wrapper).getVisibility());

		// The empty message shows as "bang bang!" in the kill row.
		kill("Bob", "40.7", "-73.8", "");
		a = openGame().get();
		assertEquals("Bob won", text(a, R.id.game_subtitle));
		assertEquals(View.VISIBLE, a.findViewById(R.id.winner_wrapper).getVisibility());
		waitForImage(a, R.id.winner_photo, 24);
		// Kill rows come newest first: Cat's death at row 0, Ann's at row 1.
		assertEquals("Cat", text(killRow(a, 0), R.id.dead_name));
		assertEquals("bang bang!", text(killRow(a, 0), R.id.kill_message));
		assertEquals("Ann", text(killRow(a, 1), R.id.dead_name));
		assertEquals("gotcha", text(killRow(a, 1), R.id.kill_message));
	}

	/**
	 * Ann takes out Bob. A cancelled or empty capture closes the kill screen, and the photo
	 * survives a rotation. The kill reaches the server with her location, and the share link shows
	 * on the game screen only until the next resume.
	 */
	@Test
	public void takingTheTargetOutSendsThePhotoAndShowsTheShareLinkOnce() throws Exception {
		setLocation(40.7484, -73.9857);
		ActivityController<GameActivity> game = openGame();
		GameActivity a = game.get();
		// Bob is Ann's target in the ring.
		int bob = player("Bob").getInt("id");

		// A cancelled capture closes the screen; so does an OK that left no photo, with a message.
		ConfirmKillActivity confirm = confirmKill(a, bob).get();
		// A cancelled capture with no data closes the screen without a message.
		shadowOf(confirm).receiveResult(camera(confirm), Activity.RESULT_CANCELED, null);
		assertTrue(confirm.isFinishing());
		confirm = confirmKill(a, bob).get();
		Intent none = camera(confirm);
		// Deleting the file named in EXTRA_OUTPUT makes the OK arrive with no photo.
		new File(((Uri) none.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).delete();
		shadowOf(confirm).receiveResult(none, Activity.RESULT_OK, null);
		assertTrue(confirm.isFinishing());
		assertEquals("There was a problem with the photo. Try again.", ShadowToast.getTextOfLatestToast());

		ActivityController<ConfirmKillActivity> taking = confirmKill(a, bob);
		snap(taking.get(), 0xcc3333);
		// Turned after the photo: the photo stays, and the camera doesn't open again.
		confirm = taking.recreate().get();
		drainTasks();
		assertFalse(MediaStore.ACTION_IMAGE_CAPTURE.equals(shadowOf(confirm).peekNextStartedActivityForResult().intent.getAction()));
		assertNotNull(((ImageView) confirm.findViewById(R.id.confirm_pick)).getDrawable());
		// yes reveals confirm_message and the kill text field.
		confirm.findViewById(R.id.yes_button).performClick();
		assertEquals(View.VISIBLE, confirm.findViewById(R.id.confirm_message).getVisibility());
		((EditText) confirm.findViewById(R.id.kill_txt)).setText("So long, Bob");
		confirm.findViewById(R.id.submit_button).performClick();
		// The screen finishes only once the server has taken the kill.
		StandIn.waitUntil("kill sent", confirm::isFinishing);

		assertEquals("dead", player("Bob").getString("status"));
		JSONObject k = new JSONObject((String) StandIn.call("gameInfo", gameId)).getJSONArray("kills").getJSONObject(0);
		assertEquals("So long, Bob", k.getString("message"));
		// The kill carries the screen's location, 40.7484, -73.9857, set by setLocation.
		assertEquals(40.7484, k.getDouble("latitude"), 0);
		assertEquals(-73.9857, k.getDouble("longitude"), 0);
		assertTrue(k.getString("photoUrl").endsWith(".jpg")); // the photo was uploaded

		// Back on the game: the share link, the new target Cat and the kill, from the saved game.
		game.pause().resume();
		// The first resume after the kill shows the share link, the new target Cat and the kill
		// row; the second resume at the end hides the link.
		TextView share = (TextView) a.findViewById(R.id.share_text_display);
		assertEquals(View.VISIBLE, share.getVisibility());
		assertEquals("Your Target: Cat", text(a, R.id.name));
		waitForText(a, R.id.location, "Last seen:\n51 Grid Street, Cell 0-50 \n" + WHEN);
		assertEquals("So long, Bob", text(killRow(a, 0), R.id.kill_message));
		assertEquals("Taken out at: " + k.getString("geocode"), text(killRow(a, 0), R.id.dead_loc));
		share.performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ShareKillActivity.class.getName(), next.getComponent().getClassName());
		// The share screen gets the kill's uploaded photo URL.
		assertEquals(k.getString("photoUrl"), next.getStringExtra("url"));
		game.pause().resume();
		assertEquals(View.GONE, share.getVisibility());
	}

	/**
	 * The target leaves the game while Ann's screen still shows him. The kill attempt then ends in
	 * a toast, the screen stays open, and the server records no kill.
	 */
	@Test
	public void killOfATargetGoneMeanwhileShowsItsToastAndKeepsTheScreen() throws Exception {
		GameActivity a = openGame().get();
		int bob = player("Bob").getInt("id");
		StandIn.logIn("5550000102", "bobpass");
		// Bob leaves as himself, through the app's handler, while Ann's cache still lists him as
		// her target.
		GameHandler.leaveGame(bob, ctx);
		StandIn.logIn("5550000101", "annpass");

		ConfirmKillActivity confirm = confirmKill(a, bob).get();
		snap(confirm, 0x33cc33);
		confirm.findViewById(R.id.yes_button).performClick();
		confirm.findViewById(R.id.submit_button).performClick();
		// Waits only for some toast to show, then checks its text.
		StandIn.waitUntil("toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("There was a problem completing the kill. Try again.", ShadowToast.getTextOfLatestToast());
		assertFalse(confirm.isFinishing());
		assertEquals(0, new JSONObject((String) StandIn.call("gameInfo", gameId)).getJSONArray("kills").length());
	}

	/**
	 * Each of Ann's two kill rows opens ViewImageActivity with that kill's photo, victim, time,
	 * map and place. A reused row bound to a kill without a place must clear the old place.
	 */
	@Test
	public void killRowsOpenPhotoVictimTimeMapAndPlace() throws Exception {
		// Ann takes out Bob at 40.7484, -73.9857, then her next target, Cat, at 41.25, -74.5.
		kill("Ann", "40.7484", "-73.9857", "one");
		kill("Ann", "41.25", "-74.5", "two");
		JSONArray kills = new JSONObject((String) StandIn.call("gameInfo", gameId)).getJSONArray("kills");
		GameActivity a = openGame().get();
		// Rows are newest first: row 0 is Cat and row 1 is Bob. The server lists kills oldest
		// first, hence kills index 1 - i.
		String[][] rows = { { "Cat", "41.25,-74.5" }, { "Bob", "40.7484,-73.9857" } };
		for (int i = 0; i < 2; i++) {
			JSONObject k = kills.getJSONObject(1 - i);
			killRow(a, i).performClick();
			Intent next = shadowOf(a).getNextStartedActivity();
			assertEquals(k.getString("photoUrl"), next.getStringExtra("url"));
			ViewImageActivity v = Robolectric.buildActivity(ViewImageActivity.class, next).setup().get();
			assertTrue(text(v, R.id.kill_person_text).matches(rows[i][0] + " was taken out " + WHEN));
			// The trailing & pins the exact center coordinates in the map URL.
			assertTrue(v.findViewById(R.id.google_map_image).getTag().toString().contains("center=" + rows[i][1] + "&"));
			assertEquals(k.getString("geocode"), text(v, R.id.kill_location_text));
			StandIn.waitUntil("kill photo", () -> ((ImageView) v.findViewById(R.id.large_image_view)).getDrawable() != null);
			waitForImage(v, R.id.small_person_image_view, 24);
			// Width 24 is the victim's photo and width 450 the map image.
			waitForImage(v, R.id.google_map_image, 450);
		}

		// A reused row view bound to a kill without a place shows none.
		SQLiteDatabase cache = ctx.openOrCreateDatabase("belsarex", 0, null);
		// Kill 0 on the server is Bob's; its cached place is emptied.
		cache.execSQL("UPDATE kills SET geocode = '' WHERE kill_id = ?", new Object[] { kills.getJSONObject(0).getInt("kill_id") });
		cache.close();
		a = openGame().get();
		// Position 2 is Bob's kill (header at 0, Cat at 1), bound onto row 0's view, which still
		// shows Cat's place, so dead_loc must be cleared.
		View reused = a.getListView().getAdapter().getView(2, killRow(a, 0), a.getListView());
		assertEquals("", text(reused, R.id.dead_loc));
	}

	/**
	 * The target's photo opens ViewImageSimpleActivity, and the map opens MapViewingActivity with
	 * a single marker at the target's last location.
	 */
	@Test
	public void targetPhotoAndMapOpenTheirOwnScreens() throws Exception {
		StandIn.logIn("5550000102", "bobpass");
		// Bob sends his own location as himself; Ann's cache is then refreshed so her screen shows
		// it.
		LocationHandler.sendLocationToServer(player("Bob").getInt("id"), 40.7484, -73.9857, ctx);
		StandIn.logIn("5550000101", "annpass");
		refreshCache();
		GameActivity a = openGame().get();

		a.findViewById(R.id.img).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(player("Bob").getString("photoUrl"), next.getStringExtra("url"));
		ViewImageSimpleActivity photo = Robolectric.buildActivity(ViewImageSimpleActivity.class, next).setup().get();
		waitForImage(photo, R.id.large_image_view, 24);

		a.findViewById(R.id.img_map).performClick();
		next = shadowOf(a).getNextStartedActivity();
		MapViewingActivity map = Robolectric.buildActivity(MapViewingActivity.class, next).setup().get();
		MapView view = (MapView) map.findViewById(R.id.mapview);
		// A single overlay holds the target's marker, and the map is centered on it at zoom 18.
		assertEquals(1, view.getOverlays().size());
		CloudItemizedOverlay markers = (CloudItemizedOverlay) view.getOverlays().get(0);
		assertEquals(1, markers.size());
		GeoPoint point = markers.getItem(0).getPoint();
		// GeoPoint uses microdegrees; the int cast truncates the same way the expected value is
		// computed.
		assertEquals((int) (40.7484 * 1E6), point.getLatitudeE6());
		assertEquals((int) (-73.9857 * 1E6), point.getLongitudeE6());
		assertEquals(point, view.getMapCenter());
		assertEquals(18, view.getZoomLevel());
	}

	/**
	 * Sharing a kill needs Facebook or Twitter. Each checkbox is checked only after its account is
	 * linked for Ann on the server, Twitter through a WebViewActivity login, and the share then
	 * records both networks.
	 */
	@Test
	public void sharingAKillLinksFacebookAndTwitterFirst() throws Exception {
		// Ann takes out Bob, giving the single kill row that is then shared.
		kill("Ann", "40.7484", "-73.9857", "one");
		GameActivity a = openGame().get();
		killRow(a, 0).performClick();
		ViewImageActivity v = Robolectric.buildActivity(ViewImageActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		v.findViewById(R.id.share_kill).performClick();
		ShareKillActivity s = Robolectric.buildActivity(ShareKillActivity.class, shadowOf(v).getNextStartedActivity()).setup().get();
		CheckBox facebook = (CheckBox) s.findViewById(R.id.facebook_share);
		CheckBox twitter = (CheckBox) s.findViewById(R.id.twitter_share);
		((EditText) s.findViewById(R.id.share_kill_text)).setText("Got him");

		// No network picked yet.
		s.findViewById(R.id.share_button).performClick();
		assertEquals("You have to select either facebook or twitter to share kills", ShadowToast.getTextOfLatestToast());
		// With no network picked, nothing reaches the server.
		assertNull(StandIn.call("lastShare"));

		int ann = UserHandler.getUserId(ctx);
		// The box is checked only once the link succeeds, with a facebook_token stored for Ann.
		facebook.performClick();
		StandIn.waitUntil("facebook linked", facebook::isChecked);
		assertTrue(new JSONObject((String) StandIn.call("userInfo", ann)).has("facebook_token"));

		twitter.performClick();
		// Twitter stays unchecked while its login screen is opened for a result with the authorize
		// URL.
		assertFalse(twitter.isChecked());
		IntentForResult login = shadowOf(s).getNextStartedActivityForResult();
		String authorize = login.intent.getStringExtra("url");
		assertTrue(authorize.startsWith("https://api.twitter.com/oauth/authorize?oauth_token="));
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, login.intent).setup().get();
		WebView page = (WebView) web.findViewById(R.id.webview);
		// The authorize URL is fetched without following redirects. Its Location header is fed to
		// the page's WebViewClient as the next page load, and that load finishes the login screen
		// with a result.
		HttpURLConnection c = (HttpURLConnection) new URL(authorize).openConnection();
		c.setInstanceFollowRedirects(false);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, c.getHeaderField("Location"));
		assertTrue(web.isFinishing());
		// Handing the login result back links Twitter and stores twitter_key for Ann.
		shadowOf(s).receiveResult(login.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
		StandIn.waitUntil("twitter linked", twitter::isChecked);
		assertTrue(new JSONObject((String) StandIn.call("userInfo", ann)).has("twitter_key"));

		s.findViewById(R.id.share_button).performClick();
		StandIn.waitUntil("shared", s::isFinishing);
		JSONObject shared = new JSONObject((String) StandIn.call("lastShare"));
		int killId = new JSONObject((String) StandIn.call("gameInfo", gameId)).getJSONArray("kills").getJSONObject(0).getInt("kill_id");
		// The recorded share names the kill, the typed message, and both networks.
		assertEquals(killId, shared.getInt("kill_id"));
		assertEquals("Got him", shared.getString("message"));
		assertTrue(shared.getBoolean("facebook") && shared.getBoolean("twitter"));
	}

	// ---- helpers ----

	private static final String[][] USERS = { { "Ann", "5550000101", "annpass" }, { "Bob", "5550000102", "bobpass" }, { "Cat", "5550000103", "catpass" } };

	/** The named player of the game on the stand-in. */
	private JSONObject player(String name) {
		// gameInfo is parsed again on every call, so the player always reflects the current server
		// state; the JSONException is rethrown unchecked so the helper can be used inside wait
		// lambdas.
		try {
			JSONArray players = new JSONObject((String) StandIn.call("gameInfo", gameId)).getJSONArray("players");
			for (int i = 0; i < players.length(); i++) {
				if (players.getJSONObject(i).getString("name").equals(name)) {
					return players.getJSONObject(i);
				}
			}
		} catch (org.json.JSONException e) {
			throw new RuntimeException(e);
		}
		throw new AssertionError("no player " + name);
	}

	/** The named player takes their current target out through the app's handler; Ann's cache is refreshed. */
	private void kill(String name, String lat, String lng, String message) throws Exception {
		// Logs in as the named player; their current target is then read from the server.
		for (String[] u : USERS) {
			if (u[0].equals(name)) {
				StandIn.logIn(u[1], u[2]);
			}
		}
		String target = String.valueOf(player(name).getJSONObject("currentTarget").getInt("id"));
		// The photo is a Base64 JPEG in colour 0x996633; a null reply fails the test. Ann logs
		// back in and refreshes her cache so her screens see the kill.
		assertNotNull(GameHandler.SendKill(ctx, Base64.encodeToString(StandIn.jpeg(0x996633), 0), target, lat, lng, message));
		StandIn.logIn("5550000101", "annpass");
		refreshCache();
	}

	private void refreshCache() {
		// Refreshes the game list for Ann's user id, clearing the refresh state first.
		GameHandler.clearRefresh(ctx);
		GameHandler.refreshGames(UserHandler.getUserId(ctx), ctx);
	}

	private void setLocation(double lat, double lng) {
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	/** The game list's row of the game, tapped. */
	private ActivityController<GameActivity> openGame() {
		GameListActivity list = Robolectric.buildActivity(GameListActivity.class).setup().get();
		ListView lv = list.getListView();
		// Waits for the first row to be laid out; the setup creates only one game, so row 0 is it.
		StandIn.waitUntil("game row", () -> lv.getChildCount() > 0);
		lv.getChildAt(0).findViewById(R.id.container).performClick();
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(gameId, next.getIntExtra("game_id", 0));
		return Robolectric.buildActivity(GameActivity.class, next).setup();
	}

	/** The camera area tapped: the kill screen for the target, with the game screen's location. */
	private ActivityController<ConfirmKillActivity> confirmKill(GameActivity a, int target) {
		// Tapping the camera area asks for a result, passing the target's id as player_id.
		a.findViewById(R.id.say_cheese_img_wrapper).performClick();
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(target, i.getIntExtra("player_id", 0));
		return Robolectric.buildActivity(ConfirmKillActivity.class, i).setup();
	}

	/** The capture request the kill screen makes at once. */
	private static Intent camera(Activity confirm) {
		// the capture is started from a background task, so an earlier screen's start can be there first
		StandIn.waitUntil("camera", () -> shadowOf(confirm).peekNextStartedActivityForResult() != null
				&& MediaStore.ACTION_IMAGE_CAPTURE.equals(shadowOf(confirm).peekNextStartedActivityForResult().intent.getAction()));
		// Taking the request off the queue lets a later peek see the next start.
		Intent camera = shadowOf(confirm).getNextStartedActivityForResult().intent;
		assertEquals(camera.toString() + " from " + confirm, MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		return camera;
	}

	/** The camera leaves a photo in the file its request names and answers OK. */
	private static void snap(Activity confirm, int rgb) throws Exception {
		Intent camera = camera(confirm);
		File out = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The parent directory may not exist yet, so it is created before the photo is written.
		out.getParentFile().mkdirs();
		Files.write(out.toPath(), StandIn.jpeg(rgb));
		shadowOf(confirm).receiveResult(camera, Activity.RESULT_OK, null);
	}

	private static View killRow(GameActivity a, int i) {
		ListView lv = a.getListView();
		// Child 0 is the game's header, so kill i is at child i + 1.
		StandIn.waitUntil("kill rows", () -> lv.getChildCount() > i + 1);
		return lv.getChildAt(i + 1);
	}

	private static String text(Object parent, int id) {
		// Takes either an activity or a row view as the parent.
		View v = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	private static void waitForText(Activity a, int id, String regex) {
		StandIn.waitUntil("text " + regex, () -> text(a, id).matches(regex));
	}

	/** Waits for the image the stand-in serves (told by its width) to be set on the view. */
	private static void waitForImage(Activity a, int id, int width) {
		ImageView v = (ImageView) a.findViewById(id);
		// The tag goes into the wait's label, so a timeout names the image that was expected.
		StandIn.waitUntil("image " + v.getTag(), () -> v.getDrawable() != null && v.getDrawable().getIntrinsicWidth() == width);
	}

	/** Runs after the app's queued AsyncTasks (they run one at a time). */
	private static void drainTasks() {
		// A marker task queued after the app's tasks. Its run means the earlier tasks are done,
		// and idling the main looper then runs their onPostExecute steps.
		AtomicBoolean done = new AtomicBoolean();
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... v) {
				done.set(true);
				return null;
			}
		}.execute();
		StandIn.waitUntil("queued tasks", done::get);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
