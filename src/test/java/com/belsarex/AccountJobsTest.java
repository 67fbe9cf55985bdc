/*
 * Runs the real screens under Robolectric and checks toasts, the next activity started and the
 * stored preferences. StandIn.call reports the texts sent and the user records. Each test signs up
 * its own users with distinct phone numbers and reads verification codes from the last text
 * recorded for a number. The screens finish their requests asynchronously, so every step that
 * depends on a request polls with StandIn.waitUntil instead of asserting at once.
 */
package com.belsarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belsarex.handler.LoginHandler;
import com.belsarex.handler.UserHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Account jobs from their screens: log in, register, verify, forgot password, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	@Before
	public void setUp() {
		StandIn.reset();
		// a static flag of the app outlives Robolectric's per-test preferences
		UserHandler.verified = false;
	}

	private static SharedPreferences prefs() {
		return StandIn.context().getSharedPreferences("instakiller", 0);
	}

	/** No session stored, as on a fresh phone. */
	private static void signedOut() {
		// Clearing every preference removes the token, user id and verified flag that the screens
		// check, and the static flag is cleared as well because clear() does not reach it.
		prefs().edit().clear().commit();
		UserHandler.verified = false;
	}

	private static String code(String phone) {
		// Keeps only the digits of the last text, so the code comes out whatever words surround
		// it; a null text makes replaceAll throw.
		return ((String) StandIn.call("lastTextMessage", phone)).replaceAll("\\D", "");
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static void waitForToast(String start) {
		// Polls until the latest toast starts with the given text, which waits out background
		// work; an earlier toast with different text does not satisfy it.
		StandIn.waitUntil("toast " + start, () -> ShadowToast.getTextOfLatestToast() != null
				&& ShadowToast.getTextOfLatestToast().startsWith(start));
	}

	/** Waits for the screen the activity starts and returns its intent. */
	private static Intent next(Activity a, Class<?> expected) {
		// The peek leaves the intent in place until the wait succeeds, and getNextStartedActivity
		// then consumes it, so a later call to next on the same activity sees the following start.
		StandIn.waitUntil(expected.getSimpleName(), () -> shadowOf(a).peekNextStartedActivity() != null);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup() drives the screen through create, start and resume, so it is ready for clicks
		// when returned.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static LoginActivity loginScreen() {
		return open(LoginActivity.class, new Intent(StandIn.context(), LoginActivity.class));
	}

	@Test
	public void logInByButtonAndByDoneKey() {
		// Ann is verified with her sign-up code and Bob is not, so logging in leads each of them
		// to a different screen.
		int ann = StandIn.signUpAndLogIn("5550000101", "Ann", "annpass");
		assertTrue(UserHandler.doVerify(code("5550000101"), StandIn.context()));
		int bob = StandIn.signUpAndLogIn("5550000102", "Bob", "bobpass");
		signedOut();

		LoginActivity login = loginScreen();
		type(login, R.id.phone_field, "5550000101");
		// A password one letter short has to fail and leave no token, no user id and no next
		// screen.
		type(login, R.id.pass_field, "annpas");
		click(login, R.id.login_button);
		waitForToast("Login failed");
		assertNull(prefs().getString("token", null));
		assertEquals(0, prefs().getInt("user_id", 0));
		assertNull(shadowOf(login).peekNextStartedActivity());

		type(login, R.id.pass_field, "annpass");
		click(login, R.id.login_button);
		// The right password for a verified user opens the game list, finishes the login screen
		// and caches the user.
		next(login, GameListActivity.class);
		assertTrue(login.isFinishing());
		assertNotNull(prefs().getString("token", null));
		assertEquals(ann, prefs().getInt("user_id", 0));
		assertEquals("Ann", prefs().getString("user_name", null));
		assertTrue(prefs().getBoolean("verified", false));
		assertEquals("Ann", UserHandler.getCachedUser(StandIn.context()).getName());

		signedOut();
		login = loginScreen();
		// The dashes are accepted: the user_phone checked below is stored as digits only.
		type(login, R.id.phone_field, "555-000-0102");
		EditText pass = (EditText) login.findViewById(R.id.pass_field);
		pass.setText("bobpass");
		// The Done key on the password field submits the same way the login button does.
		pass.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Bob never verified, so his login goes to VerifyActivity and stores verified as false.
		next(login, VerifyActivity.class);
		assertEquals(bob, prefs().getInt("user_id", 0));
		assertEquals("5550000102", prefs().getString("user_phone", null));
		assertFalse(prefs().getBoolean("verified", true));
	}

	@Test
	public void registerChecksEachFieldThenSignsUpWithThePhoto() throws Exception {
		LoginActivity login = loginScreen();
		click(login, R.id.cloud1);
		RegisterActivity reg = open(RegisterActivity.class, next(login, RegisterActivity.class));

		// Each submit reports only the first field that is wrong, so filling the fields one at a
		// time walks through the checks in order: phone, country code, name, password, then photo.
		// A three-letter password is still refused.
		Object[][] steps = { // field to fill, its value, then the message the next submit shows
				{ null, null, "There seems to be a problem with the phone number" },
				{ R.id.phone_number, "5550000201", "please enter a country code." },
				{ R.id.country_code, "0044", "There seems to be a problem with the name" },
				{ R.id.name, "Dee", "There seems to be a problem with your password" },
				{ R.id.pass, "abc", "There seems to be a problem with your password" },
				{ R.id.pass, "deepass", "You need to have a picture" } };
		for (Object[] step : steps) {
			if (step[0] != null) {
				EditText field = (EditText) reg.findViewById((Integer) step[0]);
				field.requestFocus(); // the field before loses focus
				field.setText((String) step[1]);
			}
			click(reg, R.id.register_submit);
			assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith((String) step[2]));
		}
		// the country code field got its "+" when it lost focus
		assertEquals("+0044", ((EditText) reg.findViewById(R.id.country_code)).getText().toString());

		click(reg, R.id.take_photo);
		// The camera never runs: the test writes a JPEG where the screen reads its photo and then
		// feeds back RESULT_OK as the camera would.
		Intent camera = shadowOf(reg).getNextStartedActivityForResult().intent;
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(reg).getNextStartedActivity().getAction());
		// TEMP_PHOTO_FILE is private and static and is read by reflection, so the test writes to
		// the very path the screen uses.
		Field path = RegisterActivity.class.getDeclaredField("TEMP_PHOTO_FILE");
		path.setAccessible(true);
		File photo = new File((String) path.get(null));
		photo.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(photo)) {
			out.write(StandIn.jpeg(0xcc3322));
		}
		shadowOf(reg).receiveResult(camera, Activity.RESULT_OK, null);

		// a number someone already signed up with: refused, and the screen stays on the form
		assertNotNull(LoginHandler.Signup(StandIn.context(), "+44", "5550000209", "Zed", "zedpass", null));
		// Zed has already signed up with this number and country code, so the form's submit has to
		// be refused while the screen, and the photo it holds, stay as they are.
		type(reg, R.id.phone_number, "5550000209");
		click(reg, R.id.register_submit);
		waitForToast("Registration failed");
		assertNull(shadowOf(reg).peekNextStartedActivity());
		assertFalse(reg.isFinishing());
		assertNull(prefs().getString("token", null));

		// Back on the new number, the same form now succeeds and opens the game list.
		type(reg, R.id.phone_number, "5550000201");
		click(reg, R.id.register_submit);
		next(reg, GameListActivity.class);
		int id = prefs().getInt("user_id", 0);
		assertNotNull(prefs().getString("token", null));
		assertEquals("Dee", prefs().getString("user_name", null));
		JSONObject user = new JSONObject((String) StandIn.call("userInfo", id));
		assertEquals("5550000201", user.getString("phone_number"));
		// Tracing the country code: "0044" is typed, the field shows "+0044" after losing focus,
		// and the server record keeps "44".
		assertEquals("44", user.getString("country_code"));
		assertFalse(user.isNull("photo_url"));
	}

	@Test
	public void verifyRejectsAWrongCodeThenResendsAndAcceptsTheNewOne() throws Exception {
		int eve = StandIn.signUpAndLogIn("5550000301", "Eve", "evepass");
		VerifyActivity verify = open(VerifyActivity.class, new Intent(StandIn.context(), VerifyActivity.class));
		// Eve is logged in but not verified, and a made-up code is refused.
		type(verify, R.id.verify_text, "999");
		click(verify, R.id.verify_button);
		waitForToast("Verification didn't work");
		assertFalse(UserHandler.isUserVerified(StandIn.context()));
		assertFalse(verify.isFinishing()); // she can try again

		// her number is corrected (what the preferences screen sends), so the resent code is told apart
		UserHandler.updateUser(null, "5550000399", StandIn.context());
		// The number was changed just before this, so the resent text goes to 5550000399 and the
		// code read there cannot be the old sign-up text.
		click(verify, R.id.resend_verify_button);
		waitForToast("Verification text sent again");
		// The text is awaited on its own, since the toast by itself does not show that the text
		// was recorded.
		StandIn.waitUntil("a new code", () -> StandIn.call("lastTextMessage", "5550000399") != null);

		type(verify, R.id.verify_text, code("5550000399"));
		click(verify, R.id.verify_button);
		// The flag is stored and the screen closed in the background, so both are polled; the
		// server record is checked last.
		StandIn.waitUntil("verified stored", () -> prefs().getBoolean("verified", false));
		StandIn.waitUntil("the screen to close", verify::isFinishing);
		assertTrue(new JSONObject((String) StandIn.call("userInfo", eve)).optBoolean("verified"));
	}

	@Test
	public void forgotPasswordSendsACodeAndResetsThePassword() {
		StandIn.signUpAndLogIn("5550000401", "Fay", "oldpass");
		assertTrue(UserHandler.doVerify(code("5550000401"), StandIn.context())); // the sign-up code is used up
		signedOut();

		LoginActivity login = loginScreen();
		click(login, R.id.forgot_pass_button);
		ForgotPassActivity forgot = open(ForgotPassActivity.class, next(login, ForgotPassActivity.class));
		// An empty phone number is refused on the screen itself, which is why the toast is
		// asserted without waiting.
		click(forgot, R.id.code_submit);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There seems to be a problem with the phone number"));
		type(forgot, R.id.phone_number, "5550000499"); // nobody's number
		click(forgot, R.id.code_submit);
		waitForToast("The verification code could not be sent");
		type(forgot, R.id.phone_number, "5550000401");
		click(forgot, R.id.code_submit);
		waitForToast("Verification code sent");
		String code = code("5550000401");

		// Each row gets exactly one field wrong: an empty phone, an empty code, then a
		// three-letter password. The empty code shows the name message.
		String[][] steps = { // phone, code, new password, then the message the reset shows
				{ "", code, "newpass", "There seems to be a problem with the phone number" },
				{ "5550000401", "", "newpass", "There seems to be a problem with the name" },
				{ "5550000401", code, "new", "There seems to be a problem with your password" } };
		for (String[] step : steps) {
			type(forgot, R.id.phone_number2, step[0]);
			type(forgot, R.id.verify_code, step[1]);
			type(forgot, R.id.pass, step[2]);
			click(forgot, R.id.reset_pass_submit);
			assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(step[3]));
		}
		// phone_number2 still holds 5550000401 from the last row, so the code is the only thing
		// wrong here.
		type(forgot, R.id.verify_code, "1"); // a wrong code
		type(forgot, R.id.pass, "newpass");
		click(forgot, R.id.reset_pass_submit);
		waitForToast("Your password could not be reset");
		type(forgot, R.id.verify_code, code);
		click(forgot, R.id.reset_pass_submit);
		waitForToast("Your password was successfully reset");

		// A new login screen, because the session was cleared: the old password has to fail now,
		// and the new one opens the game list.
		login = loginScreen();
		type(login, R.id.phone_field, "5550000401");
		type(login, R.id.pass_field, "oldpass");
		click(login, R.id.login_button);
		waitForToast("Login failed");
		assertNull(prefs().getString("token", null));
		type(login, R.id.pass_field, "newpass");
		click(login, R.id.login_button);
		next(login, GameListActivity.class);
		assertNotNull(prefs().getString("token", null));
	}

	@Test
	public void logOutClearsTheSessionAndOpensLogin() {
		// Hal signs up first and stays unverified; Gus signs up last and is verified, so the
		// settings screen acts for Gus.
		StandIn.signUpAndLogIn("5550000502", "Hal", "halpass");
		StandIn.signUpAndLogIn("5550000501", "Gus", "guspass");
		assertTrue(UserHandler.doVerify(code("5550000501"), StandIn.context()));

		PrefsActivity settings = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		ListView list = settings.getListView();
		ListAdapter rows = list.getAdapter();
		int row = 0;
		// Searches for the logout row by comparing each adapter item to the Preference object,
		// since the row's position depends on the rest of the list.
		while (rows.getItem(row) != settings.findPreference("logoutpref")) {
			row++;
		}
		// Clicking the row runs the preference's click handling, just as a tap would.
		list.performItemClick(null, row, row);
		Intent intent = next(settings, LoginActivity.class);
		// CLEAR_TOP makes the login screen take the place of the activities above it instead of
		// stacking on top of settings.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(settings.isFinishing());
		assertNull(prefs().getString("token", null));
		assertNull(prefs().getString("user_json", null));
		// The token and the cached user json are both gone, and verification now reads as false.
		assertFalse(UserHandler.isUserVerified(StandIn.context()));

		// the login screen that opens takes the next user, who is not verified, to verification
		LoginActivity login = open(LoginActivity.class, intent);
		type(login, R.id.phone_field, "5550000502");
		type(login, R.id.pass_field, "halpass");
		click(login, R.id.login_button);
		next(login, VerifyActivity.class);
	}
}
