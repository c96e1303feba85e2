package com.velreren.video.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velreren.video.hd.data.QYVideoDataProvider;
import com.velreren.video.hd.data.VideoInfoPicker;
import com.velreren.video.hd.detail.VideoDetailActivity;
import com.velreren.video.hd.meta.Album;
import com.velreren.video.hd.utils.QYUIController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import com.media.ffmpeg.FFMpegMovieViewAndroid;

import me.cyvavan.vplayer.QYTSPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

/** Jobs 10 to 13: the detail page, collecting, TS, MP4 and local play, the network tip. */
public class DetailPlayTest extends AppTestBase {

	/** Opens an album's detail page the way the lists do, and waits for it to show. */
	private VideoDetailActivity openDetail(String albumId, String categoryId) {
		Activity list = Robolectric.buildActivity(Activity.class).setup().get();
		Album album = (Album) new VideoInfoPicker().parseAlbumInfo(app(), albumId).content;
		QYUIController.showVideoDetail(list, album, true, categoryId);
		VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class, nextStarted(list)).setup().get();
		await("the detail", () -> detail.findViewById(R.id.detail_content_scroll).getVisibility() == View.VISIBLE);
		return detail;
	}

	/** Like waitFor, but the main looper's clock moves on too (delayed posts, the player's time). */
	private static void await(String what, BooleanSupplier condition) {
		long end = System.nanoTime() + 20000000000L;
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			LockSupport.parkNanos(10000000L);
		}
	}

	/** The window gives a screen's video view its surface. */
	private static void surfaceCreated(View view) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The buttons under a view, in order. */
	private static List<Button> buttons(View v, List<Button> out) {
		if (v instanceof Button) {
			out.add((Button) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				buttons(((ViewGroup) v).getChildAt(i), out);
			}
		}
		return out;
	}

	private static int rows(android.net.Uri uri, String where, String... args) {
		Cursor c = app().getContentResolver().query(uri, null, where, args, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void detailShowsTheAlbumWithItsEpisodeGrid() {
		VideoDetailActivity detail = openDetail("2002", "2");
		assertEquals("Moon Bay", text(detail, R.id.video_title));
		List<Button> episodes = buttons(detail.findViewById(R.id.episode_tv_list_play), new ArrayList<Button>());
		assertEquals(8, episodes.size());
		assertEquals("8", episodes.get(7).getText().toString());
	}

	/** Back pressed in a screen, then its controller taken down as the system does. */
	private static void back(ActivityController<? extends Activity> screen) {
		Activity a = screen.get();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
		screen.pause().stop().destroy();
	}

	private static String historyTvId(String albumId) {
		Cursor c = app().getContentResolver().query(QYVideoDataProvider.ALBUM_URI, QYVideoDataProvider.COLUMNS_ALBUM,
				"albumid = ?", new String[] { albumId }, null);
		String tvId = c.moveToFirst() ? c.getString(c.getColumnIndex("tvid")) + "@" + c.getInt(c.getColumnIndex("playposition")) : null;
		c.close();
		return tvId;
	}

	@Test
	public void anEpisodePlaysAsTsToTheNextAndBackOutWritesHistory() {
		VideoDetailActivity detail = openDetail("2002", "2");
		List<Button> episodes = buttons(detail.findViewById(R.id.episode_tv_list_play), new ArrayList<Button>());
		episodes.get(6).performClick();
		Intent intent = nextStarted(detail);
		assertEquals(QYTSPlayer.class.getName(), intent.getComponent().getClassName());
		ActivityController<QYTSPlayer> screen = Robolectric.buildActivity(QYTSPlayer.class, intent).setup();
		QYTSPlayer player = screen.get();
		FFMpegMovieViewAndroid view = (FFMpegMovieViewAndroid) player.findViewById(R.id.video_view);
		surfaceCreated(view);
		await("playing", () -> view.isPlaying());
		int stats = service.playStats().size();
		await("the next episode", () -> view.isPlaying() && view.getCurrentPosition() < 500 && historyTvId("2002") != null);
		assertEquals("2002007@-1000", historyTvId("2002"));
		back(screen);
		await("the statistics", () -> service.playStats().size() > stats);
		assertTrue(service.playStats().get(stats).get("tv_id").startsWith("2002"));
		assertTrue(historyTvId("2002"), historyTvId("2002").startsWith("2002008@"));
	}
}
