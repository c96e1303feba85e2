/*
 * Robolectric tests for the album detail page, collecting, the TS and MP4 players, local files and
 * the mobile-network tip, all run against the `service` stub. A test opens a detail page the way a
 * list does: it calls QYUIController.showVideoDetail on a bare Activity, builds
 * VideoDetailActivity from the intent that was started, and waits for its content to show. From
 * there it taps episodes or the play button and builds the player screen from the next started
 * intent. For QYTSPlayer it hands over a surface with Device.giveSurfaces. It then reads results
 * back from the content provider, mainly the album history row as "tvid@playposition".
 * QYUIController.user and the tip flag are static, so they are reset before each test.
 */
package com.velreren.video.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.media.ffmpeg.FFMpegMovieViewAndroid;
import com.velreren.video.hd.data.QYVideoDataProvider;
import com.velreren.video.hd.data.SharedPreferencesService;
import com.velreren.video.hd.data.VideoInfoPicker;
import com.velreren.video.hd.detail.VideoDetailActivity;
import com.velreren.video.hd.meta.Album;
import com.velreren.video.hd.meta.Episode;
import com.velreren.video.hd.meta.PlayInfo;
import com.velreren.video.hd.meta.User;
import com.velreren.video.hd.more.SettingActivity;
import com.velreren.video.hd.play.PlayHandle;
import com.velreren.video.hd.play.SoundView;
import com.velreren.video.hd.play.VideoPlayActivity;
import com.velreren.video.hd.play.VideoView;
import com.velreren.video.hd.utils.QYFunctionUtils;
import com.velreren.video.hd.utils.QYUIController;
import com.velreren.video.hd.utils.QYUtils;
import com.velreren.video.hd.utils.RequestNextTask;
import com.velreren.video.hd.widget.QYGallery;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import me.cyvavan.vplayer.QYTSPlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import stubs.device.Device;
import stubs.service.VideoService;

/** Jobs 10 to 13: the detail page, collecting, TS, MP4 and local play, the network tip, and the rules they rest on. */
public class DetailPlayTest extends AppTestBase {

	/**
	 * The signed-in user and the network tip flag live in static fields, so without this reset one
	 * test's sign-in or answered tip would carry into the next.
	 */
	@Before
	public void signedOutWithDefaultSettings() {
		// Most tests expect to be signed out. The sign-in test sets a user itself.
		QYUIController.user = null;
		// Clears the flag that QYUIController.showNetWorkPlayTipFlag reads under the "only once"
		// setting, so each test starts as if no tip had been shown yet.
		SettingActivity.setNetWorkPlayTip(false);
	}

	/** Opens an album's detail page the way the lists do, and waits for it to show. */
	private VideoDetailActivity openDetail(String albumId, String categoryId) {
		// A bare Activity acts as the list screen, so only the intent it starts matters.
		Activity list = Robolectric.buildActivity(Activity.class).setup().get();
		// parseAlbumInfo wraps its result, and its content is the parsed Album.
		Album album = (Album) new VideoInfoPicker().parseAlbumInfo(app(), albumId).content;
		QYUIController.showVideoDetail(list, album, true, categoryId);
		// Builds the detail screen from the intent the list actually started, so the test also
		// checks what showVideoDetail put in it.
		VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class, nextStarted(list)).setup().get();
		// The scroll view only becomes visible once the detail has loaded, so await polls until it
		// does instead of reading half-built views.
		await("the detail", () -> detail.findViewById(R.id.detail_content_scroll).getVisibility() == View.VISIBLE);
		return detail;
	}

	private static String text(View a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/**
	 * Counts the rows that match the selection and closes the cursor before returning.
	 */
	private static int rows(android.net.Uri uri, String where, String... args) {
		Cursor c = app().getContentResolver().query(uri, null, where, args, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** Back pressed in a screen, then its controller taken down as the system does. */
	private static void back(ActivityController<? extends Activity> screen) {
		// Both the down and the up event are sent, because a back key is often handled on key-up.
		Activity a = screen.get();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// A screen that ignored back would fail here, before its lifecycle is driven.
		assertTrue(a.isFinishing());
		// Robolectric does not run the lifecycle after finish() on its own. Driving pause, stop
		// and destroy runs the code that writes history and statistics on the way out.
		screen.pause().stop().destroy();
	}

	private static String historyTvId(String albumId) {
		Cursor c = app().getContentResolver().query(QYVideoDataProvider.ALBUM_URI, QYVideoDataProvider.COLUMNS_ALBUM,
				"albumid = ?", new String[] { albumId }, null);
		// Only the first matching row is read. The result is null when the album has no history.
		// Example: "2002007@-1000" is what the tests see for episode 2002007 once the next episode
		// has taken over.
		String tvId = c.moveToFirst() ? c.getString(c.getColumnIndex("tvid")) + "@" + c.getInt(c.getColumnIndex("playposition")) : null;
		c.close();
		return tvId;
	}

	/** The views under a root that pass a test, in order. */
	private static List<View> views(View v, Predicate<View> test, List<View> out) {
		// A depth-first walk: a parent is added before its children, so the list follows screen
		// order.
		if (test.test(v)) {
			out.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				views(((ViewGroup) v).getChildAt(i), test, out);
			}
		}
		return out;
	}

	private static List<View> episodes(Activity detail, int list) {
		// Grid episodes are Buttons, and record rows carry their tvid as a String tag, for example
		// "3001002". So the same helper serves both kinds of list.
		return views(detail.findViewById(list), v -> v instanceof Button || v.getTag() instanceof String, new ArrayList<View>());
	}

	/** Starts the screen an intent names and gives the surface to its video view. */
	private static ActivityController<QYTSPlayer> startTs(Intent intent) {
		// Fails at once if the intent starts some other player, such as the MP4 one.
		assertEquals(QYTSPlayer.class.getName(), intent.getComponent().getClassName());
		ActivityController<QYTSPlayer> screen = Robolectric.buildActivity(QYTSPlayer.class, intent).setup();
		// Without a surface the TS view never prepares, as theTsViewStartsAs… shows, so the player
		// would wait forever.
		Device.giveSurfaces(screen.get().findViewById(R.id.video_view));
		return screen;
	}

	/** The TS player that a screen started, once it plays. */
	private static ActivityController<QYTSPlayer> playingTs(Activity from) {
		ActivityController<QYTSPlayer> screen = startTs(nextStarted(from));
		// Playback starts asynchronously after the surface is given, so the test polls for it.
		await("playing", () -> tsView(screen).isPlaying());
		return screen;
	}

	/** Plays on for half a second, as one watching does before leaving. */
	private static void watch(FFMpegMovieViewAndroid view) {
		int from = view.getCurrentPosition();
		// Waits for 500 ms of real progress, so the position saved on leaving is past the resume
		// point.
		await("half a second played", () -> view.getCurrentPosition() >= from + 500);
	}

	private static FFMpegMovieViewAndroid tsView(ActivityController<QYTSPlayer> screen) {
		return (FFMpegMovieViewAndroid) screen.get().findViewById(R.id.video_view);
	}

	/** A TS view alone on a screen, with its path set and no surface yet. */
	private static FFMpegMovieViewAndroid tsViewFor(String path) throws Exception {
		// The view is put on a plain Activity so it can be tested apart from QYTSPlayer.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FFMpegMovieViewAndroid view = new FFMpegMovieViewAndroid(activity);
		activity.setContentView(view);
		// Only the path is set. Nothing prepares until a surface arrives.
		view.setVideoPath(path);
		return view;
	}

	/** What the window does to a view's surface, told to its callbacks. */
	private static void surface(SurfaceView view, BiConsumer<SurfaceHolder.Callback, SurfaceHolder> event) {
		// Robolectric's fake holder keeps the callbacks the view registered, so events can be
		// fired by hand.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		// Loops over a copy, so a callback that unregisters itself during the event does not
		// disturb the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			event.accept(callback, holder);
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void detailShowsTheAlbumWithItsEpisodeGridAndDownloads() {
		// A queued download row for episode 2002003. Its download button should then be disabled:
		// index 2 in the download grid is episode 3, while index 1 stays enabled.
		ContentValues queued = new ContentValues();
		queued.put("albumid", "2002");
		queued.put("tvid", "2002003");
		queued.put("tvname", "Moon Bay 3");
		queued.put("rate", 0f);
		app().getContentResolver().insert(QYVideoDataProvider.DOWNLOAD_URI, queued);
		VideoDetailActivity detail = openDetail("2002", "2");
		assertEquals("Moon Bay", text(detail, R.id.video_title));
		// a description of more than three lines starts in full, and a tap shrinks it to 70 dp
		View content = detail.findViewById(R.id.detail_content);
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, content.getLayoutParams().height);
		assertEquals(R.drawable.detail_description_toggle_shrink,
				shadowOf(((ImageView) detail.findViewById(R.id.video_description_expand)).getDrawable()).getCreatedFromResId());
		detail.findViewById(R.id.video_description).performClick();
		// Collapsing sets a fixed height of 70 dp, converted to pixels for the screen density.
		// Expanding again restores WRAP_CONTENT.
		assertEquals(QYUtils.dipToPx(detail, 70), content.getLayoutParams().height);
		detail.findViewById(R.id.video_description).performClick();
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, content.getLayoutParams().height);
		List<View> episodes = episodes(detail, R.id.episode_tv_list_play);
		// Album 2002 has eight episodes, and the grid's last button is labelled "8".
		assertEquals(8, episodes.size());
		assertEquals("8", ((Button) episodes.get(7)).getText().toString());
		List<View> downloads = episodes(detail, R.id.episode_tv_list_download);
		assertEquals(8, downloads.size());
		assertTrue(downloads.get(1).isEnabled());
		assertFalse(downloads.get(2).isEnabled());
		((RadioButton) detail.findViewById(R.id.detail_option_download)).performClick();
		// Choosing the download option flips the episode list to its second child, the download
		// grid.
		assertEquals(1, ((ViewFlipper) detail.findViewById(R.id.detail_episode_list)).getDisplayedChild());

		// A single-film album shows its director instead of an episode grid.
		VideoDetailActivity single = openDetail("1001", "1");
		assertEquals("Harbour Lights", text(single, R.id.video_title));
		assertTrue(text(single, R.id.video_director).contains("Zhou Min"));

		// Album 3001 lists its episodes as record rows, each tagged with its tvid.
		List<View> rows = episodes(openDetail("3001", "3"), R.id.episode_record_list_play);
		assertEquals(3, rows.size());
		assertEquals("3001002", rows.get(1).getTag());
	}

	@Test
	public void anAlbumWithoutAnEpisodeCountShowsItsDetail() {
		Activity list = Robolectric.buildActivity(Activity.class).setup().get();
		Album album = (Album) new VideoInfoPicker().parseAlbumInfo(app(), "1001").content;
		// Removes the episode count that the parsed album had, to show that the detail page copes
		// with a null count.
		album.setEpisodeCount(null);
		QYUIController.showVideoDetail(list, album, false, "1");
		VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class, nextStarted(list)).setup().get();
		await("the detail", () -> detail.findViewById(R.id.detail_content_scroll).getVisibility() == View.VISIBLE);
		assertEquals("Harbour Lights", text(detail, R.id.video_title));
	}

	@Test
	public void collectAndUncollect() {
		VideoDetailActivity detail = openDetail("1002", "1");
		// Collecting writes a file named by the album id into the collection folder and adds a
		// provider row. Both are checked.
		File file = new File(QYUtils.getCollectionDir(app()), "1002");
		detail.findViewById(R.id.button_collection).performClick();
		// The toast is shown once the collect step is done, so the test waits for it rather than
		// checking the file at once.
		await("collected", () -> detail.getString(R.string.detail_collection_success).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(file.exists());
		assertEquals(1, rows(QYVideoDataProvider.COLLECTION_URI, "albumid = ?", "1002"));
		// A second tap uncollects: the file and the row are both removed.
		detail.findViewById(R.id.button_collection).performClick();
		assertFalse(file.exists());
		assertEquals(0, rows(QYVideoDataProvider.COLLECTION_URI, "albumid = ?", "1002"));
	}

	@Test
	public void anEpisodePlaysAsTsToTheNextAndBackOutWritesHistory() {
		VideoDetailActivity detail = openDetail("2002", "2");
		// Index 6 is the seventh episode, 2002007.
		episodes(detail, R.id.episode_tv_list_play).get(6).performClick();
		ActivityController<QYTSPlayer> screen = playingTs(detail);
		FFMpegMovieViewAndroid view = tsView(screen);
		// The stats count is taken before playing on, so the upload from leaving is found at this
		// index.
		int stats = service.playStats().size();
		// The next episode is recognised by a fresh start (under 500 ms) together with a history
		// row for the album.
		await("the next episode", () -> view.isPlaying() && view.getCurrentPosition() < 500 && historyTvId("2002") != null);
		// The finished seventh episode is stored with position -1000, as for an episode played to
		// its end.
		assertEquals("2002007@-1000", historyTvId("2002"));
		back(screen);
		await("the statistics", () -> service.playStats().size() > stats);
		assertTrue(service.playStats().get(stats).get("tv_id").startsWith("2002"));
		// Leaving during the eighth episode rewrites the history to that episode.
		assertTrue(historyTvId("2002"), historyTvId("2002").startsWith("2002008@"));
	}

	@Test
	public void theAlbumResumesFromItsHistoryPosition() {
		Album album = (Album) new VideoInfoPicker().parseAlbumInfo(app(), "2001").content;
		Episode third = album.getEpisodes().get(2);
		// Records a play trace for the third episode at 2000 ms, as if it had been watched before.
		new PlayHandle(app(), album, third, QYUIController.getPlayInfoFromAlbum(album, third)).savePlayTrace(1L, 2000);
		VideoDetailActivity detail = openDetail("2001", "2");
		detail.findViewById(R.id.button_play).performClick();
		ActivityController<QYTSPlayer> screen = playingTs(detail);
		int at = tsView(screen).getCurrentPosition();
		// The play button resumes from 2000 ms. The upper bound of 2500 allows for the play time
		// before the position is read.
		assertTrue("at " + at, at >= 2000 && at < 2500);
		watch(tsView(screen));
		back(screen);
		assertTrue(historyTvId("2001"), historyTvId("2001").startsWith("2001003@"));
	}

	@Test
	public void skippingJumpsTheOpeningAndEndsTheLastEpisodeAtItsEnding() {
		// Turns on the setting that skips openings and endings.
		new SharedPreferencesService(app()).setPlaySkip(true);
		VideoDetailActivity detail = openDetail("4002", "4");
		// Index 12 is episode 4002013, the one this test treats as the album's last.
		episodes(detail, R.id.episode_tv_list_play).get(12).performClick();
		ActivityController<QYTSPlayer> screen = playingTs(detail);
		// The opening is skipped, so play begins at 1000 ms or later.
		assertTrue(tsView(screen).getCurrentPosition() >= 1000);
		// The ending starts at 2 s, a second before the stream's own end.
		for (int i = 0; i < 21 && historyTvId("4002") == null; i++) {
			// Each round runs 100 ms of main-looper time and also sleeps 10 ms of real time. That
			// gives the player's background work room. At most 21 rounds gives about 2.1 s, just
			// past the 2 s ending.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			LockSupport.parkNanos(10000000L);
		}
		// Reaching the ending marks the episode as finished (-1000).
		assertEquals("4002013@-1000", historyTvId("4002"));
		// With no next episode, the screen closes itself.
		assertTrue(screen.get().isFinishing());
	}

	@Test
	public void anMp4EpisodeSetsTheVolumePlaysToTheNextAndPausesForTheMobileTip() {
		VideoDetailActivity detail = openDetail("9002", "9");
		detail.findViewById(R.id.button_play).performClick();
		Intent intent = nextStarted(detail);
		assertEquals(VideoPlayActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<VideoPlayActivity> screen = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup();
		VideoView view = (VideoView) screen.get().findViewById(R.id.mp4_video_view);
		ShadowVideoView video = shadowOf(view);
		await("the first file playing", () -> view.isPlaying());
		// Plays the stub's file for the first episode, 9002001.
		assertTrue(video.getVideoPath(), video.getVideoPath().endsWith("/media/9002001.mp4"));
		// the device plays the service's 360 KiB file at the nominal 1 Mbit/s
		assertEquals("00:00:02", text(screen.get(), R.id.duration));
		AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		// Starts from volume 1, so a jump to the maximum proves the touch set it.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
		// The mute button opens the volume meter.
		screen.get().findViewById(R.id.btn_mute).performClick();
		View meter = screen.get().findViewById(R.id.view_volumn);
		assertEquals(View.VISIBLE, meter.getVisibility());
		// A touch at y=30 px lands on the meter's top slot, which means full volume.
		meter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 30, 0));
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		await("the next file", () -> video.getVideoPath().endsWith("/media/9002002.mp4"));
		// The first file ends and is recorded as finished (-1000) while the second takes over.
		assertEquals("9002001@-1000", historyTvId("9002"));
		await("the next file playing", () -> view.isPlaying());
		// Seeks the second file to 1500 ms before the network changes.
		view.seekTo(1500);
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		// The app reacts to the connectivity broadcast, so the test sends it after switching the
		// network type.
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AlertDialog tip = (AlertDialog) latestDialog("the mobile tip");
		// The tip pauses playback until it is answered.
		assertFalse(view.isPlaying());
		click(tip, DialogInterface.BUTTON_POSITIVE);
		// The positive button resumes playback.
		assertTrue(view.isPlaying());
		back(screen);
		// played on from the seek while the tip was answered
		String[] history = historyTvId("9002").split("@");
		assertEquals("9002002", history[0]);
		// The saved position is at least the 1500 ms seek point, plus no more than a second of
		// play.
		assertTrue(history[1], Integer.parseInt(history[1]) >= 1500 && Integer.parseInt(history[1]) < 2500);
	}

	@Test
	public void aDownloadedFilePlaysLocallyAndCloses() throws Exception {
		// At the nominal 1 Mbit/s, 125000 bytes is 1,000,000 bits, so one second of play. That
		// keeps the wait for the end short.
		File file = new File(app().getFilesDir(), "Snow line.mp4");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[125000]);
		}
		Activity downloads = Robolectric.buildActivity(Activity.class).setup().get();
		QYFunctionUtils.playVideo(downloads, file.getPath());
		ActivityController<VideoPlayActivity> screen = Robolectric.buildActivity(VideoPlayActivity.class, nextStarted(downloads)).setup();
		assertEquals(file.getPath(), shadowOf((VideoView) screen.get().findViewById(R.id.mp4_video_view)).getVideoPath());
		// The title is the file name without its extension.
		assertEquals("Snow line", text(screen.get(), R.id.video_title));
		// Once the only file plays to its end, the screen finishes by itself.
		await("the file to play to its end", () -> screen.get().isFinishing());
	}

	@Test
	public void theTsViewStartsAsAskedBeforeItsSurfaceOrWhenTheSurfaceTakesTheVideosSize() throws Exception {
		String ts = VideoService.MEDIA_BASE + "/media/2002001r16.ts";
		FFMpegMovieViewAndroid asked = tsViewFor(ts);
		// start() is called before any surface exists. The view must remember the request.
		asked.start();
		Device.giveSurfaces(asked);
		// The remembered start takes effect once the view is prepared.
		await("playing once prepared", () -> asked.isPlaying());

		FFMpegMovieViewAndroid resized = tsViewFor(ts);
		// Holds a value the prepared listener can set from inside the lambda.
		boolean[] prepared = new boolean[1];
		resized.setOnPreparedListener(mp -> prepared[0] = true);
		Device.giveSurfaces(resized);
		await("prepared", () -> prepared[0]);
		// Prepared without a start request, so the view does not play yet.
		assertFalse(resized.isPlaying());
		// A surfaceChanged to the video's size is enough to start playback, and it happens
		// synchronously.
		surface(resized, (callback, holder) -> callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1280, 720));
		assertTrue(resized.isPlaying());
	}

	@Test
	public void theTsPlayerClearsTheEpisodeBarsBackgroundAndLeavesNoLoopBehind() {
		VideoDetailActivity detail = openDetail("2002", "2");
		episodes(detail, R.id.episode_tv_list_play).get(0).performClick();
		ActivityController<QYTSPlayer> screen = playingTs(detail);
		// The episode bar is in the latest popup window, not in the activity's own layout.
		View bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.screen_background_black);
		// The background is set once playback starts, so the test polls for a ColorDrawable.
		await("the episode bar", () -> bar.getBackground() instanceof ColorDrawable);
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) bar.getBackground()).getColor());
		back(screen);
		// PLAY_SKIP_END
		assertFalse(((Handler) ReflectionHelpers.getField(screen.get(), "myHandler")).hasMessages(4));

		// left while the stream still loads
		service.setMediaRate(2000);
		// The stub's media is slowed, so the screen is left while the stream still loads. The
		// finally block restores the rate so other tests are not slowed.
		try {
			episodes(detail, R.id.episode_tv_list_play).get(1).performClick();
			ActivityController<QYTSPlayer> loading = startTs(nextStarted(detail));
			// Both the handler and the checker are private fields, so they are read by reflection.
			Handler handler = ReflectionHelpers.getField(loading.get(), "mHandler");
			Runnable checker = ReflectionHelpers.getField(loading.get(), "mPlayingChecker");
			// Waits until the loading check is posted, so leaving has something to remove.
			await("the loading check", () -> handler.hasCallbacks(checker));
			back(loading);
			// The window destroys the surface after the screen goes. The test fires that by hand.
			surface(tsView(loading), SurfaceHolder.Callback::surfaceDestroyed);
			// No check may stay queued after the screen and its surface are gone.
			assertFalse(handler.hasCallbacks(checker));
		} finally {
			service.setMediaRate(0);
		}
	}

	@Test
	public void anAlbumWithAPlayRecordPlaysItsEpisodeUnderItsName() {
		Album album = (Album) new VideoInfoPicker().parseAlbumInfo(app(), "2001").content;
		Episode third = album.getEpisodes().get(2);
		// Records a play trace for the third episode before asking to play the album.
		new PlayHandle(app(), album, third, QYUIController.getPlayInfoFromAlbum(album, third)).savePlayTrace(1L, 2000);
		Activity list = Robolectric.buildActivity(Activity.class).setup().get();
		QYFunctionUtils.playVideo(list, album, "2");
		// The player receives its PlayInfo as the serialized "playInfo" extra.
		PlayInfo played = (PlayInfo) nextStarted(list).getSerializableExtra("playInfo");
		assertEquals("2001003", played.getTvId());
		// The episode name comes from the record, not the album title.
		assertEquals(third.getTVName(), played.getTvName());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void theMp4VolumeMeterTakesATouchAndItsDragOnADenseScreen() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
		FrameLayout frame = new FrameLayout(activity);
		SoundView meter = new SoundView(activity);
		frame.addView(meter);
		// 2000 px of height leaves room for every slot on an xhdpi screen, where 1 dp is 2 px.
		meter.layout(0, 0, 100, 2000);
		// slots in dip, 30 dip below the top: the top one is full volume, the twelfth ten of 21
		int slot = QYUtils.pxToDip(activity, BitmapFactory.decodeResource(activity.getResources(), R.drawable.play_sound_virtual).getHeight()) + 2;
		// Touches the middle of the top slot, 30 dip below the meter's top edge. The top slot
		// means full volume.
		frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, QYUtils.dipToPx(activity, 30 + slot / 2), 0));
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Drags to the middle of the twelfth slot, eleven slots below the top one.
		frame.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, QYUtils.dipToPx(activity, 30 + 11 * slot + slot / 2), 0));
		// The twelfth slot means 10 of 21 steps, truncated. For example, a maximum of 15 gives
		// (int) 7.14, which is 7.
		assertEquals((int) (10f / 21 * max), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void afterTheLastMp4EpisodeTheNextLookupHidesItsProgress() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View progress = new View(activity);
		// Episode 9002002 is the album's last, so the lookup finds no next one.
		new RequestNextTask(activity, null, progress, new TextView(activity)).execute("9002", "9002002");
		// The progress view is shown as soon as the task starts.
		assertEquals(View.VISIBLE, progress.getVisibility());
		// When the lookup ends with nothing found, the progress view is hidden.
		await("the lookup", () -> progress.getVisibility() == View.GONE);
	}

	@Test
	public void onAMobileNetworkPlayWaitsForTheTipAndWithoutOneItIsRefused() {
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		VideoDetailActivity detail = openDetail("1003", "1");
		// On a mobile network the tip is shown before any player starts.
		detail.findViewById(R.id.button_play).performClick();
		AlertDialog tip = (AlertDialog) latestDialog("the tip");
		assertEquals(detail.getString(R.string.msg_net_two), shadowOf(tip).getMessage().toString());
		// Nothing is started until the tip is answered.
		assertNull(shadowOf(detail).getNextStartedActivity());
		click(tip, DialogInterface.BUTTON_POSITIVE);
		assertEquals(QYTSPlayer.class.getName(), nextStarted(detail).getComponent().getClassName());

		// -1 means no network at all.
		setNetwork(-1);
		detail.findViewById(R.id.button_play).performClick();
		assertEquals(detail.getString(R.string.msg_net_error_init), shadowOf((AlertDialog) latestDialog("the no-network dialog")).getMessage().toString());
		// Lets any delayed start run before checking that none happened.
		settle(100);
		assertNull(shadowOf(detail).getNextStartedActivity());
	}

	@Test
	public void aHistoryEntryWithoutAnAddressShowsTheErrorAndCloses() {
		Activity history = Robolectric.buildActivity(Activity.class).setup().get();
		// A history entry built with no address. The player must refuse it instead of playing.
		QYFunctionUtils.playVideo(history, new PlayInfo("1999", "1999001", 0, null, true, "1", true, "0", "Gone", 60, 0, 0), "1");
		ActivityController<QYTSPlayer> screen = startTs(nextStarted(history));
		AlertDialog dialog = (AlertDialog) latestDialog("the no-address dialog");
		assertEquals(history.getString(R.string.msg_play_no_address_tip), shadowOf(dialog).getMessage().toString());
		// Confirming the error closes the player.
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen.get().isFinishing());
	}

	@Test
	public void theTipSettingAsksEveryTimeOnceOrNever() {
		SharedPreferencesService settings = new SharedPreferencesService(app());
		// By default the tip is shown every time, so both calls are true.
		assertTrue(QYUIController.showNetWorkPlayTipFlag(app()));
		assertTrue(QYUIController.showNetWorkPlayTipFlag(app()));
		settings.setPlayNetTip(SettingActivity.NETWORKTIP_ONLYONCE);
		// "Only once" shows it the first time, then never again.
		assertTrue(QYUIController.showNetWorkPlayTipFlag(app()));
		assertFalse(QYUIController.showNetWorkPlayTipFlag(app()));
		settings.setPlayNetTip(SettingActivity.NETWORKTIP_NOTFOREVER);
		// Resets the shown flag, so the false result comes from the "never" setting alone.
		SettingActivity.setNetWorkPlayTip(false);
		assertFalse(QYUIController.showNetWorkPlayTipFlag(app()));
	}

	@Test
	public void theTsControlsPauseMuteSeekSwitchResolutionAndEpisode() {
		VideoDetailActivity detail = openDetail("2002", "2");
		episodes(detail, R.id.episode_tv_list_play).get(0).performClick();
		ActivityController<QYTSPlayer> screen = playingTs(detail);
		FFMpegMovieViewAndroid view = tsView(screen);
		View controls = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// The high-resolution stream of the first episode lasts 3 s.
		assertEquals("00:00:03", text(controls, R.id.duration));
		controls.findViewById(R.id.btn_play).performClick();
		assertFalse(view.isPlaying());
		controls.findViewById(R.id.btn_play).performClick();
		assertTrue(view.isPlaying());

		AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		controls.findViewById(R.id.btn_mute).performClick();
		// Mute drops the volume to 0. A second tap restores the earlier level.
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		controls.findViewById(R.id.btn_mute).performClick();
		assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		SeekBar seekBar = (SeekBar) controls.findViewById(R.id.seekbar);
		// The listener is called directly, in the order a drag would produce: start, change, stop.
		SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(seekBar);
		drag.onProgressChanged(seekBar, 1000, true);
		drag.onStopTrackingTouch(seekBar);
		// The seek is done when tracking stops, so the position is at least 1000 ms.
		assertTrue(view.getCurrentPosition() >= 1000);

		// The standard stream (1.6 s) takes over at the same position.
		controls.findViewById(R.id.videotype).performClick();
		// Opens the resolution choice, then picks the entry the test treats as the standard
		// stream. Its duration shows as 00:00:01.
		controls.findViewById(R.id.layout3).performClick();
		await("the standard stream", () -> view.isPlaying() && text(controls, R.id.duration).equals("00:00:01"));

		QYGallery gallery = (QYGallery) controls.findViewById(R.id.episode_selector);
		// A tap hands over the tapped item's view: the gallery shows once playing and lays its items out.
		View[] third = new View[1];
		// The gallery fills in only after it shows. The child for item 2 sits at 2 minus the first
		// visible position, so the lookup is retried until it exists.
		await("the episodes", () -> gallery.getCount() == 8 && gallery.isShown()
				&& (third[0] = gallery.getChildAt(2 - gallery.getFirstVisiblePosition())) != null);
		// Item 2 is the third episode.
		gallery.performItemClick(third[0], 2, 2);
		await("the third episode", () -> view.isPlaying() && text(controls, R.id.duration).equals("00:00:03"));
		// The new episode starts from the beginning.
		assertTrue(view.getCurrentPosition() < 500);
		watch(view);
		back(screen);
		// Leaving writes history for the episode playing at that moment, the third.
		assertTrue(historyTvId("2002"), historyTvId("2002").startsWith("2002003@"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void historyPlayedWhileSignedInGoesToTheServiceAndComesBack() {
		VideoInfoPicker picker = new VideoInfoPicker();
		// A fresh address on each run, so the registration never meets an account that already
		// exists in the service.
		String account = "viewer" + System.nanoTime() + "@example.com";
		picker.registerAccount(app(), account, "secret1");
		// Sign-in returns a map whose "cookie" entry is the auth token.
		String auth = ((Map<String, String>) picker.enterAccount(app(), account, "secret1").content).get("cookie");
		QYUIController.user = new User(account, true, auth, false, null);
		Album album = (Album) picker.parseAlbumInfo(app(), "3002").content;
		Episode second = album.getEpisodes().get(1);
		// Saves 61000 ms of play on the second episode while signed in, which triggers an upload.
		new PlayHandle(app(), album, second, QYUIController.getPlayInfoFromAlbum(album, second)).savePlayTrace(1L, 61000);
		// The row counts as synced only when it is flagged both as the user's and as uploaded.
		await("the upload", () -> rows(QYVideoDataProvider.ALBUM_URI, "albumid = ? AND user = 1 AND synchro = 1", "3002") == 1);
		assertEquals("3002002", service.history(account).get(0).get("tvId"));
		// The service holds the position in seconds, "61.0". Locally it is kept in milliseconds.
		assertEquals("61.0", service.history(account).get(0).get("videoPlayTime"));

		// Empties the local history, so anything found afterwards must have come back from the
		// service.
		app().getContentResolver().delete(QYVideoDataProvider.ALBUM_URI, null, null);
		QYFunctionUtils.startGetHistoryRecords(app(), picker, auth);
		await("the records", () -> historyTvId("3002") != null);
		// Downloaded records are stored in milliseconds again.
		assertEquals("3002002@61000", historyTvId("3002"));
	}
}
