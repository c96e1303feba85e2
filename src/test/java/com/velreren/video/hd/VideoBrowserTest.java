/*
 * Robolectric tests for the home screen and the navigation around it: the route from the welcome
 * screen, the focus gallery, the expandable prefecture list, the footer, the long-press menu, the
 * tab bar and the options menu. The home() helper marks the disclaimer as seen, lets
 * WelcomeActivity start the home screen, and then declines the shortcut prompt, so each test
 * begins on a settled home screen. The album sections come from the service stub's catalogue and
 * from the map that VideoInfoPicker.getPrefectures returns. Tests that change either of them put
 * it back in a finally block.
 */
package com.velreren.video.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velreren.video.hd.channel.ChannelListActivity;
import com.velreren.video.hd.channel.ChannelTypeActivity;
import com.velreren.video.hd.data.VideoInfoPicker;
import com.velreren.video.hd.detail.VideoDetailActivity;
import com.velreren.video.hd.meta.Album;
import com.velreren.video.hd.meta.User;
import com.velreren.video.hd.more.AboutActivity;
import com.velreren.video.hd.more.FeedBackActivity;
import com.velreren.video.hd.more.HelpActivity;
import com.velreren.video.hd.more.MoreMainActivity;
import com.velreren.video.hd.more.SettingActivity;
import com.velreren.video.hd.myqiyi.AccountActivity;
import com.velreren.video.hd.myqiyi.LoginActivity;
import com.velreren.video.hd.myqiyi.MyQIYIActivity;
import com.velreren.video.hd.search.SearchMainActivity;
import com.velreren.video.hd.utils.QYFunctionUtils;
import com.velreren.video.hd.utils.QYUIController;
import com.velreren.video.hd.utils.QYUtils;

import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.service.Catalogue;

/** Jobs 3 to 5: the home screen reached from the splash, the tab bar and the options menu. */
public class VideoBrowserTest extends AppTestBase {

	/** Starts the app as a returning user and goes on to the home screen, its shortcut prompt answered. */
	private VideoBrowser home() {
		// commit() writes at once, so WelcomeActivity reads the flag that was just set and skips
		// the disclaimer.
		app().getSharedPreferences("qy_settings", Context.MODE_PRIVATE).edit()
				.putBoolean("first_disclaimer", false).commit();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Intent intent = nextStarted(welcome);
		VideoBrowser home = Robolectric.buildActivity(VideoBrowser.class, intent).setup().get();
		AlertDialog prompt = (AlertDialog) latestDialog("the shortcut prompt");
		// The first home screen asks about a shortcut. Declining it leaves no dialog open.
		assertEquals(home.getString(R.string.create_shortcut_tip), shadowOf(prompt).getMessage().toString());
		click(prompt, DialogInterface.BUTTON_NEGATIVE);
		return home;
	}

	private static String started(Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		// Null when the screen started nothing, so a missing start fails the equality check
		// instead of throwing.
		return next == null ? null : next.getComponent().getClassName();
	}

	/** The colour a tab shows behind its label (0: none). */
	private static int colour(Activity screen, int tab) {
		Drawable background = screen.findViewById(tab).getBackground();
		// getCurrent() picks the state that is shown now when the background is a state-list
		// drawable.
		return background != null && background.getCurrent() instanceof ColorDrawable
				? ((ColorDrawable) background.getCurrent()).getColor() : 0;
	}

	/** The first album row of the first prefecture group, its group opened by a tap. */
	private static View firstRow(VideoBrowser home) {
		ExpandableListView list = (ExpandableListView) home.findViewById(R.id.commlist);
		// Finds the flat position of group 0's header, so it can be tapped open.
		int group = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(0));
		list.performItemClick(list.getChildAt(group - list.getFirstVisiblePosition()), group, 0);
		// Gives the expansion time to take effect before the children are looked up.
		settle(50);
		int row = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
		list.setSelection(row);
		// A manual layout creates child views at the selected row, so getChildAt can return it.
		list.layout(0, 0, 480, 800);
		// Child indexes count from the first visible row, not from the top of the list.
		return list.getChildAt(row - list.getFirstVisiblePosition());
	}

	@Test
	public void homeShowsTheFocusGalleryAndThePrefectureRowsThatOpenDetail() {
		VideoBrowser home = home();
		VideoInfoPicker picker = new VideoInfoPicker();
		List<Album> focus = picker.getFocusAlbums();
		assertEquals(focus.get(0).getFocusTitle(), ((TextView) home.findViewById(R.id.image_focus_info)).getText().toString());
		// One switcher button for each focus album.
		assertEquals(focus.size(), ((LinearLayout) home.findViewById(R.id.switcherbtn_container)).getChildCount());
		Album first = picker.getPrefectures().values().iterator().next().get(0);
		View row = firstRow(home);
		// Row titles pass through QYUtils.replaceChar, so the expected value goes through it too.
		assertEquals(QYUtils.replaceChar(first.getTitle()), ((TextView) row.findViewById(R.id.video_title)).getText().toString());
		ExpandableListView list = (ExpandableListView) home.findViewById(R.id.commlist);
		list.performItemClick(row, list.getPositionForView(row), 0);
		Intent detail = nextStarted(home);
		assertEquals(VideoDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The detail intent carries the album id as "qy_videoid".
		assertEquals(first.getId(), detail.getStringExtra("qy_videoid"));
	}

	@Test
	public void aLaterStartWithMoreSectionsShowsThemAll() {
		// Runs one start first, so the next start is the "later" one.
		home();
		Catalogue.Prefecture added = new Catalogue.Prefecture();
		added.name = "Late night";
		added.category = "";
		added.sort = "5";
		added.size = 2;
		service.catalogue().prefectures.add(added);
		try {
			// A second start must reload the catalogue, including the newly added section.
			Intent intent = nextStarted(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
			VideoBrowser home = Robolectric.buildActivity(VideoBrowser.class, intent).setup().get();
			ExpandableListView list = (ExpandableListView) home.findViewById(R.id.commlist);
			list.layout(0, 0, 480, 800);
			int count = list.getExpandableListAdapter().getGroupCount();
			assertEquals(service.catalogue().prefectures.size(), count);
			// Builds the last group's view directly, since the list may not lay it out.
			View last = list.getExpandableListAdapter().getGroupView(count - 1, false, null, list);
			assertEquals("Late night", ((TextView) last.findViewById(R.id.content_001)).getText().toString());
		} finally {
			// Removes the section from the catalogue and from the picker's map, which keeps
			// sections between starts.
			service.catalogue().prefectures.remove(added);
			new VideoInfoPicker().getPrefectures().remove(added.name);
		}
	}

	@Test
	public void leavingDuringASlowLoadDoesNotWaitForIt() throws Exception {
		// The home screen opens before its sections are loaded, and loads them itself.
		Map<String, List<Album>> sections = new VideoInfoPicker().getPrefectures();
		// Copies the loaded sections, so they can be restored after clearing.
		Map<String, List<Album>> loaded = new LinkedHashMap<String, List<Album>>(sections);
		// With no sections, the home screen has to fetch them itself.
		sections.clear();
		String port = System.getProperty("http.proxyPort");
		// Port 0 gets a free port, and the socket acts as a proxy that holds the request.
		try (ServerSocket slow = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(slow.getLocalPort()));
			ActivityController<VideoBrowser> home = Robolectric.buildActivity(VideoBrowser.class).setup();
			holdRequest(slow);
			long at = System.nanoTime();
			// Leaving must not block until the held request ends.
			home.pause().stop();
			assertTrue("left at once", System.nanoTime() - at < 1000000000L);
		} finally {
			System.setProperty("http.proxyPort", port);
			sections.putAll(loaded);
		}
	}

	@Test
	public void theFooterOpensTheListOfAllChannels() {
		VideoBrowser home = home();
		ExpandableListView list = (ExpandableListView) home.findViewById(R.id.commlist);
		list.setSelection(list.getCount() - 1);
		list.layout(0, 0, 480, 800);
		// The footer is the last child once the list is scrolled to its end.
		list.getChildAt(list.getChildCount() - 1).performClick();
		Intent next = nextStarted(home);
		assertEquals(ChannelListActivity.class.getName(), next.getComponent().getClassName());
		// The footer opens the channel list with categoryId -2.
		assertEquals(-2, next.getIntExtra("categoryId", 0));
	}

	@Test
	public void aLongPressMenuCollectsAndUncollectsTheAlbum() {
		VideoBrowser home = home();
		Album first = new VideoInfoPicker().getPrefectures().values().iterator().next().get(0);
		// The first pass chooses "collect" and the second "uncollect". Each checks the stored
		// state afterwards.
		for (boolean collected : new boolean[] { true, false }) {
			// firstRow taps the group header, so the group is collapsed at the end of each pass to
			// let the next tap open it again.
			firstRow(home).performLongClick();
			AlertDialog menu = (AlertDialog) latestDialog("the context menu");
			String label = home.getString(collected ? R.string.context_menu_collection : R.string.context_menu_uncollection);
			int index = -1;
			// The menu item is found by its label. Its position depends on which items the menu
			// holds.
			for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
				if (label.equals(menu.getListView().getAdapter().getItem(i).toString())) {
					index = i;
				}
			}
			shadowOf(menu).clickOnItem(index);
			settle(50);
			assertEquals(collected, QYFunctionUtils.hasCollection(home, first.getId()));
			((ExpandableListView) home.findViewById(R.id.commlist)).collapseGroup(0);
		}
	}

	@Test
	public void theShortcutPromptComesOnceAndBackAsksToExit() {
		VideoBrowser home = home();
		Dialog prompt = ShadowDialog.getLatestDialog();
		VideoBrowser again = Robolectric.buildActivity(VideoBrowser.class).setup().get();
		// A second start must not show the prompt again. The latest dialog is either still the
		// first one or not showing.
		assertTrue("no second prompt", ShadowDialog.getLatestDialog() == prompt || !ShadowDialog.getLatestDialog().isShowing());
		again.finish();
		// Back on the home screen asks before exiting, with a new dialog.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = (AlertDialog) latestDialog("the exit dialog");
		assertNotSame(prompt, exit);
		click(exit, DialogInterface.BUTTON_POSITIVE);
		assertTrue(home.isFinishing());
	}

	@Test
	public void eachTabScreenOpensTheOtherFour() {
		// Each entry pairs a tab's view id with the screen that tab opens.
		Object[][] tabs = { { R.id.recommtab, VideoBrowser.class }, { R.id.channeltab, ChannelTypeActivity.class },
				{ R.id.searchtab, SearchMainActivity.class }, { R.id.myqiyitab, MyQIYIActivity.class },
				{ R.id.moretab, MoreMainActivity.class } };
		home();
		for (Object[] from : tabs) {
			for (Object[] to : tabs) {
				// Every ordered pair of different tabs, 20 in total.
				if (from != to) {
					Activity screen = Robolectric.buildActivity((Class<? extends Activity>) from[1]).setup().get();
					settle(20);
					// The current tab's highlight differs from the one it links to.
					assertNotEquals(colour(screen, (Integer) to[0]), colour(screen, (Integer) from[0]));
					screen.findViewById((Integer) to[0]).performClick();
					assertEquals(((Class<?>) to[1]).getName(), started(screen));
					// Switching tabs finishes the old screen and starts the new one.
					assertTrue(screen.isFinishing());
				}
			}
		}
	}

	@Test
	public void theOptionsMenuLeadsToAccountSettingsFeedbackHelpAboutAndExit() {
		VideoBrowser home = home();
		// Menu ids 1 to 5 and the screen each opens. Item 1 depends on who is signed in.
		Object[][] items = { { 1, LoginActivity.class }, { 2, SettingActivity.class }, { 3, FeedBackActivity.class },
				{ 4, HelpActivity.class }, { 5, AboutActivity.class } };
		QYUIController.user = null;
		for (Object[] item : items) {
			shadowOf(home).clickMenuItem((Integer) item[0]);
			assertEquals(((Class<?>) item[1]).getName(), started(home));
		}
		// Once signed in, item 1 opens the account screen instead of the login screen.
		QYUIController.user = new User();
		try {
			shadowOf(home).clickMenuItem(1);
			assertEquals(AccountActivity.class.getName(), started(home));
		} finally {
			// Restores the signed-out state even if the check fails.
			QYUIController.user = null;
		}
		// Item 6 asks before exiting. Confirming finishes the home screen.
		shadowOf(home).clickMenuItem(6);
		click((AlertDialog) latestDialog("the exit dialog"), DialogInterface.BUTTON_POSITIVE);
		assertTrue(home.isFinishing());
	}
}
