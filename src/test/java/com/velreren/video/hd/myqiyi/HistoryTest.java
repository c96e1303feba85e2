/*
 * Checks the play history screen when signed out and when signed in, and how rows belong to a
 * user. play writes the record the player saves for one episode at a given time and position.
 * signIn registers and signs in through VideoInfoPicker and sets the static user. serverTvIds and
 * rows read back what the service and the local provider hold. MenuItemAt lets a test call
 * onContextItemSelected directly for a list position. Each test starts signed out with the history
 * tip marked as seen, so the tip dialog shows only where a test turns it on.
 */
package com.velreren.video.hd.myqiyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.velreren.video.hd.AppTestBase;
import com.velreren.video.hd.R;
import com.velreren.video.hd.data.QYVideoDataProvider;
import com.velreren.video.hd.data.SharedPreferencesService;
import com.velreren.video.hd.data.VideoInfoPicker;
import com.velreren.video.hd.detail.VideoDetailActivity;
import com.velreren.video.hd.meta.Album;
import com.velreren.video.hd.meta.Episode;
import com.velreren.video.hd.meta.User;
import com.velreren.video.hd.play.PlayHandle;
import com.velreren.video.hd.utils.QYUIController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.cyvavan.vplayer.QYTSPlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** The play history of the signed-out device and of a signed-in user, and its rules. */
public class HistoryTest extends AppTestBase {

	@Before
	public void signedOutTipSeen() {
		QYUIController.user = null;
		new SharedPreferencesService(app()).setHistoryRecordTip(false);
	}

	/** The record the player writes when it closes (PlayHandle.savePlayTrace); returns the tv id. */
	static String play(String albumId, int episode, long when, long position) {
		Album album = (Album) new VideoInfoPicker().parseAlbumInfo(app(), albumId).content;
		Episode ep = album.getEpisodes().get(episode);
		new PlayHandle(app(), album, ep, QYUIController.getPlayInfoFromAlbum(album, ep)).savePlayTrace(when, position);
		return ep.getTVId();
	}

	/** A new account on the service, signed in through the app's requests. */
	static User signIn() {
		String email = AccountTest.newEmail();
		VideoInfoPicker picker = new VideoInfoPicker();
		picker.registerAccount(app(), email, "secret1");
		@SuppressWarnings("unchecked")
		String auth = ((Map<String, String>) picker.enterAccount(app(), email, "secret1").content).get("cookie");
		// The cookie from enterAccount becomes the user's auth. Assigning and returning in one
		// expression makes the returned user and the static user the same object.
		return QYUIController.user = new User(email, true, auth, false, null);
	}

	static List<String> serverTvIds(User user) {
		List<String> ids = new ArrayList<String>();
		for (Map<String, String> r : service.history(user.getAcount())) {
			ids.add(r.get("tvId"));
		}
		return ids;
	}

	static int rows(String where) {
		// Counts the provider rows on ALBUM_URI that match the where clause, closing the cursor
		// before returning.
		Cursor c = app().getContentResolver().query(QYVideoDataProvider.ALBUM_URI, null, where, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	static MenuItemAt contextItem(int id, int position) {
		return new MenuItemAt(id, position);
	}

	/**
	 * Supplies the menu info a context action reads: an AdapterContextMenuInfo whose position and
	 * id are both the row, with a null target view. This aims an action at a row without a long
	 * press.
	 */
	static class MenuItemAt extends RoboMenuItem {
		private final int position;

		MenuItemAt(int id, int position) {
			super(id);
			this.position = position;
		}

		@Override
		public ContextMenuInfo getMenuInfo() {
			return new AdapterContextMenuInfo(null, position, position);
		}
	}

	private static ListView list(HistoryActivity h) {
		return (ListView) h.findViewById(R.id.history_list);
	}

	private static View rowView(HistoryActivity h, int i) {
		return list(h).getAdapter().getView(i, null, list(h));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static HistoryActivity showing(HistoryActivity h, int count) {
		waitFor(count + " history rows", () -> list(h).getAdapter().getCount() == count);
		return h;
	}

	private static HistoryActivity fromHub() {
		MyQIYIActivity hub = Robolectric.buildActivity(MyQIYIActivity.class).setup().get();
		shadowOf((ListView) hub.findViewById(R.id.more_main_list)).performItemClick(0);
		return AccountTest.open(hub, HistoryActivity.class);
	}

	private static void confirm() {
		click((AlertDialog) latestDialog("the confirm dialog"), DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void signedOutHistoryListsPlaysFromThePositionAndDeletes() {
		long t = System.currentTimeMillis();
		// Three plays a second apart: 1002 watched to the end, 2001's third episode at 150000 ms,
		// and 1003 at 5400000 ms. The list shows 1003 first.
		play("1002", 0, t - 3000, HistoryActivity.VIDEO_HISTORY_FINISH);
		play("2001", 2, t - 2000, 150000);
		String tv1003 = play("1003", 0, t - 1000, 5400000);
		// The tip is turned on just before the screen opens, so its dialog shows. The positive
		// button turns it off in preferences.
		new SharedPreferencesService(app()).setHistoryRecordTip(true);
		HistoryActivity h = fromHub();
		AlertDialog tip = (AlertDialog) latestDialog("the history tip");
		assertEquals(h.getString(R.string.history_record_tip), shadowOf(tip).getMessage().toString());
		click(tip, DialogInterface.BUTTON_POSITIVE);
		assertFalse(new SharedPreferencesService(app()).isHistoryRecordTip());

		showing(h, 3);
		// 5400000 ms is 90 min, shown as 1 h 30 min. 150000 ms is 2.5 min, shown as 2 min. The
		// finish marker shows as watched to the end, and episode index 2 appears as Episode 3.
		String[][] expected = { { "Small Planets", "Watched to 1 h 30 min" },
				{ "River of Stars(Episode 3)", "Watched to 2 min" }, { "The Paper Kite", "Watched to the end" } };
		for (int i = 0; i < 3; i++) {
			View row = rowView(h, i);
			assertEquals(expected[i][0], text(row, R.id.video_history_title));
			assertEquals(expected[i][1], text(row, R.id.video_history_playPosition));
		}

		// The play button starts the player at the saved position, with isHistory set.
		rowView(h, 0).findViewById(R.id.video_history_play_button).performClick();
		Intent player = nextStarted(h);
		assertEquals(QYTSPlayer.class.getName(), player.getComponent().getClassName());
		assertEquals(5400000, player.getIntExtra("playedPosition", 0));
		assertTrue(player.getBooleanExtra("isHistory", false));

		// Tapping a row opens the detail page, here with qy_isneedconnect true.
		shadowOf(list(h)).performItemClick(1);
		Intent detail = nextStarted(h);
		assertEquals(VideoDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("2001", detail.getStringExtra("qy_videoid"));
		assertTrue(detail.getBooleanExtra("qy_isneedconnect", false));

		// Menu item 1 enters delete mode. Deleting row 0 removes 1003's record from the provider,
		// matched by tv id.
		shadowOf(h).clickMenuItem(1);
		((CheckBox) rowView(h, 0).findViewById(R.id.delete_checkbox)).setChecked(true);
		h.findViewById(R.id.button_delete).performClick();
		confirm();
		showing(h, 2);
		assertEquals(0, rows("tvid = '" + tv1003 + "'"));

		// Context item 6 on row 1 deletes the finished 1002 play, leaving the 2001 episode.
		h.onContextItemSelected(contextItem(6, 1));
		showing(h, 1);
		assertEquals("River of Stars(Episode 3)", text(rowView(h, 0), R.id.video_history_title));

		// Menu item 2 clears the whole history after confirmation.
		shadowOf(h).clickMenuItem(2);
		confirm();
		showing(h, 0);
	}

	@Test
	public void signedInHistoryDeletesAreSentToTheService() {
		User user = signIn();
		long t = System.currentTimeMillis();
		String tvA = play("1001", 0, t - 2000, 60000);
		play("2002", 1, t - 1000, 120000);
		// The signed-in plays are uploaded, so the test waits for both to reach the service before
		// opening the screen.
		waitFor("the uploads", () -> serverTvIds(user).size() == 2);
		HistoryActivity h = showing(fromHub(), 2);

		// Deleting row 0, the newer 2002 play, is sent to the service, leaving only tvA there.
		h.onContextItemSelected(contextItem(6, 0));
		showing(h, 1);
		waitFor("the delete on the service", () -> serverTvIds(user).equals(Arrays.asList(tvA)));

		shadowOf(h).clickMenuItem(2);
		confirm();
		showing(h, 0);
		waitFor("the clear on the service", () -> serverTvIds(user).isEmpty());
	}

	@Test
	public void rowsBelongToTheSignedInUserOrToNobody() {
		// Three plays under three users: a registered-only user with no auth, the signed-in user,
		// and nobody.
		QYUIController.user = new User(AccountTest.newEmail(), false, null, false, null);
		play("3001", 0, System.currentTimeMillis() - 3000, 60000);
		User user = signIn();
		play("1001", 0, System.currentTimeMillis() - 2000, 60000);
		QYUIController.user = null;
		play("1004", 0, System.currentTimeMillis() - 1000, 60000);

		ActivityController<HistoryActivity> c = Robolectric.buildActivity(HistoryActivity.class).setup();
		// Signed out, only the play made while nobody was signed in is listed.
		assertEquals("Night Train", text(rowView(showing(c.get(), 1), 0), R.id.video_history_title));

		// signed in, or only registered on this device: the user's rows
		QYUIController.user = user;
		// Stopping and starting makes the screen reload for the new static user without being
		// rebuilt.
		c.stop().start();
		showing(c.get(), 2);
		// The signed-in play and the registered-only play are both the user's, listed newest
		// first.
		assertEquals("Harbour Lights", text(rowView(c.get(), 0), R.id.video_history_title));
		assertEquals("Snow line", text(rowView(c.get(), 1), R.id.video_history_title));

		// logged out while the screen was in the background
		QYUIController.user = null;
		c.stop().start();
		showing(c.get(), 1);
		// A clear while signed out removes only the rows whose user is not 1. The user's two rows
		// stay.
		shadowOf(c.get()).clickMenuItem(2);
		confirm();
		assertEquals(0, rows("user <> 1"));
		assertEquals(2, rows("user = 1"));
		c.stop().start();
		// After the clear, the reloaded screen shows its no-history text.
		waitFor("the no history text", () -> c.get().findViewById(R.id.text_nohistory).getVisibility() == View.VISIBLE);
	}

	@Test
	public void aClosedHistoryStopsWatchingTheRows() {
		ActivityController<HistoryActivity> c = Robolectric.buildActivity(HistoryActivity.class).setup();
		// The open screen keeps one observer on ALBUM_URI, and destroying it removes that
		// observer.
		assertEquals(1, screenObservers());
		c.pause().stop().destroy();
		assertEquals(0, screenObservers());
	}

	/** The observers that the app's screens, not their cursors, keep on the history rows. */
	private static long screenObservers() {
		// Observers are counted by the package prefix of their class name.
		return shadowOf(app().getContentResolver()).getContentObservers(QYVideoDataProvider.ALBUM_URI).stream()
				.filter(o -> o.getClass().getName().startsWith("com.velreren.video.hd.myqiyi.")).count();
	}

	@Test
	public void signingInUploadsThisDevicesPlaysAndFetchesTheAccountsHistory() {
		User user = signIn();
		// a play on another device of the same account
		Album other = (Album) new VideoInfoPicker().parseAlbumInfo(app(), "3002").content;
		Map<String, String> record = new HashMap<String, String>();
		record.put("auth", user.getAuth());
		record.put("tvId", other.getEpisodes().get(0).getTVId());
		// The play time is in seconds: 600 comes back as playposition 600000 in the fetched row.
		record.put("videoPlayTime", "600");
		PlayHandle.sendToServer(app(), record);
		// plays while only registered on this device, the first album played again last, and one signed out
		QYUIController.user = new User(user.getAcount(), false, null, false, null);
		long t = System.currentTimeMillis();
		// 9002 is played twice while only registered, so only two distinct local plays wait for
		// upload.
		String local = play("9002", 0, t - 2000, 90000);
		play("1002", 0, t - 1000, 60000);
		play("9002", 0, t, 90000);
		QYUIController.user = null;
		play("1005", 0, System.currentTimeMillis(), 30000);
		// Before sign-in, the service holds only the other device's record.
		assertEquals(1, serverTvIds(user).size());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		AccountTest.type(login, R.id.enter_account, user.getAcount());
		AccountTest.type(login, R.id.enter_password, "secret1");
		login.findViewById(R.id.button_enter).performClick();
		AccountTest.open(login, AccountActivity.class);
		// Sign-in uploads the two registered-only plays, which with the other record makes three,
		// and fetches all three as user rows with terminal id 21. The signed-out 1005 play stays
		// the only row not owned by the user.
		waitFor("the uploads", () -> serverTvIds(user).size() == 3);
		waitFor("the fetched history", () -> rows("user = 1 AND terminalid = 21") == 3);
		assertEquals(1, rows("user = 1 AND albumid = '3002' AND playposition = 600000"));
		assertEquals(1, rows("user <> 1"));

		HistoryActivity h = showing(Robolectric.buildActivity(HistoryActivity.class).setup().get(), 3);
		assertTrue(text(rowView(h, 0), R.id.video_history_playPosition).startsWith("[Tablet]"));
		// the newest play first: this device's, uploaded at sign-in oldest first, then the other device's
		assertEquals(local, serverTvIds(user).get(0));
		assertEquals("Winter", text(rowView(h, 0), R.id.video_history_title));
		assertEquals("Stone", text(rowView(h, 2), R.id.video_history_title));
	}
}
