/*
 * Drives the game list, the pending-game players screen and the create-game flow through
 * Robolectric, against server state held by StandIn and the app's local GameDatabase cache. Each
 * test creates users and games with StandIn and the app's handlers, writes a verified session into
 * preferences, then builds activities and taps their rows and their extra_buttons bar.
 * StandIn.waitUntil waits for the background fetches to land in the views. Results are checked in
 * three places: the views, the server's JSON from StandIn.call, and the cached rows. Rows are read
 * only from the ListView's laid-out children, so the tall screen qualifier lets every row be
 * found.
 */
package com.belsarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belsarex.handler.GameHandler;
import com.belsarex.handler.UserHandler;
import com.belsarex.utils.GameDatabase;
import com.belsarex.utils.PurchaseHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ContactsProvider;

/** The game list, joining and declining, creating a game and the players screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp") // tall enough for every row to be laid out
public class GameJobsTest {
	/**
	 * Phone numbers that serve as user identities; joinAs builds each password as the lower-cased
	 * name plus "pass", which matches the logIn calls below.
	 */
	static final String ANN = "5550000101", BOB = "5550000102", CAT = "5550000103", DAN = "5550000104";
	/**
	 * The one context shared by the handlers, the preferences and GameDatabase, so they all see
	 * the same app state.
	 */
	private final Context ctx = StandIn.context();

	@Before
	public void setUp() {
		// Every test builds its users and games after this reset, so nothing from an earlier test
		// is expected.
		StandIn.reset();
		// ContactsProvider answers the picker screens' contact queries under the contacts
		// authority; the names asserted later (Mark Twain, Maya Lin, Zoe Park) come from it.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
	}

	/**
	 * Ann is invited to games by Bob and Cat and also has a started game, so the list shows one
	 * row of each status: started, pending and joined-not-yet.
	 */
	@Test
	public void gameListTourThenGamesGroupedByStatus() throws Exception {
		// Returns the id of a started game; its row is "Ann's game", and tapping that row must
		// open GameActivity with this id.
		int started = StandIn.startedGame();
		// Each game created here is named after its creator, which is why cachedGameId can look
		// them up as "Bob's game" and "Cat's game" once Ann has logged in.
		StandIn.logIn(BOB, "bobpass");
		StandIn.createGame(ANN, DAN);
		StandIn.logIn(CAT, "catpass");
		StandIn.createGame(ANN, BOB);
		StandIn.logIn(ANN, "annpass");
		int bobs = cachedGameId("Bob's game"), cats = cachedGameId("Cat's game");
		joinAs(DAN, "Dan", bobs); // on the server only: the list shows it once it fetches
		// joinAs leaves Dan logged in, so Ann has to log in again before her list is shown.
		StandIn.logIn(ANN, "annpass");
		// false leaves first_use_seen unset, so the first-use tour covers the list when it opens.
		verifiedSession(false);

		GameListActivity list = Robolectric.buildActivity(GameListActivity.class).setup().get();
		View tour = list.findViewById(R.id.fue_holder);
		assertEquals(View.VISIBLE, tour.getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.games_holder).getVisibility());
		fling(tour, 1); // back on the first page: nothing
		assertDot(list, 1);
		// Each right-to-left swipe (dx -1) moves the tour one page on and lights that page's dot;
		// a swipe on the third page hides the tour.
		fling(tour, -1);
		assertDot(list, 2);
		fling(tour, -1);
		assertDot(list, 3);
		fling(tour, -1);
		assertEquals(View.GONE, tour.getVisibility());
		// Bob's row starting with "2" shows that Dan's server-side join came in with the fetch,
		// replacing the cached count of 1.
		StandIn.waitUntil("games fetched", () -> rows(list).size() == 3 && text(rows(list).get(1), R.id.status).startsWith("2"));
		// Worked counts: Bob's game has Bob and Dan joined, so "2 of 3"; Cat's game has only Cat,
		// so "1 of 3". Cat's row comes right after Bob's in the same pending group, so it has no
		// header of its own.
		assertRow(list, 0, "Ann's game", "Status: Started", R.string.subtitle_text_started, "3 of 3 remaining");
		assertRow(list, 1, "Bob's game", "Status: Pending", R.string.subtitle_text_pending, "2 of 3 Assassins joined");
		assertRow(list, 2, "Cat's game", null, 0, "1 of 3 Assassins joined");

		// Bob joins Cat's game on the server only; the row changes from 1 of 3 to 2 of 3 only
		// after the refresh button fetches again.
		joinAs(BOB, "Bob", cats);
		StandIn.logIn(ANN, "annpass");
		click(list, R.id.refresh);
		StandIn.waitUntil("refreshed", () -> text(row(list, "Cat's game"), R.id.status).equals("2 of 3 Assassins joined"));

		// A started game's row opens GameActivity and a pending game's row opens
		// PendingGameListActivity, and both pass the id in the game_id extra.
		row(list, "Ann's game").findViewById(R.id.container).performClick();
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(started, next.getIntExtra("game_id", 0));
		row(list, "Bob's game").findViewById(R.id.container).performClick();
		next = shadowOf(list).getNextStartedActivity();
		assertEquals(PendingGameListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(bobs, next.getIntExtra("game_id", 0));
	}

	/**
	 * A returning user sees no tour. The location search stops and restarts with the screen's
	 * lifecycle. A second list opened within the refresh interval reads the cache, while a push's
	 * refresh_cache forces a fetch.
	 */
	@Test
	public void returningUserListHonoursIntervalAndNoAds() throws Exception {
		// signUpAndLogIn registers the user and logs in; createGame returns the new game's id,
		// which Dan joins later.
		StandIn.signUpAndLogIn(BOB, "Bob", "bobpass");
		int bobs = StandIn.createGame(ANN, DAN);
		StandIn.signUpAndLogIn(ANN, "Ann", "annpass");
		// true marks the tour as seen, so fue_holder must be GONE.
		verifiedSession(true);
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true); // no fix yet

		// The controller is kept so the activity can be paused and resumed.
		ActivityController<GameListActivity> shown = Robolectric.buildActivity(GameListActivity.class).setup();
		GameListActivity list = shown.get();
		assertEquals(View.GONE, list.findViewById(R.id.fue_holder).getVisibility());
		StandIn.waitUntil("games listed", () -> rows(list).size() == 1);
		// Left before a fix came: the search stops, and starts again on return.
		shown.pause();
		// The activity itself is the registered LocationListener. The list is empty while paused,
		// and after resume it holds only the activity.
		assertEquals(List.of(), shadowOf(lm).getLocationUpdateListeners());
		shown.resume();
		assertEquals(List.of(list), shadowOf(lm).getLocationUpdateListeners());
		// Without the no_ads purchase, the ad view shows and reads "Ad".
		TextView ad = (TextView) list.findViewById(R.id.adView);
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertEquals("Ad", ad.getText().toString());

		// After this join the server says 2 of 3, but Ann's cache still says 1 of 3.
		joinAs(DAN, "Dan", bobs);
		StandIn.logIn(ANN, "annpass");
		verifiedSession(true);
		// The purchase is stored before the next screen is built, so that screen hides adView.
		PurchaseHandler.setItemPurchased("no_ads", ctx);
		// Within the refresh interval the list comes from the cache.
		GameListActivity again = Robolectric.buildActivity(GameListActivity.class).setup().get();
		// The refresh button showing again marks the end of the load. The unchanged "1 of 3" then
		// shows that the server's newer count was not fetched.
		StandIn.waitUntil("fetch done", () -> again.findViewById(R.id.refresh).getVisibility() == View.VISIBLE && rows(again).size() == 1);
		assertEquals("1 of 3 Assassins joined", text(rows(again).get(0), R.id.status));
		assertEquals(View.GONE, again.findViewById(R.id.adView).getVisibility());
		// A push's refresh_cache fetches at once.
		Intent push = new Intent(ctx, GameListActivity.class).putExtra("extra_action", "refresh_cache");
		GameListActivity pushed = Robolectric.buildActivity(GameListActivity.class, push).setup().get();
		// "2 of 3" is the server's count after Dan's join, which the refresh interval hid from the
		// previous screen.
		StandIn.waitUntil("fetched", () -> rows(pushed).size() == 1 && text(rows(pushed).get(0), R.id.status).startsWith("2 of 3"));
	}

	/**
	 * Ann joins Bob's game from its row while the screen is paused, and declines Cat's game, which
	 * takes that row off her list.
	 */
	@Test
	public void joinOrDeclinePendingGamesFromTheirRows() throws Exception {
		StandIn.signUpAndLogIn(BOB, "Bob", "bobpass");
		int bobs = StandIn.createGame(ANN, DAN);
		StandIn.signUpAndLogIn(CAT, "Cat", "catpass");
		int cats = StandIn.createGame(ANN, BOB);
		// The returned user id is used to read Ann's status in each game on the server.
		int ann = StandIn.signUpAndLogIn(ANN, "Ann", "annpass");
		verifiedSession(true);
		ActivityController<GameListActivity> shown = Robolectric.buildActivity(GameListActivity.class).setup();
		GameListActivity list = shown.get();
		// the fetch done, so what it saves can't overwrite the joined row
		StandIn.waitUntil("games listed", () -> rows(list).size() == 2 && list.findViewById(R.id.refresh).getVisibility() == View.VISIBLE);

		// Left before the reply came: the row shows the join on return.
		row(list, "Bob's game").findViewById(R.id.join).performClick();
		// The pause comes right after the tap, so the join's reply arrives while the screen is not
		// resumed.
		shown.pause();
		StandIn.waitUntil("joined", () -> "alive".equals(serverStatus(bobs, ann)) && list.findViewById(R.id.refresh).getVisibility() == View.VISIBLE);
		shown.resume();
		// After resume the row counts Bob and Ann, "2 of 3", and its join button is hidden.
		StandIn.waitUntil("row updated", () -> text(row(list, "Bob's game"), R.id.status).equals("2 of 3 Assassins joined"));
		assertEquals(View.GONE, row(list, "Bob's game").findViewById(R.id.join).getVisibility());

		// Declining sets Ann's server status to "declined" and drops Cat's row, leaving only Bob's
		// game.
		row(list, "Cat's game").findViewById(R.id.decline).performClick();
		StandIn.waitUntil("declined", () -> "declined".equals(serverStatus(cats, ann)) && rows(list).size() == 1);
		assertEquals("Bob's game", text(rows(list).get(0), R.id.game_name));
	}

	/**
	 * Ann builds a game's invitee list from address-book picks and typed numbers, including a
	 * duplicate, a removal and an international number. The server then holds them in order, with
	 * her own location.
	 */
	@Test
	public void createGameWithAddressBookAndTypedInvitees() throws Exception {
		int ann = StandIn.signUpAndLogIn(ANN, "Ann", "annpass");
		verifiedSession(true);
		GameListActivity list = Robolectric.buildActivity(GameListActivity.class).setup().get();
		// new_game sits in the extra_buttons bar and starts CreateGameActivity.
		click(list, R.id.new_game);
		// The GPS fix is in place before CreateGameActivity is built; the owner's coordinates
		// checked at the end (51.5, -0.125) come from it.
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(51.5);
		here.setLongitude(-0.125);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		CreateGameActivity create = Robolectric.buildActivity(CreateGameActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		// start is held across all the picks: hidden with one invitee and shown with two, as
		// asserted below.
		View start = create.findViewById(R.id.start);

		click(create, R.id.add_player);
		// peek leaves the request queued, so returnTo can still take it with
		// getNextStartedActivityForResult.
		ActivityController<ContactSelectionActivity> picker = Robolectric.buildActivity(ContactSelectionActivity.class, shadowOf(create).peekNextStartedActivityForResult().intent).setup();
		ContactSelectionActivity pick = picker.get();
		assertEquals(List.of("Mark Twain", "Maya Lin", "Zoe Park"), names(pick));
		((EditText) pick.findViewById(R.id.search_box)).setText("ma");
		// The filter's result comes later, hence the wait; "ma" keeps Mark Twain and Maya Lin and
		// drops Zoe Park.
		StandIn.waitUntil("filtered", () -> names(pick).equals(List.of("Mark Twain", "Maya Lin")));
		tapContact(pick, "Mark Twain");
		// Turned while the numbers show: the new screen builds their dialog again, as the system
		// does on restore (Robolectric keeps shown dialogs out of the saved state).
		ContactSelectionActivity turned = picker.recreate().get();
		turned.showDialog(1);
		AlertDialog numbers = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 is the contact's second number; it reaches the server as "15550000203", without
		// the plus, as the final phone list shows.
		assertEquals("+15550000203", shadowOf(numbers).getItems()[1].toString());
		shadowOf(numbers).clickOnItem(1);
		returnTo(create, turned);
		// With a single invitee, start stays hidden.
		assertEquals(View.GONE, start.getVisibility());

		ContactSelectionActivity typed = openContacts(create);
		EditText search = (EditText) typed.findViewById(R.id.search_box);
		View own = typed.findViewById(R.id.select_new_number);
		search.setText("555000");
		own.performClick(); // too short for a number: not returned
		// A screen that is not finishing has returned nothing, so the short number was never
		// added.
		assertFalse(typed.isFinishing());
		search.setText("5550000399");
		own.performClick();
		returnTo(create, typed);

		// The same number typed again comes back but is refused with the already_invited toast,
		// not added a second time.
		ContactSelectionActivity again = openContacts(create);
		((EditText) again.findViewById(R.id.search_box)).setText("5550000399");
		again.findViewById(R.id.select_new_number).performClick();
		returnTo(create, again);
		assertEquals(ctx.getString(R.string.already_invited), ShadowToast.getTextOfLatestToast());
		ContactSelectionActivity zoe = openContacts(create);
		tapContact(zoe, "Zoe Park");
		returnTo(create, zoe);
		// Three rows: Mark Twain's number, the typed 5550000399 and Zoe Park's.
		StandIn.waitUntil("listed", () -> rows(create).size() == 3);
		// Row 1 is the typed 5550000399, which is missing from the server's phones at the end;
		// with two rows left, start shows.
		rows(create).get(1).findViewById(R.id.remove).performClick();
		StandIn.waitUntil("removed", () -> rows(create).size() == 2);
		assertEquals(View.VISIBLE, start.getVisibility());
		ContactSelectionActivity intl = openContacts(create); // a number typed in international form
		((EditText) intl.findViewById(R.id.search_box)).setText("+445550000398");
		// "+445550000398" is kept as "445550000398", without the plus, in the final list.
		intl.findViewById(R.id.select_new_number).performClick();
		returnTo(create, intl);
		StandIn.waitUntil("added", () -> rows(create).size() == 3);

		start.performClick();
		// The screen finishes only after the game is created, and then shows the "Game Created"
		// toast.
		StandIn.waitUntil("created", () -> create.isFinishing());
		assertEquals("Game Created", ShadowToast.getTextOfLatestToast());
		int game = cachedGameId("Ann's game");
		// The owner comes first, then the invitees in the order they were added.
		assertEquals(List.of(ANN, "15550000203", "5550000204", "445550000398"), serverPhones(game));
		JSONObject owner = StandIn.serverPlayer(game, ann);
		assertEquals(51.5, owner.getDouble("latitude"), 1e-9);
		assertEquals(-0.125, owner.getDouble("longitude"), 1e-9);
	}

	/**
	 * As owner of a pending game, Ann adds an invitee from the players screen. Cancelling the
	 * disband sends nothing; confirming it marks the game deleted on the server and in her cache.
	 */
	@Test
	public void ownerAddsPlayerAndDisbandsPendingGame() throws Exception {
		StandIn.signUpAndLogIn(BOB, "Bob", "bobpass");
		StandIn.signUpAndLogIn(CAT, "Cat", "catpass");
		int ann = StandIn.signUpAndLogIn(ANN, "Ann", "annpass");
		// Ann owns the game with Bob and Cat invited; only Bob joins, so Cat stays pending.
		int game = StandIn.createGame(BOB, CAT);
		joinAs(BOB, "Bob", game);
		StandIn.logIn(ANN, "annpass");
		PendingGameListActivity players = openPlayers(game);
		// With Cat still pending, the owner's bar offers add_player and disband but no start.
		assertEquals(List.of(R.id.add_player, R.id.disband), menu(players));
		StandIn.waitUntil("listed", () -> rows(players).size() == 3);
		// "Alive" heads the first alive row, the second alive row has no header, and "Pending"
		// heads Cat's row.
		assertEquals(List.of("Alive", "", "Pending"), headers(players));

		click(players, R.id.add_player);
		// The request is taken off the queue so its intent can be passed back with the picker's
		// result.
		ShadowActivity.IntentForResult forResult = shadowOf(players).getNextStartedActivityForResult();
		ContactSelectionActivity pick = Robolectric.buildActivity(ContactSelectionActivity.class, forResult.intent).setup().get();
		tapContact(pick, "Maya Lin");
		shadowOf(players).receiveResult(forResult.intent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
		StandIn.waitUntil("added", () -> rows(players).size() == 4);
		// The new invitee joins the Pending group with no header of its own, after Cat's row.
		assertEquals(List.of("Alive", "", "Pending", ""), headers(players));
		assertTrue(names(players).contains("Maya Lin"));
		// Rows bound out of order, as in scrolling, keep their headers.
		ListView lv = players.getListView();
		// Position 1 is bound first and position 3 after it on a fresh view, and row 3 must still
		// hide its header.
		lv.getAdapter().getView(1, null, lv);
		assertEquals(View.GONE, lv.getAdapter().getView(3, null, lv).findViewById(R.id.header).getVisibility());
		// Maya Lin's number is appended after the existing players, in server order.
		assertEquals(List.of(ANN, BOB, CAT, "5550000201"), serverPhones(game));

		click(players, R.id.disband);
		// The negative button closes the dialog, and no ProgressDialog follows, so no request was
		// made.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		StandIn.waitUntil("answered", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog); // nothing sent
		click(players, R.id.disband);
		// Confirming finishes the screen once the disband is done, and "deleted" is then both on
		// the server and in Ann's cached row.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StandIn.waitUntil("disbanded", () -> players.isFinishing());
		assertEquals("deleted", serverGameStatus(game));
		assertEquals("deleted", cached(game, ann, "game_status"));
	}

	/**
	 * Once every invitee has joined, the owner can start the game; a player can then quit it,
	 * which marks them dead on the server and in their cache.
	 */
	@Test
	public void ownerStartsReadyGameAndPlayerQuitsIt() throws Exception {
		StandIn.signUpAndLogIn(BOB, "Bob", "bobpass");
		StandIn.signUpAndLogIn(CAT, "Cat", "catpass");
		int ann = StandIn.signUpAndLogIn(ANN, "Ann", "annpass");
		int game = StandIn.createGame(BOB, CAT);
		joinAs(BOB, "Bob", game);
		int cat = joinAs(CAT, "Cat", game);
		StandIn.logIn(ANN, "annpass");
		PendingGameListActivity owner = openPlayers(game);
		// With Bob and Cat both joined, start appears between add_player and disband.
		assertEquals(List.of(R.id.add_player, R.id.start, R.id.disband), menu(owner));
		click(owner, R.id.start);
		StandIn.waitUntil("started", () -> owner.isFinishing());
		assertEquals("started", serverGameStatus(game));
		assertEquals("started", cached(game, ann, "game_status"));

		StandIn.logIn(CAT, "catpass");
		PendingGameListActivity player = openPlayers(game);
		// A non-owner's bar holds only quit.
		assertEquals(List.of(R.id.quit), menu(player));
		click(player, R.id.quit);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StandIn.waitUntil("quit", () -> player.isFinishing());
		assertEquals("dead", serverStatus(game, cat));
		assertEquals("dead", cached(game, cat, "player_status"));
	}

	// ---- helpers ----

	/** The stored session as a verified user's; returning: the tour already seen. */
	private void verifiedSession(boolean returning) {
		// commit writes synchronously, so the activity built next reads verified and
		// first_use_seen.
		ctx.getSharedPreferences("instakiller", 0).edit().putBoolean("verified", true).putBoolean("first_use_seen", returning).commit();
	}

	/** Signs this invitee up (first time) or in, and joins the game on the server; returns their user id. */
	private int joinAs(String phone, String name, int gameId) {
		// The password rule the tests use everywhere: "Dan" becomes "danpass".
		String pass = name.toLowerCase() + "pass";
		// A null last text message is taken to mean no account yet for this phone, so the user
		// signs up; otherwise they log in.
		if (StandIn.call("lastTextMessage", phone) == null) {
			StandIn.signUpAndLogIn(phone, name, pass);
		} else {
			StandIn.logIn(phone, pass);
		}
		// The acceptance is sent with fixed coordinates (40.5, -73.25); the invitee stays logged
		// in, and their id is returned.
		GameHandler.acceptGame(gameId, 40.5, -73.25, ctx);
		return UserHandler.getUserId(ctx);
	}

	/** Opens the players screen as a user does: the game list (refreshed), then the game's row. */
	private PendingGameListActivity openPlayers(int gameId) {
		// The session is set as returning so no tour covers the list. refresh_cache makes the list
		// fetch, so its single row reflects the latest server state.
		verifiedSession(true);
		GameListActivity list = Robolectric.buildActivity(GameListActivity.class, new Intent(ctx, GameListActivity.class).putExtra("extra_action", "refresh_cache")).setup().get();
		StandIn.waitUntil("game listed", () -> rows(list).size() == 1 && list.findViewById(R.id.refresh).getVisibility() == View.VISIBLE);
		rows(list).get(0).findViewById(R.id.container).performClick();
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(gameId, next.getIntExtra("game_id", 0));
		return Robolectric.buildActivity(PendingGameListActivity.class, next).setup().get();
	}

	private ContactSelectionActivity openContacts(CreateGameActivity create) {
		click(create, R.id.add_player);
		// Only peeked, so the request stays queued for returnTo.
		Intent i = shadowOf(create).peekNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(ContactSelectionActivity.class, i).setup().get();
	}

	private void returnTo(CreateGameActivity create, ContactSelectionActivity pick) {
		// The picker must have finished, so its result code and intent are final before they are
		// handed to the create screen.
		assertTrue(pick.isFinishing());
		ShadowActivity.IntentForResult forResult = shadowOf(create).getNextStartedActivityForResult();
		shadowOf(create).receiveResult(forResult.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		StandIn.waitUntil("idle", () -> true);
	}

	private void tapContact(ContactSelectionActivity pick, String name) {
		// Waits for the contact to be listed, then clicks with its position and item id, as a real
		// tap on the row would.
		StandIn.waitUntil("contacts listed", () -> names(pick).contains(name));
		ListView lv = pick.getListView();
		for (View row : rows(pick)) {
			if (text(row, R.id.name).equals(name)) {
				int position = lv.getPositionForView(row);
				lv.performItemClick(row, position, lv.getItemIdAtPosition(position));
			}
		}
	}

	/**
	 * The lookup is limited to the extra_buttons bar, so a view with the same id elsewhere in the
	 * layout is not clicked.
	 */
	private static void click(Activity activity, int menuItem) {
		((ViewGroup) activity.findViewById(R.id.extra_buttons)).findViewById(menuItem).performClick();
	}

	private static List<Integer> menu(Activity activity) {
		ViewGroup bar = (ViewGroup) activity.findViewById(R.id.extra_buttons);
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < bar.getChildCount(); i++) {
			// Children without an id and the refresh progress view are skipped, leaving the action
			// buttons in bar order.
			if (bar.getChildAt(i).getId() != View.NO_ID && bar.getChildAt(i).getId() != R.id.menu_refresh_progress) {
				ids.add(bar.getChildAt(i).getId());
			}
		}
		return ids;
	}

	/** A right-to-left (dx -1) or left-to-right (dx 1) swipe on the view. */
	private static void fling(View v, int dx) {
		long t = SystemClock.uptimeMillis();
		// Worked: dx -1 moves from x 400 to 100, and dx 1 moves from x 50 to 350, at y 300 with
		// events 30 ms apart.
		float x0 = dx < 0 ? 400 : 50, x1 = x0 + dx * 300;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, 300, 0));
	}

	private static void assertDot(Activity a, int on) {
		// Each page has an on marker and an off marker; page n shows its on marker and hides its
		// off marker, and every other page shows the reverse.
		int[][] dots = { { R.id.marker_on_1, R.id.marker_off_1 }, { R.id.marker_on_2, R.id.marker_off_2 }, { R.id.marker_on_3, R.id.marker_off_3 } };
		for (int i = 0; i < 3; i++) {
			assertEquals(i + 1 == on ? View.VISIBLE : View.GONE, a.findViewById(dots[i][0]).getVisibility());
			assertEquals(i + 1 == on ? View.GONE : View.VISIBLE, a.findViewById(dots[i][1]).getVisibility());
		}
	}

	private void assertRow(Activity a, int position, String name, String header, int subHeader, String status) {
		View row = rows(a).get(position);
		assertEquals(name, text(row, R.id.game_name));
		assertEquals(status, text(row, R.id.status));
		// A null header means the row is not first in its group, so its title_header is hidden;
		// subHeader is a string resource id.
		if (header == null) {
			assertEquals(View.GONE, row.findViewById(R.id.title_header).getVisibility());
		} else {
			assertEquals(header, text(row, R.id.title_header));
			assertEquals(ctx.getString(subHeader), text(row, R.id.title_sub_header));
		}
	}

	private static List<View> rows(Activity a) {
		// Only laid-out children are returned, so a row scrolled off the screen is not found.
		ListView lv = ((ListActivity) a).getListView();
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			rows.add(lv.getChildAt(i));
		}
		return rows;
	}

	private static View row(Activity a, String gameName) {
		for (View row : rows(a)) {
			if (text(row, R.id.game_name).equals(gameName)) {
				return row;
			}
		}
		// A missing row fails the test instead of returning null.
		throw new AssertionError("no row " + gameName);
	}

	private static List<String> names(Activity a) {
		List<String> names = new ArrayList<>();
		for (View row : rows(a)) {
			names.add(text(row, R.id.name));
		}
		return names;
	}

	private static List<String> headers(Activity a) {
		List<String> headers = new ArrayList<>();
		for (View row : rows(a)) {
			// A hidden header is recorded as "", so the list keeps one entry per row.
			headers.add(row.findViewById(R.id.header).getVisibility() == View.VISIBLE ? text(row, R.id.header) : "");
		}
		return headers;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static String serverStatus(int gameId, int userId) {
		// optString gives "" when the player has no status, so a comparison fails instead of
		// throwing.
		return StandIn.serverPlayer(gameId, userId).optString("status");
	}

	private static List<String> serverPhones(int gameId) throws Exception {
		// The players array of the game's server JSON, in the server's order.
		JSONArray players = new JSONObject((String) StandIn.call("gameInfo", gameId)).getJSONArray("players");
		List<String> phones = new ArrayList<>();
		for (int i = 0; i < players.length(); i++) {
			phones.add(players.getJSONObject(i).getString("phoneNumber"));
		}
		return phones;
	}

	private static String serverGameStatus(int gameId) throws Exception {
		return new JSONObject((String) StandIn.call("gameInfo", gameId)).getString("status");
	}

	private GameDatabase openDb() {
		GameDatabase db = new GameDatabase(ctx);
		db.open();
		return db;
	}

	/** A column of the game's details in the app's cache, as this user sees it. */
	private String cached(int gameId, int userId, String column) {
		GameDatabase db = openDb();
		Cursor c = db.getGameDetails(gameId, userId);
		// A missing row fails here instead of throwing on the read.
		assertTrue(c.moveToFirst());
		String value = c.getString(c.getColumnIndex(column));
		db.close();
		return value;
	}

	/** The id of the game with this name in the app's cache. */
	private int cachedGameId(String name) {
		GameDatabase db = openDb();
		Cursor c = db.getGamesList(UserHandler.getUserId(ctx));
		int id = 0;
		// The last matching row wins; the result is 0 when no game has that name.
		while (c.moveToNext()) {
			if (c.getString(c.getColumnIndex("game_name")).equals(name)) {
				id = c.getInt(c.getColumnIndex("game_id"));
			}
		}
		db.close();
		return id;
	}
}
