package com.belsarex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import android.database.Cursor;

import com.belsarex.handler.GameHandler;
import com.belsarex.handler.LoginHandler;
import com.belsarex.handler.UserHandler;
import com.belsarex.utils.GameDatabase;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: reaches the stand-in server (one copy in the JVM, loaded by the system class
 * loader, not by Robolectric's sandbox) and waits for the app's background work.
 */
final class StandIn {

	/** Starts the stand-in server once and clears its state. */
	static void reset() {
		call("start");
		call("reset");
	}

	/** Calls a public static method of standin.StandInServer. */
	static Object call(String name, Object... args) {
		try {
			// The system class loader caches the class it loads, so every call reaches the same
			// class and the same static server state.
			Class<?> server = ClassLoader.getSystemClassLoader().loadClass("standin.StandInServer");
			for (Method m : server.getMethods()) {
				// The method is chosen by name and argument count only; overloads with the same
				// count would be picked in getMethods() order, which is unspecified. Arguments
				// arrive boxed, and invoke unboxes them, so an int game id reaches an int
				// parameter.
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					return m.invoke(null, args);
				}
			}
			throw new IllegalArgumentException("no method " + name);
		} catch (ReflectiveOperationException e) {
			// An InvocationTargetException wraps whatever the server threw, and it stays attached
			// as the cause.
			throw new RuntimeException(e);
		}
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** A small JPEG in one colour, as a camera would leave it. */
	static byte[] jpeg(int rgb) {
		// The image is 24×16 pixels in a single colour, so the JPEG stays small. TYPE_INT_RGB has
		// no alpha channel, which the JPEG writer cannot store.
		BufferedImage image = new BufferedImage(24, 16, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 24; x++) {
			for (int y = 0; y < 16; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return out.toByteArray();
	}

	/** Signs a user up (country code 1) through the app's handler, then logs them in; returns their id. */
	static int signUpAndLogIn(String phone, String name, String password) {
		// The country code is +1. Base64 flag 0 is DEFAULT, which breaks lines every 76
		// characters; the server decodes photos with a MIME decoder, which accepts those breaks.
		String reply = LoginHandler.Signup(context(), "+1", phone, name, password, Base64.encodeToString(jpeg(0x3366cc), 0));
		// A null reply is taken as refusal, for example a number that is already registered on the
		// server.
		if (reply == null) {
			throw new AssertionError("sign-up refused for " + phone);
		}
		// Logging in after sign-up makes UserHandler's stored user this one, whatever Signup
		// stored before.
		logIn(phone, password);
		return UserHandler.getUserId(context());
	}

	/** Logs in through the app's handler, so the stored token and user are this user's. */
	static void logIn(String phone, String password) {
		if (LoginHandler.Login(context(), phone, password) == null) {
			throw new AssertionError("login refused for " + phone);
		}
	}

	/**
	 * The logged-in user creates a game through the app's handler, inviting these numbers (no
	 * country code), at 40.5, -73.25; returns its id, read from the app's cache.
	 */
	static int createGame(String... numbers) {
		try {
			JSONArray invitees = new JSONArray();
			for (String number : numbers) {
				// With has_country_code false, the server adds the inviter's country code, here 1.
				// So "5550000102" becomes the forms 5550000102 and 15550000102, which match a user
				// who signed up with +1 and that number.
				invitees.put(new JSONObject().put("number", number).put("name", "Friend " + number).put("has_country_code", false));
			}
			// Every game in the tests is created at the same coordinates that the players later
			// accept at.
			if (!GameHandler.CreateGame(context(), invitees.toString(), 40.5, -73.25)) {
				throw new AssertionError("game not created");
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		// The id isn't taken from CreateGame's result. It is found as the largest game_id in the
		// user's cached list, which works only if CreateGame has written the new game to the
		// cache.
		GameDatabase db = new GameDatabase(context());
		db.open();
		try {
			// The newest game has the highest id.
			Cursor c = db.getGamesList(UserHandler.getUserId(context()));
			// If the cached list is empty, 0 is returned, and later calls using that id fail on
			// the server.
			int id = 0;
			while (c.moveToNext()) {
				id = Math.max(id, c.getInt(c.getColumnIndex("game_id")));
			}
			c.close();
			return id;
		} finally {
			db.close();
		}
	}

	/**
	 * Ann (5550000101, "annpass") creates a game with Bob (...102, "bobpass") and Cat (...103,
	 * "catpass"), who join; Ann starts it and her cache is refreshed. Ann stays logged in.
	 */
	static int startedGame() {
		// Bob and Cat sign up first, so Ann's invitations find registered users. Ann signs up
		// last, so her session is the current one when createGame runs.
		signUpAndLogIn("5550000102", "Bob", "bobpass");
		signUpAndLogIn("5550000103", "Cat", "catpass");
		signUpAndLogIn("5550000101", "Ann", "annpass");
		int gameId = createGame("5550000102", "5550000103");
		// Each invitee logs in in turn, so acceptGame runs with their token. Ann, who is alive as
		// creator, plus two joins makes three alive players, and at three the server marks the
		// game ready.
		for (String name : new String[] { "bob", "cat" }) {
			logIn(name.equals("bob") ? "5550000102" : "5550000103", name + "pass");
			GameHandler.acceptGame(gameId, 40.5, -73.25, context());
		}
		// Switches back to Ann, because only the creator may start the game.
		logIn("5550000101", "annpass");
		if (!GameHandler.startGame(gameId, context())) {
			throw new AssertionError("game not started");
		}
		// The refresh state is cleared and Ann's games reloaded, so the cache holds the started
		// game and its targets before any screen reads it.
		GameHandler.clearRefresh(context());
		GameHandler.refreshGames(UserHandler.getUserId(context()), context());
		return gameId;
	}

	/** The game's player JSON on the stand-in server for this user. */
	static JSONObject serverPlayer(int gameId, int userId) {
		try {
			// gameInfo returns the server's full game JSON, including each player's currentTarget.
			JSONArray players = new JSONObject((String) call("gameInfo", gameId)).getJSONArray("players");
			for (int i = 0; i < players.length(); i++) {
				// Players are matched on user_id. The returned object's own "id" is the player id,
				// which is what kills address.
				if (players.getJSONObject(i).getInt("user_id") == userId) {
					return players.getJSONObject(i);
				}
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		throw new AssertionError("no player for user " + userId);
	}

	/** Runs the main looper until the condition holds; fails after 20 seconds. */
	static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// idle() runs everything queued on the main looper, so results that background threads
			// posted are applied before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				// The short sleep gives background threads time to finish between looper passes,
				// without spinning the CPU.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
