/*
 * Walks the my tab's account flows against the test service: registering, signing in, the account
 * screen and logging out. Each test starts signed out by clearing QYUIController.user, the static
 * the tests read as the current user. open follows the screen an activity started, hint reads
 * validation messages from the latest popup, and answer reads the service's reply once loading
 * ends. The tests check the field messages in their order, and they check what is stored locally
 * after a successful sign-in.
 */
package com.velreren.video.hd.myqiyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.velreren.video.hd.AppTestBase;
import com.velreren.video.hd.R;
import com.velreren.video.hd.data.SharedPreferencesService;
import com.velreren.video.hd.data.VideoInfoPicker;
import com.velreren.video.hd.meta.User;
import com.velreren.video.hd.utils.QYUIController;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Jobs 17 to 19: the my tab, register and sign in, the account screen and logout. */
public class AccountTest extends AppTestBase {

	@Before
	public void signedOut() {
		QYUIController.user = null;
	}

	static String newEmail() {
		// The nanoTime part makes each call's address different from earlier ones, so a
		// registration meets a taken address only where a test makes it so.
		return "u" + System.nanoTime() + "@mail.example";
	}

	/** Opens the screen that the activity starts next. */
	static <T extends Activity> T open(Activity from, Class<T> cls) {
		Intent next = nextStarted(from);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String row(Activity account, int i) {
		// Reads the adapter's item rather than a row view, so the value is the whole
		// label-plus-value string.
		return (String) ((ListView) account.findViewById(R.id.myqiyi_account_list)).getAdapter().getItem(i);
	}

	private static String hint() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Gives null when there is no popup or the latest one is hidden, so a popup from an
		// earlier check cannot satisfy a later assert.
		return popup != null && popup.isShowing() ? ((TextView) popup.getContentView()).getText().toString() : null;
	}

	private static String answer(Activity login, int id) {
		// The loading view to watch is chosen from the response id: enter_loading for
		// enter_response_error and register_loading for any other id. The text is read only once
		// that view is GONE.
		waitFor("the answer", () -> login.findViewById(id == R.id.enter_response_error ? R.id.enter_loading
				: R.id.register_loading).getVisibility() == View.GONE);
		return ((TextView) login.findViewById(id)).getText().toString();
	}

	@Test
	public void registerThenSignInShowsTheAccountAndLogsOut() {
		String email = newEmail();
		MyQIYIActivity hub = Robolectric.buildActivity(MyQIYIActivity.class).setup().get();
		// Row 3 is the hub's account row, which starts the sign-in screen while nobody is signed
		// in.
		shadowOf((ListView) hub.findViewById(R.id.more_main_list)).performItemClick(3);
		LoginActivity login = open(hub, LoginActivity.class);
		login.findViewById(R.id.register).performClick();
		// The register link flips the view flipper to its child at index 1, the register form.
		assertEquals(1, ((ViewFlipper) login.findViewById(R.id.login_viewFlipper)).getDisplayedChild());
		type(login, R.id.register_account, email);
		type(login, R.id.register_password, "secret1");
		login.findViewById(R.id.button_register).performClick();
		AccountActivity account = open(login, AccountActivity.class);
		// A successful registration starts the account screen and also finishes the sign-in
		// screen.
		assertTrue(login.isFinishing());
		assertEquals(login.getString(R.string.myqiyi_account_name) + email, row(account, 0));
		assertEquals(login.getString(R.string.myqiyi_account_deadline) + login.getString(R.string.myqiyi_account_not_vip),
				row(account, 1));
		// A freshly registered user is not yet activated.
		assertFalse(QYUIController.user.isActivation());

		// On the account screen, Menu.FIRST logs out: both the static user and the stored user are
		// cleared, and the screen finishes.
		shadowOf(account).clickMenuItem(Menu.FIRST);
		assertNull(QYUIController.user);
		assertNull(new SharedPreferencesService(app()).getUser());
		assertTrue(account.isFinishing());

		// the options menu's account item leads to the sign-in screen while nobody is signed in
		shadowOf(hub).clickMenuItem(Menu.FIRST);
		login = open(hub, LoginActivity.class);
		type(login, R.id.enter_account, email);
		type(login, R.id.enter_password, "secret2");
		login.findViewById(R.id.button_enter).performClick();
		// A wrong password shows the account error once loading ends. The right password then
		// signs in.
		assertEquals(login.getString(R.string.myqiyi_login_enter_account_error), answer(login, R.id.enter_response_error));
		type(login, R.id.enter_password, "secret1");
		login.findViewById(R.id.button_enter).performClick();
		account = open(login, AccountActivity.class);
		// After sign-in, the stored user is activated, has an auth value and is not VIP, and the
		// static user carries the same auth.
		User user = new SharedPreferencesService(app()).getUser();
		assertEquals(email, user.getAcount());
		assertTrue(user.isActivation());
		assertNotNull(user.getAuth());
		assertFalse("VIP is unpaid", user.isVip());
		assertEquals(user.getAuth(), QYUIController.user.getAuth());
		assertEquals(login.getString(R.string.myqiyi_account_name) + email, row(account, 0));

		// signed in, the hub's account row opens the account screen
		shadowOf((ListView) hub.findViewById(R.id.more_main_list)).performItemClick(3);
		open(hub, AccountActivity.class);
		// Logging out again clears the static user a second time.
		shadowOf(account).clickMenuItem(Menu.FIRST);
		assertNull(QYUIController.user);
	}

	@Test
	public void theHubLeadsToHistoryCollectionsAndDownloads() {
		MyQIYIActivity hub = Robolectric.buildActivity(MyQIYIActivity.class).setup().get();
		// Hub rows 0, 1 and 2 start history, collections and downloads, in that order.
		Class<?>[] screens = { HistoryActivity.class, CollectionActivity.class, DownLoadActivity.class };
		for (int i = 0; i < screens.length; i++) {
			shadowOf((ListView) hub.findViewById(R.id.more_main_list)).performItemClick(i);
			assertEquals(screens[i].getName(), nextStarted(hub).getComponent().getClassName());
		}
	}

	@Test
	public void registerChecksItsFieldsInOrderAndShowsTheServiceAnswers() {
		String taken = newEmail();
		// The address is registered directly first, so the form's submit below meets an address
		// that is already taken. The code assert makes sure that this first registration went
		// through.
		assertEquals("A00000", new VideoInfoPicker().registerAccount(app(), taken, "secret1").code);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.register).performClick();
		// Each case gives an email, a password and the resource name of the expected hint. Their
		// order shows the checks run in this sequence: empty email, email format, empty password,
		// then password format, where both abc12 and abc_123 are refused.
		String[][] cases = { { "", "", "myqiyi_login_register_email_empty" },
				{ "no-at-sign", "secret1", "myqiyi_login_register_email_format" },
				{ taken, "", "myqiyi_login_register_password_empty" },
				{ taken, "abc12", "myqiyi_login_register_password_format" },
				{ taken, "abc_123", "myqiyi_login_register_password_format" } };
		for (String[] c : cases) {
			type(login, R.id.register_account, c[0]);
			type(login, R.id.register_password, c[1]);
			login.findViewById(R.id.button_register).performClick();
			// The expected message is looked up by resource name at run time, so the table can
			// hold names instead of ids.
			int res = login.getResources().getIdentifier(c[2], "string", login.getPackageName());
			assertEquals(c[0] + "/" + c[1], login.getString(res), hint());
		}
		// After the refused cases, the password clear button is still shown and the loading view
		// is still gone.
		assertEquals(View.VISIBLE, login.findViewById(R.id.register_password_clear).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.register_loading).getVisibility());

		// With a valid password, the taken address reaches the service. Its duplicate answer is
		// shown, and nobody is signed in.
		type(login, R.id.register_password, "secret1");
		login.findViewById(R.id.button_register).performClick();
		assertEquals(login.getString(R.string.myqiyi_login_response_email_double), answer(login, R.id.register_response_error));
		assertNull(QYUIController.user);

		// Without a network, a fresh address gets the no-network answer in the same response view.
		setNetwork(-1);
		type(login, R.id.register_account, newEmail());
		login.findViewById(R.id.button_register).performClick();
		assertEquals(login.getString(R.string.myqiyi_login_no_net), answer(login, R.id.register_response_error));
	}

	@Test
	public void signInNeedsBothFields() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Sign-in checks the email before the password. With either one missing, loading stays
		// hidden and no screen is started.
		login.findViewById(R.id.button_enter).performClick();
		assertEquals(login.getString(R.string.myqiyi_login_enter_email_empty), hint());
		type(login, R.id.enter_account, "someone@mail.example");
		login.findViewById(R.id.button_enter).performClick();
		assertEquals(login.getString(R.string.myqiyi_login_enter_password_empty), hint());
		assertEquals(View.GONE, login.findViewById(R.id.enter_loading).getVisibility());
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
