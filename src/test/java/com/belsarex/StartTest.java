/*
 * Builds the launcher, GameListActivity, with no stored session and checks that it still binds its
 * refresh and new-game buttons and then starts LoginActivity. LoginActivity, built from that
 * intent, shows its login button and phone field. Nothing here calls the server directly.
 */
package com.belsarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Start: the launcher with no stored session opens the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherWithoutSessionOpensLogin() {
		GameListActivity games = Robolectric.buildActivity(GameListActivity.class).setup().get();
		ViewGroup bar = (ViewGroup) games.findViewById(R.id.extra_buttons);
		assertNotNull(bar.findViewById(R.id.refresh));
		assertNotNull(bar.findViewById(R.id.new_game));

		// Robolectric only records the started intent; nothing runs until the test builds
		// LoginActivity from it.
		Intent next = shadowOf(games).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertNotNull(login.findViewById(R.id.login_button));
		assertNotNull(login.findViewById(R.id.phone_field));
	}
}
