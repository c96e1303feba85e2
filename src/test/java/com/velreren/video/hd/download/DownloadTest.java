/*
 * Drives the app's download feature end to end under Robolectric. Episodes are queued through the
 * episode picker, the detail page or QYFunctionUtils.initDownLoad. The download service is then
 * run by hand from the start and stop requests Robolectric records, and the results are checked in
 * the provider's download rows and in files under the external storage directory. The shared test
 * service serves each episode's media, and its rate can be throttled so a download is still under
 * way while the screens are driven. Because the service and the screens work on other threads and
 * through posted messages, the helpers poll with waitFor, settle and later.
 */
package com.velreren.video.hd.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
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
import com.velreren.video.hd.more.SettingActivity;
import com.velreren.video.hd.myqiyi.DownLoadActivity;
import com.velreren.video.hd.myqiyi.DownLoadLoadingActivity;
import com.velreren.video.hd.myqiyi.MyQIYIActivity;
import com.velreren.video.hd.play.VideoPlayActivity;
import com.velreren.video.hd.utils.QYFunctionUtils;
import com.velreren.video.hd.utils.QYUIController;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import stubs.service.Media;

/** Jobs 14 to 16: starting a download under its limits, the download service, the download screens. */
public class DownloadTest extends AppTestBase {
	/**
	 * Expected length of each episode's media, 360 × 1024 = 368,640 bytes; a finished file is
	 * compared byte for byte with Media.mp4 of this size.
	 */
	private static final int MP4_SIZE = 360 * 1024;
	/** Bytes a second of a slow line: a download takes 36 s, unless the line is made fast again. */
	private static final int SLOW = 10 * 1024;
	/**
	 * The download service as runService last created it, or null when none is running, so that
	 * the next recorded start creates a fresh instance.
	 */
	private ServiceController<DownLoadService> running;
	/**
	 * Counted up across a test, so that each startCommand gets a new start id, as Android gives
	 * each start its own.
	 */
	private int startId;

	/**
	 * Each test starts with a mounted card of 4096 MB free, which passes the space check (511 MB
	 * is refused, 512 passes), and with no logged-in user, so the daily quota is the default
	 * tier's.
	 */
	@Before
	public void setUpDownloads() {
		setStorage(Environment.MEDIA_MOUNTED, 4096);
		QYUIController.user = null;
		DownLoadService.initFinish = true;
		// The app's data layer has to report 0 here, before any test parses an album.
		assertEquals(0, new VideoInfoPicker().initApp(app()));
	}

	@After
	public void stopDownloads() {
		// Rate 0 leaves the media unthrottled, the same value the tests use to make a slow line
		// fast again, so the next test does not start slow.
		service.setMediaRate(0);
		// A service left running by the test is destroyed, so its threads and state do not reach
		// the next test.
		if (running != null) {
			running.destroy();
		}
	}

	/** Storage as Robolectric's Environment reports it: the state and the free megabytes of an 8 GB card. */
	private static void setStorage(String state, int freeMb) {
		ShadowEnvironment.setExternalStorageState(state);
		// Robolectric's StatFs shadow uses 4096-byte blocks, so 256 blocks make a megabyte. 8192 ×
		// 256 blocks is the 8 GB total, and 4096 MB free registers 1,048,576 free and available
		// blocks.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 8192 * 256, freeMb * 256, freeMb * 256);
	}

	/** Robolectric only records startService and stopService: runs what the app asked of the download service. */
	private void runService() {
		// Lets work the app posted a moment ago reach startService before the recorded starts are
		// read.
		settle(50);
		// a service that stopped itself since the last run is gone before the new starts reach it, as on a phone
		destroyIfStopped();
		Intent intent;
		// Recorded starts are drained in order. Only the first one builds the service, and each
		// later one reaches the same instance with the next start id.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (running == null) {
				running = Robolectric.buildService(DownLoadService.class, intent).create();
			}
			running.withIntent(intent).startCommand(0, ++startId);
		}
		// A service that stopped itself while handling these starts is torn down here, so running
		// is null once the queue has nothing left; the clear-all test checks this.
		destroyIfStopped();
		settle(50);
	}

	private void destroyIfStopped() {
		// Both an outside stopService and the service's own stopSelf count. Each call takes one
		// entry off the recorded stopped services.
		if (running != null && (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null
				|| shadowOf(running.get()).isStoppedBySelf())) {
			running.destroy();
			running = null;
		}
	}

	/** Lets the main looper's clock go on, so what the screens post for later runs. */
	private static void later(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static Album album(String id) {
		// Parses the album as the app does, so the tests get the same episode ids and names that
		// the screens and file paths use.
		return (Album) new VideoInfoPicker().parseAlbumInfo(app(), id).content;
	}

	/** The downloaded file of an episode, or (suffix .mp4.tp, .xml) its part and its resume point. */
	private static File file(Episode episode, String suffix) {
		// For an episode named Clip 101 with suffix .mp4.tp, this gives QIYIVideo/Clip 101.mp4.tp
		// on the card.
		return new File(Environment.getExternalStorageDirectory(), "QIYIVideo/" + episode.getTVName() + suffix);
	}

	private static File file(Episode episode) {
		return file(episode, ".mp4");
	}

	/** Opens the episode picker of an album, as the context menus do, and picks the episodes at these places. */
	private static void pick(String albumId, int... places) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		QYFunctionUtils.showDownloadList(activity, new Handler(), albumId);
		waitFor("the episode picker", () -> ShadowDialog.getLatestDialog().findViewById(R.id.menu_close_dialog_download) != null);
		Dialog picker = ShadowDialog.getLatestDialog();
		ViewGroup records = (ViewGroup) picker.findViewById(R.id.menu_episode_record_list);
		ViewGroup table = (ViewGroup) picker.findViewById(R.id.menu_episode_tv_list);
		for (int place : places) {
			// The picker shows either a record list with one block per place, or a table in rows
			// of five; in the table, place 7 is row 1, column 2.
			ViewGroup block = (ViewGroup) (records.getVisibility() == View.VISIBLE ? records.getChildAt(place)
					: ((ViewGroup) table.getChildAt(place / 5)).getChildAt(place % 5));
			// The places are clicked one at a time, each waiting for exactly one new row, so every
			// click has queued its download before the next one.
			int queued = count();
			block.getChildAt(0).performClick();
			waitFor("the queued download", () -> count() == queued + 1);
		}
	}

	/** The download rows matching the selection, as "tvname state finish". */
	private static String rows(String selection) {
		StringBuilder sb = new StringBuilder();
		// Ordered by createtime, so the string follows queue order. For example, two queued rows
		// give Clip 101 0 0,Clip 102 1 0, and no rows give an empty string.
		Cursor c = app().getContentResolver().query(QYVideoDataProvider.DOWNLOAD_URI, QYVideoDataProvider.COLUMNS_DOWNLOAD,
				selection, null, "createtime");
		while (c.moveToNext()) {
			sb.append(sb.length() > 0 ? "," : "").append(c.getString(c.getColumnIndex("tvname"))).append(' ')
					.append(c.getInt(c.getColumnIndex("state"))).append(' ').append(c.getInt(c.getColumnIndex("finish")));
		}
		c.close();
		return sb.toString();
	}

	private static int count() {
		String rows = rows(null);
		// An empty result is handled on its own because splitting an empty string still gives one
		// element.
		return rows.isEmpty() ? 0 : rows.split(",").length;
	}

	/** Whether the episode's media was asked for from a place past its start. */
	private static boolean resumed(Episode episode) {
		// A recorded request such as …/101.mp4 bytes=4096-368639 counts. One starting at bytes=0
		// does not, since the first digit of the start must be 1 to 9.
		return service.mediaRanges().stream().anyMatch(r -> r.matches(".*/" + episode.getTVId() + "\\.mp4 bytes=[1-9]\\d*-\\d+"));
	}

	private static float rate(Episode episode) {
		Cursor c = app().getContentResolver().query(QYVideoDataProvider.DOWNLOAD_URI, new String[] { "rate" },
				"tvid = ?", new String[] { episode.getTVId() }, null);
		// -1 when the episode has no row, which tells a deleted download apart from one at 0
		// progress.
		float rate = c.moveToFirst() ? c.getFloat(0) : -1;
		c.close();
		return rate;
	}

	private void waitForFile(Episode episode) throws Exception {
		waitFor(episode.getTVName() + " downloaded", () -> {
			// Every poll runs the service again, so starts made since the last poll, such as the
			// next download in the queue, reach it.
			runService();
			return file(episode).exists();
		});
		// The file must match the served bytes exactly, so a resumed download that skipped or
		// repeated a range fails here.
		assertArrayEquals(Media.mp4(episode.getTVId(), MP4_SIZE), Files.readAllBytes(file(episode).toPath()));
	}

	/** Opens the downloads from the my tab, on its finished or its in-progress list. */
	private static DownLoadActivity openDownloads(boolean loadingTab) {
		// The my tab's list item at position 2 opens the downloads, and the intent it started
		// builds the downloads screen.
		MyQIYIActivity my = Robolectric.buildActivity(MyQIYIActivity.class).setup().get();
		((ListView) my.findViewById(R.id.more_main_list)).performItemClick(null, 2, 2);
		DownLoadActivity downloads = Robolectric.buildActivity(DownLoadActivity.class, nextStarted(my)).setup().get();
		if (loadingTab) {
			((RadioButton) downloads.findViewById(R.id.download_loading)).performClick();
		}
		// Gives the embedded tab screen time to query and show its rows.
		settle(100);
		return downloads;
	}

	/** The embedded screen's list rows, laid out. */
	private static ListView list(DownLoadActivity downloads, int id) {
		ListView list = (ListView) downloads.getLocalActivityManager().getCurrentActivity().findViewById(id);
		waitFor("the list rows", () -> {
			// a list that changed while its tab was away is laid out again
			list.requestLayout();
			later(20);
				// The wait ends only once the list has rows and a laid-out child for each, so
				// callers can reach any row with getChildAt.
				return list.getCount() > 0 && list.getChildCount() == list.getCount();
		});
		return list;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void aSingleEpisodeAlbumDownloadsFromItsDetailPageIntoTheCompleteListAndPlays() throws Exception {
		// Album 1002 has one episode, downloaded from its detail page.
		Episode episode = album("1002").getEpisodes().get(0);
		VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class, new Intent()
				.putExtra("qy_videoid", "1002").putExtra("qy_isneedconnect", true)).setup().get();
		View button = detail.findViewById(R.id.button_download);
		// The button is clicked on every poll until the page has loaded and a click takes, which
		// leaves the button unclickable.
		waitFor("the detail page", () -> {
			later(100);
			button.performClick();
			return !button.isClickable();
		});
		waitFor("the queued toast", () -> detail.getString(R.string.download_append_quene_success)
				.equals(ShadowToast.getTextOfLatestToast()));
		waitForFile(episode);
		// One row, with state 0 and finish 1: the finished download.
		assertEquals(episode.getTVName() + " 0 1", rows(null));

		DownLoadActivity downloads = openDownloads(false);
		// The tab labels carry counts: one finished download and none in progress.
		assertEquals(downloads.getString(R.string.download_option_complete, 1),
				((TextView) downloads.findViewById(R.id.download_complete)).getText().toString());
		assertEquals(downloads.getString(R.string.download_option_loading, 0),
				((TextView) downloads.findViewById(R.id.download_loading)).getText().toString());
		View row = list(downloads, R.id.complete_listview).getChildAt(0);
		assertEquals(episode.getTVName(), text(row, R.id.video_download_complete_title));
		row.findViewById(R.id.video_download_complete_play).performClick();
		// Playing a finished row starts the player with the path of the local file.
		Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(file(episode).getPath(), play.getStringExtra("path"));
	}

	@Test
	public void aPickedEpisodePausesAndResumesToTheSameFile() throws Exception {
		Episode episode = album("2002").getEpisodes().get(0);
		// Slowed down so the download is still running when the screen opens and the test pauses
		// it.
		service.setMediaRate(SLOW);
		pick("2002", 0);
		runService();
		DownLoadActivity downloads = openDownloads(true);
		// Waits until the download is more than 5% done, so the row has a position to show.
		waitFor("progress", () -> rate(episode) > 0.05f);
		View row = list(downloads, R.id.loading_listview).getChildAt(0);
		// Without its percentage, the in-progress row shows the loading-position text.
		assertEquals(downloads.getString(R.string.download_loading_position, ""), text(row, R.id.video_download_loading_Position)
				.replaceAll("\\d+%", ""));
		// The row's control button pauses the running download.
		row.findViewById(R.id.video_download_loading_control_button).performClick();
		runService();
		waitFor("the resume point", () -> file(episode, ".xml").exists());
		// State 1 marks the row paused. Finish stays 0 and no finished file exists yet.
		assertEquals(episode.getTVName() + " 1 0", rows(null));
		assertFalse(file(episode).exists());
		// Lets what the screen posted run, so the row shows its paused text.
		later(1000);
		row = list(downloads, R.id.loading_listview).getChildAt(0);
		assertTrue(text(row, R.id.video_download_loading_Position).startsWith(downloads.getString(R.string.download_pause_position, "")));
		// Back to full speed before the same button resumes. The new request must start past byte
		// 0, from the point stored in the .xml.
		service.setMediaRate(0);
		row.findViewById(R.id.video_download_loading_control_button).performClick();
		waitForFile(episode);
		assertTrue(resumed(episode));
		assertEquals(episode.getTVName() + " 0 1", rows(null));
	}

	/** A download waiting in the queue, part loaded: its row and its part file. */
	private static Episode queued(String tvId, float rate) throws Exception {
		Episode episode = new Episode();
		episode.setTVId(tvId);
		episode.setTVName("Clip " + tvId);
		ContentValues values = new ContentValues();
		values.put("tvid", tvId);
		values.put("tvname", episode.getTVName());
		values.put("rate", rate);
		values.put("finish", 0);
		values.put("state", 0);
		// createtime takes the id, so rows() orders these rows by id, 101 before 102.
		values.put("createtime", tvId);
		app().getContentResolver().insert(QYVideoDataProvider.DOWNLOAD_URI, values);
		// The part file on the card makes the row a partly loaded download.
		file(episode, ".mp4.tp").getParentFile().mkdirs();
		assertTrue(file(episode, ".mp4.tp").createNewFile());
		return episode;
	}

	@Test
	public void pausingAWaitingDownloadLeavesTheCurrentOnesProgress() throws Exception {
		Episode current = queued("101", 0.5f);
		Episode waiting = queued("102", 0.2f);
		DownLoadActivity downloads = openDownloads(true);
		// the service names the download under way before it reports any progress
		DownLoadLoadingActivity loading = (DownLoadLoadingActivity) downloads.getLocalActivityManager().getCurrentActivity();
		Message init = loading.getHandler().obtainMessage(DownLoadLoadingActivity.LOADING_INIT_WHAT);
		init.getData().putString("tvId", current.getTVId());
		init.sendToTarget();
		settle(50);
		// Row 1 is Clip 102, the one waiting; its button pauses it.
		list(downloads, R.id.loading_listview).getChildAt(1).findViewById(R.id.video_download_loading_control_button).performClick();
		// Only the waiting row moves to state 1, and neither row's rate is touched.
		assertEquals("Clip 101 0 0,Clip 102 1 0", rows(null));
		assertEquals(0.5f, rate(current), 0);
		assertEquals(0.2f, rate(waiting), 0);
	}

	/** The observers that the app's screens, not their cursors, keep on the rows under this address. */
	private static long screenObservers(Uri uri) {
		// Only observers whose classes come from the app's myqiyi screens are counted, leaving out
		// those of other classes such as the cursors'.
		return shadowOf(app().getContentResolver()).getContentObservers(uri).stream()
				.filter(o -> o.getClass().getName().startsWith("com.velreren.video.hd.myqiyi.")).count();
	}

	@Test
	public void theDownloadScreensStopWatchingTheRowsWhenClosed() {
		ActivityController<DownLoadActivity> controller = Robolectric.buildActivity(DownLoadActivity.class).setup();
		((RadioButton) controller.get().findViewById(R.id.download_loading)).performClick();
		settle(100);
		// With the in-progress tab opened there are three such observers, and none remain once the
		// host screen is destroyed.
		assertEquals(3, screenObservers(QYVideoDataProvider.DOWNLOAD_URI));
		controller.pause().stop().destroy();
		assertEquals(0, screenObservers(QYVideoDataProvider.DOWNLOAD_URI));
	}

	@Test
	public void theInProgressListShowsTheCardsSpaceWhereTheDecimalPointIsAComma() {
		Locale locale = Locale.getDefault();
		// A locale whose decimal separator is a comma; the expected text still uses a point.
		Locale.setDefault(Locale.GERMANY);
		try {
			DownLoadActivity downloads = openDownloads(true);
			TextView disk = (TextView) downloads.getLocalActivityManager().getCurrentActivity().findViewById(R.id.loading_disk_available);
			assertEquals(downloads.getString(R.string.download_sdcard_capacity) + "4.0G/8.0G", disk.getText().toString());
		} finally {
			// Restored even on failure, so other tests keep their locale.
			Locale.setDefault(locale);
		}
	}

	/** Ticks the first row of the shown list in delete mode, deletes it and confirms. */
	private static void deleteFirst(DownLoadActivity downloads, int list, int checkBox) {
		Activity screen = downloads.getLocalActivityManager().getCurrentActivity();
		// Menu.FIRST is the screen's delete-mode item.
		shadowOf(screen).clickMenuItem(Menu.FIRST);
		// Polls until the first row's checkbox is shown, which is when delete mode has reached the
		// list.
		waitFor("delete mode", () -> {
			later(20);
			return list(downloads, list).getChildAt(0).findViewById(checkBox).getVisibility() == View.VISIBLE;
		});
		((CheckBox) list(downloads, list).getChildAt(0).findViewById(checkBox)).setChecked(true);
		screen.findViewById(R.id.button_delete).performClick();
		// The positive button confirms the delete.
		click((AlertDialog) latestDialog("the delete dialog"), DialogInterface.BUTTON_POSITIVE);
	}

	/** Clears the shown list from its menu and confirms. */
	private static void clearAll(DownLoadActivity downloads) {
		// Menu.FIRST + 1 is the clear-all item, which also asks for confirmation.
		shadowOf(downloads.getLocalActivityManager().getCurrentActivity()).clickMenuItem(Menu.FIRST + 1);
		click((AlertDialog) latestDialog("the clear dialog"), DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void downloadsRunOneAtATimeAndAreDeletedFromBothLists() throws Exception {
		// episodes 11, 10 and 1: the last one's title begins the others'
		List<Episode> all = album("2001").getEpisodes();
		// Album positions 10, 9 and 0, picked in that order, so the queue runs them in that order.
		List<Episode> episodes = Arrays.asList(all.get(10), all.get(9), all.get(0));
		service.setMediaRate(SLOW);
		pick("2001", 10, 9, 0);
		runService();
		waitFor("the first download", () -> rate(episodes.get(0)) > 0);
		// Only the first download has a part file, because downloads run one at a time.
		assertTrue(file(episodes.get(0), ".mp4.tp").exists());
		assertFalse(file(episodes.get(1), ".mp4.tp").exists() || file(episodes.get(2), ".mp4.tp").exists());

		DownLoadActivity downloads = openDownloads(true);
		// Deleting the running download removes its part file and resume point, and lets the next
		// one start.
		deleteFirst(downloads, R.id.loading_listview, R.id.video_download_loading_delete_checkbox);
		waitFor("the first one deleted", () -> {
			runService();
			return !file(episodes.get(0), ".mp4.tp").exists() && !file(episodes.get(0), ".xml").exists()
					&& rate(episodes.get(1)) > 0;
		});
		// -1 means its row is gone.
		assertEquals(-1, rate(episodes.get(0)), 0);
		service.setMediaRate(0);
		waitForFile(episodes.get(1));
		waitForFile(episodes.get(2));
		// Both remaining downloads finished, in queue order.
		assertEquals(episodes.get(1).getTVName() + " 0 1," + episodes.get(2).getTVName() + " 0 1", rows(null));

		((RadioButton) downloads.findViewById(R.id.download_complete)).performClick();
		assertEquals(2, list(downloads, R.id.complete_listview).getCount());
		// Deleting the first row of the complete list removes episodes.get(2), the last to finish,
		// and leaves episodes.get(1).
		deleteFirst(downloads, R.id.complete_listview, R.id.video_download_complete_delete_checkbox);
		waitFor("the newest one deleted", () -> !file(episodes.get(2)).exists());
		assertTrue(file(episodes.get(1)).exists());
		assertEquals(episodes.get(1).getTVName() + " 0 1", rows(null));
		// a file removed from the card takes its row with it when the downloads open; the delete's own
		// thread is let finish first, as a user's next tap would
		settle(300);
		// Downloads episode 1 again, then removes only its file from the card.
		pick("2001", 0);
		waitForFile(episodes.get(2));
		assertTrue(file(episodes.get(2)).delete());
		downloads = openDownloads(false);
		// Opening the downloads dropped the row whose file is gone.
		assertEquals(episodes.get(1).getTVName() + " 0 1", rows(null));
		// Clear all removes the remaining file and row.
		clearAll(downloads);
		waitFor("the rest deleted", () -> !file(episodes.get(1)).exists());
		assertEquals("", rows(null));
	}

	@Test
	public void onAMobileNetworkTheQueueFollowsThePermitAndClearAllEmptiesIt() {
		// On a mobile network, the queue waits for the download permit setting.
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		Episode episode = album("2001").getEpisodes().get(0);
		service.setMediaRate(SLOW);
		pick("2001", 0, 1);
		runService();
		settle(300);
		// No part file: nothing has started without the permit.
		assertFalse(file(episode, ".mp4.tp").exists());
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		((CheckBox) settings.findViewById(R.id.download_permit)).setChecked(true);
		// With the permit on, the first download starts.
		waitFor("the download on the mobile network", () -> rate(episode) > 0);
		((CheckBox) settings.findViewById(R.id.download_permit)).setChecked(false);
		// Turning the permit off stops the download at a resume point. Its row stays in state 0,
		// unlike the user's pause, which sets 1.
		waitFor("the download stopped at its resume point", () -> file(episode, ".xml").exists());
		assertEquals(episode.getTVName() + " 0 0", rows(null).split(",")[0]);
		((CheckBox) settings.findViewById(R.id.download_permit)).setChecked(true);
		// With the permit on again, the download asks for its media from that point.
		waitFor("the download going on from there", () -> resumed(episode));

		DownLoadActivity downloads = openDownloads(true);
		clearAll(downloads);
		// After clear all, the service stops itself, so runService leaves running null.
		runService();
		assertNull(running);
		assertEquals("", rows(null));
		settle(300);
		// No finished file appears afterwards from a download that was still under way.
		assertFalse(file(episode).exists());
	}

	/** What the starting screen was told: "queued", "refused" (so it lets the user try again), or null yet. */
	private String outcome;

	private Activity start(Episode episode) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The toasts, dialogs and outcome are cleared first, so what the test reads afterwards
		// comes from this start alone.
		ShadowToast.reset();
		ShadowDialog.reset();
		outcome = null;
		QYFunctionUtils.initDownLoad(activity, episode, new QYFunctionUtils.InitLoad() {
			public void initSucess() {
				outcome = "queued";
			}

			public void initFailed() {
				outcome = "refused";
			}
		});
		// Lets the checks and the callback run before the caller looks at the outcome.
		settle(100);
		return activity;
	}

	private static String limitDialog() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Null when this start showed no dialog, since start resets the dialogs.
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void theDaysQuotaFollowsTheUsersTier() {
		Episode episode = album("1001").getEpisodes().get(0);
		SharedPreferencesService prefs = new SharedPreferencesService(app());
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		prefs.setDate(today);
		// With today's date stored and 5 downloads already counted for the default tier, the start
		// is refused by a dialog naming the limit 5, and no row is queued.
		prefs.setDownloadDefaultLimit(5);
		Activity activity = start(episode);
		assertEquals(activity.getString(R.string.download_limit_general, 5), limitDialog());
		assertEquals("refused", outcome);
		assertEquals("", rows(null));

		// A stored date from an earlier day resets the count. The start passes, the stored date
		// becomes today and the default count is 1.
		prefs.setDate("2000-01-01");
		start(episode);
		assertNull(limitDialog());
		assertEquals(today, prefs.getDate());
		assertEquals(1, prefs.getDownloadDefaultLimit());

		// A logged-in user has a count of its own. At 9, one more start passes, making 10, and the
		// next is refused with 10 as the limit.
		QYUIController.user = new User("viewer@videoservice.example", true, "AUTH", false, null);
		prefs.setDownloadUserLimit(9);
		start(episode);
		assertNull(limitDialog());
		activity = start(episode);
		assertEquals(activity.getString(R.string.download_limit_general, 10), limitDialog());
		assertEquals("refused", outcome);

		// A VIP at 100 is still let through. Three rows are queued in all: the starts that passed
		// for the default tier, the user and the VIP.
		QYUIController.user.setVip(true);
		prefs.setDownloadVipLimit(100);
		start(episode);
		assertNull(limitDialog());
		waitFor("the queued downloads", () -> count() == 3);
	}

	@Test
	public void noStorageTooLittleSpaceOrAFullQueueRefuseADownload() {
		Episode episode = album("1001").getEpisodes().get(0);
		// With no mounted card, the start shows a toast and is refused.
		setStorage(Environment.MEDIA_REMOVED, 4096);
		Activity activity = start(episode);
		assertEquals(activity.getString(R.string.download_init_no_sdcard), ShadowToast.getTextOfLatestToast());
		assertEquals("refused", outcome);
		// 511 MB free is too little; the 512 MB below passes the space check.
		setStorage(Environment.MEDIA_MOUNTED, 511);
		start(episode);
		assertEquals(activity.getString(R.string.download_error_insufficient_sdcard), ShadowToast.getTextOfLatestToast());
		assertEquals("refused", outcome);
		setStorage(Environment.MEDIA_MOUNTED, 512);
		// Ten unfinished rows fill the queue.
		for (int i = 0; i < 10; i++) {
			ContentValues values = new ContentValues();
			values.put("tvid", String.valueOf(i));
			values.put("finish", 0);
			app().getContentResolver().insert(QYVideoDataProvider.DOWNLOAD_URI, values);
		}
		start(episode);
		// A full queue refuses too and adds no row. None of the refused starts counted toward the
		// day's default count, which stays 0.
		assertEquals(activity.getString(R.string.download_task_full, 10), ShadowToast.getTextOfLatestToast());
		assertEquals("refused", outcome);
		assertEquals(10, count());
		assertEquals(0, new SharedPreferencesService(app()).getDownloadDefaultLimit());
	}

	/** A loader on its own: an episode address is turned into its media first; a failed start is told, and no completion follows. */
	@Test
	public void aLoaderResolvesAnEpisodeAddressAndReportsAFailedStart() throws Exception {
		Episode episode = album("1002").getEpisodes().get(0);
		File target = new File(app().getCacheDir(), "episode.mp4");
		VideoLoader loader = new VideoLoader(episode.getUri(), app(), false);
		loader.setPath(target.getPath());
		loader.setEpisodeId(episode.getTVId());
		// done[0] belongs to the working loader and done[1] to the broken one; arrays let the
		// lambdas set them.
		boolean[] done = new boolean[2];
		loader.setOnCompletionListener(() -> done[0] = true);
		loader.start();
		waitFor("the episode downloaded", () -> done[0]);
		assertArrayEquals(Media.mp4(episode.getTVId(), MP4_SIZE), Files.readAllBytes(target.toPath()));

		VideoLoader broken = new VideoLoader(episode.getUri(), app(), true);
		// The path lies in a directory the test never creates, so writing the file fails.
		broken.setPath(new File(app().getCacheDir(), "missing/episode.mp4").getPath());
		int[] error = { -1 };
		broken.setOnErrorListener(type -> error[0] = type);
		broken.setOnCompletionListener(() -> done[1] = true);
		// another download's completion, before this one has started and after it failed
		app().sendBroadcast(new Intent("com.android.qiyi.ACTION_COMPLETE"));
		settle(50);
		// run() is called directly on the test thread, so the failure has been reported by the
		// time it returns.
		broken.run();
		assertEquals(VideoLoader.ErrorType.ERROR_LOAD_FAIL, error[0]);
		assertFalse(broken.isLoading());
		app().sendBroadcast(new Intent("com.android.qiyi.ACTION_COMPLETE"));
		settle(50);
		// Neither broadcast is taken as this loader's completion.
		assertFalse(done[1]);
	}

	@Test
	public void aRangeThatCannotConnectEndsWhenStopped() throws Exception {
		// Port 1 on the local host, where the test expects no connection, so the thread is still
		// failing to connect when it is stopped.
		VideoThread thread = new VideoThread(0, 0, 99, new File(app().getCacheDir(), "range.mp4"),
				new URL("http://127.0.0.1:1/range.mp4"), app());
		thread.start();
		settle(300);
		thread.stopLoading();
		// The join waits at most 3 s, so a thread that never ends fails the assertion instead of
		// hanging the run.
		thread.join(3000);
		assertFalse(thread.isAlive());
	}
}
