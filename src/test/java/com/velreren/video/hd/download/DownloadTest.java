package com.velreren.video.hd.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.velreren.video.hd.AppTestBase;
import com.velreren.video.hd.R;
import com.velreren.video.hd.data.QYVideoDataProvider;
import com.velreren.video.hd.data.SharedPreferencesService;
import com.velreren.video.hd.data.VideoInfoPicker;
import com.velreren.video.hd.detail.VideoDetailActivity;
import com.velreren.video.hd.meta.Album;
import com.velreren.video.hd.meta.Episode;
import com.velreren.video.hd.meta.User;
import com.velreren.video.hd.myqiyi.DownLoadActivity;
import com.velreren.video.hd.play.VideoPlayActivity;
import com.velreren.video.hd.utils.QYFunctionUtils;
import com.velreren.video.hd.utils.QYUIController;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.service.Media;

/** Jobs 14 to 16: starting a download under its limits, the download service, the download screens. */
public class DownloadTest extends AppTestBase {
	private static final int MP4_SIZE = 360 * 1024;
	private ServiceController<DownLoadService> downloads;
	private int startId;

	@Before
	public void setUpDownloads() {
		// Robolectric's ActivityThread has no system context, which SDK 35 reads (for its SDK-sandbox
		// check) when LocalActivityManager launches an embedded screen: that check is turned off.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		setStorage(Environment.MEDIA_MOUNTED, 4096);
		QYUIController.user = null;
		DownLoadService.initFinish = true;
		assertEquals(0, new VideoInfoPicker().initApp(app()));
	}

	@After
	public void stopDownloads() {
		service.setMediaRate(0);
		if (downloads != null) {
			downloads.destroy();
		}
	}

	/** Storage as Robolectric's Environment reports it: the state and the free megabytes of an 8 GB card. */
	private static void setStorage(String state, int freeMb) {
		ShadowEnvironment.setExternalStorageState(state);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 8192 * 256, freeMb * 256, freeMb * 256);
	}

	/** Robolectric only records startService and stopService: runs what the app asked of the download service. */
	private void runService() {
		settle(50);
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (downloads == null) {
				downloads = Robolectric.buildService(DownLoadService.class, intent).create();
			}
			downloads.withIntent(intent).startCommand(0, ++startId);
		}
		if (downloads != null && (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null
				|| shadowOf(downloads.get()).isStoppedBySelf())) {
			downloads.destroy();
			downloads = null;
		}
		settle(50);
	}

	/** Lets the main looper's clock go on, so what the screens post for later runs. */
	private static void later(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static Album album(String id) {
		return (Album) new VideoInfoPicker().parseAlbumInfo(app(), id).content;
	}

	private static File file(Episode episode) {
		return new File(Environment.getExternalStorageDirectory(), "QIYIVideo/" + episode.getTVName() + ".mp4");
	}

	/** The download rows matching the selection, as "tvname state finish". */
	private static String rows(String selection) {
		StringBuilder sb = new StringBuilder();
		Cursor c = app().getContentResolver().query(QYVideoDataProvider.DOWNLOAD_URI, QYVideoDataProvider.COLUMNS_DOWNLOAD,
				selection, null, "createtime");
		while (c.moveToNext()) {
			sb.append(sb.length() > 0 ? "," : "").append(c.getString(c.getColumnIndex("tvname"))).append(' ')
					.append(c.getInt(c.getColumnIndex("state"))).append(' ').append(c.getInt(c.getColumnIndex("finish")));
		}
		c.close();
		return sb.toString();
	}

	private static float rate(Episode episode) {
		Cursor c = app().getContentResolver().query(QYVideoDataProvider.DOWNLOAD_URI, new String[] { "rate" },
				"tvid = ?", new String[] { episode.getTVId() }, null);
		float rate = c.moveToFirst() ? c.getFloat(0) : -1;
		c.close();
		return rate;
	}

	private void waitForFile(Episode episode) throws Exception {
		waitFor(episode.getTVName() + " downloaded", () -> {
			runService();
			return file(episode).exists();
		});
		assertArrayEquals(Media.mp4(episode.getTVId(), MP4_SIZE), Files.readAllBytes(file(episode).toPath()));
	}

	private static DownLoadActivity openDownloads(boolean loadingTab) {
		DownLoadActivity downloads = Robolectric.buildActivity(DownLoadActivity.class).setup().get();
		if (loadingTab) {
			((RadioButton) downloads.findViewById(R.id.download_loading)).performClick();
		}
		settle(100);
		return downloads;
	}

	/** The embedded screen's list rows, laid out. */
	private static ListView list(DownLoadActivity downloads, int id) {
		ListView list = (ListView) downloads.getLocalActivityManager().getCurrentActivity().findViewById(id);
		waitFor("the list rows", () -> list.getCount() > 0 && list.getChildCount() == list.getCount());
		return list;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void aSingleEpisodeAlbumDownloadsFromItsDetailPageIntoTheCompleteListAndPlays() throws Exception {
		Episode episode = album("1002").getEpisodes().get(0);
		VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class, new Intent()
				.putExtra("qy_videoid", "1002").putExtra("qy_isneedconnect", true)).setup().get();
		View button = detail.findViewById(R.id.button_download);
		waitFor("the detail page", () -> {
			later(100);
			button.performClick();
			return !button.isClickable();
		});
		waitFor("the queued toast", () -> detail.getString(R.string.download_append_quene_success)
				.equals(ShadowToast.getTextOfLatestToast()));
		waitForFile(episode);
		assertEquals(episode.getTVName() + " 0 1", rows(null));

		DownLoadActivity downloads = openDownloads(false);
		assertEquals(downloads.getString(R.string.download_option_complete, 1),
				((TextView) downloads.findViewById(R.id.download_complete)).getText().toString());
		assertEquals(downloads.getString(R.string.download_option_loading, 0),
				((TextView) downloads.findViewById(R.id.download_loading)).getText().toString());
		View row = list(downloads, R.id.complete_listview).getChildAt(0);
		assertEquals(episode.getTVName(), text(row, R.id.video_download_complete_title));
		row.findViewById(R.id.video_download_complete_play).performClick();
		Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(file(episode).getPath(), play.getStringExtra("path"));
	}

	@Test
	public void aPickedEpisodePausesAndResumesToTheSameFile() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Episode episode = album("2002").getEpisodes().get(0);
		service.setMediaRate(100 * 1024);
		QYFunctionUtils.showDownloadList(activity, new Handler(), "2002");
		waitFor("the episode picker", () -> ShadowDialog.getLatestDialog().findViewById(R.id.menu_episode_tv_list) != null);
		ViewGroup row1 = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.menu_episode_tv_list)).getChildAt(0);
		((ViewGroup) row1.getChildAt(0)).getChildAt(0).performClick();
		waitFor("the queued download", () -> rows(null).length() > 0);
		runService();
		DownLoadActivity downloads = openDownloads(true);
		waitFor("progress", () -> rate(episode) > 0.2f);
		View row = list(downloads, R.id.loading_listview).getChildAt(0);
		assertEquals(downloads.getString(R.string.download_loading_position, ""), text(row, R.id.video_download_loading_Position)
				.replaceAll("\\d+%", ""));
		row.findViewById(R.id.video_download_loading_control_button).performClick();
		runService();
		File sidecar = new File(file(episode).getPath().replace(".mp4", ".xml"));
		waitFor("the resume point", () -> sidecar.exists());
		assertEquals(episode.getTVName() + " 1 0", rows(null));
		assertFalse(file(episode).exists());
		later(1000);
		row = list(downloads, R.id.loading_listview).getChildAt(0);
		assertTrue(text(row, R.id.video_download_loading_Position).startsWith(downloads.getString(R.string.download_pause_position, "")));
		row.findViewById(R.id.video_download_loading_control_button).performClick();
		waitForFile(episode);
		String last = service.mediaRanges().get(service.mediaRanges().size() - 1);
		assertTrue(last, last.matches(".*/" + episode.getTVId() + "\\.mp4 bytes=[1-9]\\d*-\\d+"));
		assertEquals(episode.getTVName() + " 0 1", rows(null));
	}

	private Activity start(Episode episode) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowToast.reset();
		ShadowDialog.reset();
		QYFunctionUtils.initDownLoad(activity, episode, new QYFunctionUtils.InitLoad() {
			public void initSucess() {
			}

			public void initFailed() {
			}
		});
		settle(100);
		return activity;
	}

	private static String limitDialog() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void theDaysQuotaFollowsTheUsersTier() {
		Episode episode = album("1001").getEpisodes().get(0);
		SharedPreferencesService prefs = new SharedPreferencesService(app());
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		prefs.setDate(today);
		prefs.setDownloadDefaultLimit(5);
		Activity activity = start(episode);
		assertEquals(activity.getString(R.string.download_limit_general, 5), limitDialog());
		assertEquals("", rows(null));

		prefs.setDate("2000-01-01");
		start(episode);
		assertNull(limitDialog());
		assertEquals(today, prefs.getDate());
		assertEquals(1, prefs.getDownloadDefaultLimit());

		QYUIController.user = new User("viewer@videoservice.example", true, "AUTH", false, null);
		prefs.setDownloadUserLimit(9);
		start(episode);
		assertNull(limitDialog());
		activity = start(episode);
		assertEquals(activity.getString(R.string.download_limit_general, 10), limitDialog());

		QYUIController.user.setVip(true);
		prefs.setDownloadVipLimit(100);
		start(episode);
		assertNull(limitDialog());
		waitFor("the queued downloads", () -> rows(null).split(",").length == 3);
	}

	@Test
	public void noStorageTooLittleSpaceOrAFullQueueRefuseADownload() {
		Episode episode = album("1001").getEpisodes().get(0);
		setStorage(Environment.MEDIA_REMOVED, 4096);
		Activity activity = start(episode);
		assertEquals(activity.getString(R.string.download_init_no_sdcard), ShadowToast.getTextOfLatestToast());
		setStorage(Environment.MEDIA_MOUNTED, 511);
		start(episode);
		assertEquals(activity.getString(R.string.download_error_insufficient_sdcard), ShadowToast.getTextOfLatestToast());
		setStorage(Environment.MEDIA_MOUNTED, 512);
		for (int i = 0; i < 10; i++) {
			ContentValues values = new ContentValues();
			values.put("tvid", String.valueOf(i));
			values.put("finish", 0);
			app().getContentResolver().insert(QYVideoDataProvider.DOWNLOAD_URI, values);
		}
		start(episode);
		assertEquals(activity.getString(R.string.download_task_full, 10), ShadowToast.getTextOfLatestToast());
		assertEquals(10, rows(null).split(",").length);
	}
}
