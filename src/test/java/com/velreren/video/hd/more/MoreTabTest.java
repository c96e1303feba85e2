/*
 * Drives the more tab's screens in Robolectric and checks them against the base class's test
 * service. openRow builds the tab, clicks one list row, asserts which activity the click started
 * and builds that activity from the same intent, so each test reaches settings, feedback, help or
 * about the way a user would. The settings test reads its choices back through the classes the
 * player and downloads use. The feedback tests compare the service's recorded feedbacks before and
 * after a submit, and the help and about tests compare the shown texts with the service's
 * catalogue.
 */
package com.velreren.video.hd.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velreren.video.hd.AppTestBase;
import com.velreren.video.hd.R;
import com.velreren.video.hd.data.SharedPreferencesService;
import com.velreren.video.hd.data.VideoInfoPicker;
import com.velreren.video.hd.utils.QYUIController;
import com.velreren.video.hd.utils.QYUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 22 to 25: the more tab's rows, settings, feedback, help and about against the service. */
public class MoreTabTest extends AppTestBase {

	@Before
	public void forgetHelpAndAbout() {
		// The texts fetched are kept in the app's statics for the app's life.
		new VideoInfoPicker().getAboutInformation().clear();
		new VideoInfoPicker().getHelpInformation().clear();
	}

	/** Opens the more tab and taps its row; gives the screen the row opened. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T openRow(int position, Class<? extends T> screen) {
		MoreMainActivity more = Robolectric.buildActivity(MoreMainActivity.class).setup().get();
		ListView list = (ListView) more.findViewById(R.id.more_main_list);
		shadowOf(list).performItemClick(position);
		Intent next = nextStarted(more);
		// A row that starts any other screen fails here, before that screen is built.
		assertEquals(screen.getName(), next.getComponent().getClassName());
		// The screen is built from the very intent the row sent, so any extras it carries reach
		// the new activity.
		return (T) Robolectric.buildActivity(screen, next).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Pairs the first and second TextView of each nested LinearLayout as "question|answer".
	 * Children that are not LinearLayouts are skipped, and an empty layout gives an empty list.
	 */
	private static List<String> texts(LinearLayout layout) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof LinearLayout) {
				LinearLayout group = (LinearLayout) layout.getChildAt(i);
				list.add(((TextView) group.getChildAt(0)).getText() + "|" + ((TextView) group.getChildAt(1)).getText());
			}
		}
		return list;
	}

	@Test
	public void theRowsOpenSettingsFeedbackHelpAndAboutAndTheUpdateRowItsDialog() {
		// Rows 0 to 3 open these four screens in this order. Row 4, the update row, opens a dialog
		// instead of a screen.
		List<Class<? extends Activity>> screens = java.util.Arrays.asList( SettingActivity.class, FeedBackActivity.class, HelpActivity.class, AboutActivity.class);
		// The update type is set before the tab is built, and the version dialog asserted below
		// depends on it.
		QYUtils.mUpdateType = "0";
		MoreMainActivity more = Robolectric.buildActivity(MoreMainActivity.class).setup().get();
		for (int i = 0; i < screens.size(); i++) {
			// openRow builds its own more tab on each call, so the tab built above is left alone
			// until its fifth row is clicked.
			openRow(i, screens.get(i));
		}
		shadowOf((ListView) more.findViewById(R.id.more_main_list)).performItemClick(4);
		String message = shadowOf((AlertDialog) latestDialog("the version dialog")).getMessage().toString();
		// Only the end of the message is compared with the client's version name, so its lead-in
		// wording can change without failing the test.
		assertTrue(message, message.endsWith(QYUtils.getClientVersionName(more)));
	}

	@Test
	public void settingsAreStoredWhereThePlayerAndTheDownloadsReadThem() {
		SettingActivity settings = openRow(0, SettingActivity.class);
		Context app = app();
		// After the only-once choice, the first call to showNetWorkPlayTipFlag answers true and
		// the next answers false, so the call itself records that the warning was shown.
		settings.findViewById(R.id.onlyonce_button).performClick();
		assertFalse(((CompoundButton) settings.findViewById(R.id.everytime_button)).isChecked());
		assertTrue("warned the first time", QYUIController.showNetWorkPlayTipFlag(app));
		assertFalse("not again", QYUIController.showNetWorkPlayTipFlag(app));
		// With the never choice, the flag is false from the first call on.
		settings.findViewById(R.id.notforever_button).performClick();
		assertFalse(QYUIController.showNetWorkPlayTipFlag(app));
		settings.findViewById(R.id.everytime_button).performClick();
		// With every time, repeated calls keep answering true, and the choice is stored as 1 under
		// net_play_tip in the qy_settings preferences.
		assertTrue(QYUIController.showNetWorkPlayTipFlag(app) && QYUIController.showNetWorkPlayTipFlag(app));
		assertEquals(1, app.getSharedPreferences("qy_settings", 0).getInt("net_play_tip", 0));

		// Each click on a toggle flips the value read through SharedPreferencesService, so two
		// clicks on download_permit bring it back to false.
		settings.findViewById(R.id.play_skip).performClick();
		assertTrue(new SharedPreferencesService(app).isPlaySkip());
		settings.findViewById(R.id.download_permit).performClick();
		assertTrue(new SharedPreferencesService(app).isDownloadPermitTip());
		settings.findViewById(R.id.download_permit).performClick();
		// After the two clicks, the last two broadcasts must be the continue action followed by
		// the cancel action, in that order.
		List<Intent> sent = shadowOf(settings.getApplication()).getBroadcastIntents();
		assertEquals("com.velreren.video.action.continue.3g.DOWNLAOD", sent.get(sent.size() - 2).getAction());
		assertEquals("com.velreren.video.action.cancle.3g.DOWNLAOD", sent.get(sent.size() - 1).getAction());
		assertFalse(new SharedPreferencesService(app).isDownloadPermitTip());
	}

	@Test
	public void feedbackIsSentToTheServiceWithItsType() {
		FeedBackActivity feedback = openRow(1, FeedBackActivity.class);
		// Counts the feedbacks already on the service, so the one this test sends is the entry at
		// that index.
		int before = service.feedbacks().size();
		((EditText) feedback.findViewById(R.id.content_advise)).setText("Sound & picture drift");
		((EditText) feedback.findViewById(R.id.mobile_number)).setText("+1 5550100");
		((EditText) feedback.findViewById(R.id.email_address)).setText("wei.ran+video@mail.example.com");
		// Chooses the requirement type, which the service must record as feedback_type 3.
		feedback.findViewById(R.id.type_content_requirement).performClick();
		feedback.findViewById(R.id.submitButton).performClick();
		// The message box is emptied on submit, before the success toast appears.
		assertEquals("", text(feedback, R.id.content_advise));
		// The toast is awaited rather than read at once, because the send completes after the
		// click returns.
		waitFor("the success toast", () -> feedback.getString(R.string.more_feedbackinformation_msg_success)
				.equals(ShadowToast.getTextOfLatestToast()));
		Map<String, String> sent = service.feedbacks().get(before);
		assertEquals("Sound & picture drift", sent.get("msg"));
		assertEquals("+1 5550100", sent.get("phone"));
		assertEquals("wei.ran+video@mail.example.com", sent.get("email"));
		assertEquals("3", sent.get("feedback_type"));
	}

	@Test
	public void feedbackNeedsAMessageAValidEmailWhenGivenAndANetwork() {
		FeedBackActivity feedback = openRow(1, FeedBackActivity.class);
		int before = service.feedbacks().size();
		feedback.findViewById(R.id.submitButton).performClick();
		// An empty message is refused before anything else is checked.
		assertEquals(feedback.getString(R.string.more_feedbackinformation_msg_null), ShadowToast.getTextOfLatestToast());
		((EditText) feedback.findViewById(R.id.content_advise)).setText("Hello");
		((EditText) feedback.findViewById(R.id.email_address)).setText("not-an-address");
		feedback.findViewById(R.id.submitButton).performClick();
		// An email that is given must be valid. Clearing it below lets this check pass.
		assertEquals(feedback.getString(R.string.more_feedbackinformation_email_error), ShadowToast.getTextOfLatestToast());
		((EditText) feedback.findViewById(R.id.email_address)).setText("");
		// With the network taken away, the third submit stops at the no-network dialog and keeps
		// the message text.
		setNetwork(-1);
		feedback.findViewById(R.id.submitButton).performClick();
		assertEquals(feedback.getString(R.string.msg_neterror),
				shadowOf((AlertDialog) latestDialog("the no network dialog")).getMessage().toString());
		assertEquals("Hello", text(feedback, R.id.content_advise));
		settle(300);
		// After the settle, the service's count is unchanged, so no feedback went out without a
		// network.
		assertEquals(before, service.feedbacks().size());
	}

	@Test
	public void helpAndAboutShowTheServiceTexts() {
		HelpActivity help = openRow(2, HelpActivity.class);
		LinearLayout faq = (LinearLayout) help.findViewById(R.id.help_LinearLayout);
		// The FAQ rows are added only once the help texts arrive, so the test waits for the first
		// child.
		waitFor("the questions", () -> faq.getChildCount() > 0);
		List<String> expected = new ArrayList<String>();
		// Each catalogue entry is a question and answer pair, expected in the same order as the
		// screen's rows.
		for (String[] qa : service.catalogue().faq) {
			expected.add(qa[0] + "|" + qa[1]);
		}
		assertEquals(expected, texts(faq));

		AboutActivity about = openRow(3, AboutActivity.class);
		waitFor("the about texts", () -> text(about, R.id.about_content).length() > 0);
		assertEquals(service.catalogue().info.get("about"), text(about, R.id.about_content));
		assertEquals(service.catalogue().info.get("contact_me"), text(about, R.id.about_contact));
		// The service sends no features text: the screen names the version instead.
		assertTrue(text(about, R.id.about_version).startsWith(about.getString(R.string.more_about_version_content)
				+ "\nV" + QYUtils.getClientVersionName(about)));
	}

	@Test
	public void offlineHelpAndAboutAreReadFromTheSavedCopy() {
		// Opening about while online lets the app keep a saved copy of its texts. The settle gives
		// that copy time to be written before the statics are emptied.
		AboutActivity online = openRow(3, AboutActivity.class);
		waitFor("the about texts", () -> text(online, R.id.about_content).length() > 0);
		settle(100);
		// Emptying the statics and dropping the network leaves the saved copy as the only source
		// for both screens.
		forgetHelpAndAbout();
		setNetwork(-1);
		AboutActivity about = openRow(3, AboutActivity.class);
		// Offline, the about text and the number of FAQ rows must match the catalogue at once,
		// without any wait.
		assertEquals(service.catalogue().info.get("about"), text(about, R.id.about_content));
		HelpActivity help = openRow(2, HelpActivity.class);
		assertEquals(service.catalogue().faq.size(), texts((LinearLayout) help.findViewById(R.id.help_LinearLayout)).size());
	}
}
