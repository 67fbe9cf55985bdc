package com.belsarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.util.Base64;

import com.belsarex.bean.Game;
import com.belsarex.handler.GameHandler;
import com.belsarex.handler.LocationHandler;
import com.belsarex.handler.UserHandler;
import com.belsarex.utils.GameDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's own handlers against the stand-in server, read back from the app's SQLite cache. */
@RunWith(RobolectricTestRunner.class)
public class StandInServerTest {
	private final Context ctx = StandIn.context();

	@Before
	public void setUp() {
		StandIn.reset();
	}

	@Test
	public void gameRunsFromSignUpToWinner() throws Exception {
		int gameId = StandIn.startedGame();
		int ann = UserHandler.getUserId(ctx);

		// Ann takes out her target, then the one she inherits: she is the last one standing.
		for (int kill = 0; kill < 2; kill++) {
			int target = StandIn.serverPlayer(gameId, ann).getJSONObject("currentTarget").getInt("id");
			Game g = GameHandler.SendKill(ctx, Base64.encodeToString(StandIn.jpeg(0xcc3333), 0), String.valueOf(target), "40.5", "-73.25", "bang " + kill);
			assertNotNull(g);
		}
		// Without this refresh, the cache would still hold the game as started, with no kills.
		GameHandler.clearRefresh(ctx);
		GameHandler.refreshGames(ann, ctx);

		GameDatabase db = new GameDatabase(ctx);
		db.open();
		try {
			Cursor game = db.getGameDetails(gameId, ann);
			assertTrue(game.moveToFirst());
			assertEquals("complete", game.getString(game.getColumnIndex("game_status")));
			game.close();
			Cursor winner = db.getWinnerForGameId(gameId);
			assertTrue(winner.moveToFirst());
			assertEquals("Ann", winner.getString(winner.getColumnIndex("player_name")));
			winner.close();
			Cursor kills = db.getKillStream(gameId);
			assertEquals(2, kills.getCount());
			// The test expects the newest kill first, since "bang 1" was the second one sent.
			kills.moveToFirst();
			assertEquals("bang 1", kills.getString(kills.getColumnIndex("kill_message")));
			assertEquals("Ann", kills.getString(kills.getColumnIndex("killer_name")));
			kills.close();
		} finally {
			db.close();
		}
	}

	@Test
	public void gameStartsOnlyWhenReadyAndKillsOnlyTheTarget() throws Exception {
		StandIn.signUpAndLogIn("5550000012", "Bob", "bobpass");
		int ann = StandIn.signUpAndLogIn("5550000011", "Ann", "annpass");
		// Only Bob has signed up, so 5550000013 is invited while unknown, and the server creates
		// an unregistered user for it.
		int gameId = StandIn.createGame("5550000012", "5550000013");
		// Only Ann has joined: the game isn't ready, so it can't start.
		assertFalse(GameHandler.startGame(gameId, ctx));

		// Bob joins. With Ann that makes two alive players, still short of the three that make a
		// game ready.
		StandIn.logIn("5550000012", "bobpass");
		GameHandler.acceptGame(gameId, 1.0, 2.0, ctx);
		// The invited number signs up and joins.
		StandIn.signUpAndLogIn("5550000013", "Cat", "catpass");
		// Cat's sign-up took over the invited user, so this join is for the player already in the
		// game. Three alive players now make the game ready.
		GameHandler.acceptGame(gameId, 1.0, 2.0, ctx);
		StandIn.logIn("5550000011", "annpass");
		assertTrue(GameHandler.startGame(gameId, ctx));

		JSONObject self = StandIn.serverPlayer(gameId, ann);
		int target = self.getJSONObject("currentTarget").getInt("id");
		JSONArray players = new JSONObject((String) StandIn.call("gameInfo", gameId)).getJSONArray("players");
		// This skips Ann and her target. In a three-player ring exactly one player remains; the
		// server refuses that kill, and SendKill is expected to give null.
		for (int i = 0; i < players.length(); i++) {
			int id = players.getJSONObject(i).getInt("id");
			if (id != target && id != self.getInt("id")) {
				assertNull(GameHandler.SendKill(ctx, "", String.valueOf(id), "1.0", "2.0", "miss"));
			}
		}
	}

	@Test
	public void reverseGeocodingStopsAtThePostcode() {
		// The stand-in answers "<n> Grid Street, Cell <a>-<b> <postcode>, Standland".
		assertEquals("101 Grid Street, Cell 0-0 ", LocationHandler.getGoogleData(51.5, 0.0, ctx));
	}
}
