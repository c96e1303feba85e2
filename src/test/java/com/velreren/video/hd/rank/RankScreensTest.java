/*
 * Robolectric tests that drive the rank screens and the TS player's rating dialog through their
 * views. openRankList builds RankMainActivity and checks its three-row adapter. It then clicks a
 * row and builds RankListActivity from the intent that the click started, so every list test
 * relies on that intent carrying the row as "itemposition". The first two tests work on a list
 * screen opened this way. The third plays album "2002", opens CustomDialogActivity from the score
 * button once per score and hands each result back to the player.
 */
package com.velreren.video.hd.rank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.media.ffmpeg.FFMpegMovieViewAndroid;
import com.velreren.video.hd.AppTestBase;
import com.velreren.video.hd.R;
import com.velreren.video.hd.data.VideoInfoPicker;
import com.velreren.video.hd.meta.Album;
import com.velreren.video.hd.utils.CustomDialogActivity;
import com.velreren.video.hd.utils.FlickBar;
import com.velreren.video.hd.utils.QYFunctionUtils;

import java.time.Duration;

import me.cyvavan.vplayer.QYTSPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import stubs.device.Device;

/** Jobs 27 and 30: the rank screens, which the app starts by class name, and the TS player's rating dialog. */
public class RankScreensTest extends AppTestBase {

	/**
	 * Sends a down and an up at the view's centre to its parent, so the parent's touch handling
	 * decides which child is hit. getLeft and getTop are relative to the parent, so the point is
	 * in the parent's frame. The up is stamped 50 ms after the down, and settle(50) then lets any
	 * work they post run.
	 */
	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		float x = view.getLeft() + view.getWidth() / 2f;
		float y = view.getTop() + view.getHeight() / 2f;
		View parent = (View) view.getParent();
		parent.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		parent.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		settle(50);
	}

	/**
	 * The returned screen is already visible, so layout has run and the FlickBar's children have
	 * positions and widths for tap and onFling. The -1 default makes a missing "itemposition"
	 * extra fail for every row, including row 0.
	 */
	private static RankListActivity openRankList(int row) {
		RankMainActivity main = Robolectric.buildActivity(RankMainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.rank_main_list);
		ListAdapter adapter = list.getAdapter();
		assertEquals(3, adapter.getCount());
		View rowView = adapter.getView(row, null, list);
		assertEquals(adapter.getItem(row), ((TextView) rowView.findViewById(R.id.more_item_text)).getText().toString());
		shadowOf(list).performItemClick(row);
		Intent next = nextStarted(main);
		assertEquals(RankListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(row, next.getIntExtra("itemposition", -1));
		return Robolectric.buildActivity(RankListActivity.class, next).setup().visible().get();
	}

	@Test
	public void aRankRowOpensItsListWithPeriodButtonsCategoriesAndReturn() {
		// Row 1 gets a plain title, with the period part of the title bar gone; row 0 below shows
		// that part.
		RankListActivity titled = openRankList(1);
		assertEquals(View.GONE, titled.findViewById(R.id.titlebar_rank_right).getVisibility());
		assertEquals(View.VISIBLE, titled.findViewById(R.id.title_text).getVisibility());

		RankListActivity rank = openRankList(0);
		assertEquals(View.VISIBLE, rank.findViewById(R.id.titlebar_rank_right).getVisibility());
		ListView list = (ListView) rank.findViewById(R.id.rank_list);
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(((Album) list.getAdapter().getItem(0)).getTitle(),
				((TextView) row.findViewById(R.id.video_title)).getText().toString());

		int[] periods = { R.id.rank_day_btn, R.id.rank_week_btn, R.id.rank_month_btn, R.id.rank_all_btn };
		// After each click exactly one of the four buttons is selected; for example, clicking the
		// week button leaves day, month and all unselected.
		for (int chosen : periods) {
			rank.findViewById(chosen).performClick();
			for (int id : periods) {
				assertEquals(id == chosen, rank.findViewById(id).isSelected());
			}
		}

		FlickBar bar = (FlickBar) rank.findViewById(R.id.flikbar);
		assertTrue(bar.getChildAt(0).isSelected());
		// Selection starts on child 0 and moves to the tapped child 2, leaving child 0 unselected.
		tap(bar.getChildAt(2));
		assertTrue(bar.getChildAt(2).isSelected());
		assertFalse(bar.getChildAt(0).isSelected());

		rank.findViewById(R.id.btn_return).performClick();
		assertTrue(rank.isFinishing());
	}

	@Test
	public void aFlingToTheRightMovesTheWholeFlickBar() {
		FlickBar bar = (FlickBar) openRankList(0).findViewById(R.id.flikbar);
		int width = bar.getWidth();
		// A velocity of 1000 along x and 0 along y, which is a fling to the right.
		bar.onFling(null, null, 1000, 0);
		// Its frames run one by one, 16 ms apart (the paused clock would run a self-posting frame forever).
		Runnable fling = ReflectionHelpers.getField(bar, "mFlingRunnable");
		// 30 frames at 16 ms each cover 480 ms of clock. Each pass drops the frame that the
		// previous run re-posted before running the next one by hand.
		for (int i = 0; i < 30; i++) {
			bar.removeCallbacks(fling);
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			fling.run();
		}
		bar.removeCallbacks(fling);
		// The bar has moved right but kept its width, so the whole bar was shifted, not stretched.
		assertTrue(bar.getLeft() > 0);
		assertEquals(width, bar.getWidth());
	}

	@Test
	public void theRatingDialogsButtonsGiveFiveToOne() {
		// The TS player's score button opens the dialog; each score is voted and the reply's label shows on the button.
		Activity list = Robolectric.buildActivity(Activity.class).setup().get();
		// playVideo is only used here to produce the player's start intent, which the next line
		// builds the player from.
		QYFunctionUtils.playVideo(list, (Album) new VideoInfoPicker().parseAlbumInfo(app(), "2002").content, null);
		QYTSPlayer player = Robolectric.buildActivity(QYTSPlayer.class, nextStarted(list)).setup().get();
		Device.giveSurfaces(player.findViewById(R.id.video_view));
		await("playing", () -> ((FFMpegMovieViewAndroid) player.findViewById(R.id.video_view)).isPlaying());
		// The score button is looked up in the content of the latest popup window, not in the
		// player's own layout.
		TextView score = (TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.btn_play_controller_score);
		int voters = service.catalogue().album("2002").voters;
		int[] buttons = { R.id.vote_value1, R.id.vote_value2, R.id.vote_value3, R.id.vote_value4, R.id.vote_value5 };
		// Labels run opposite to the buttons: at i = 0, vote_value1 gives result 5 and label
		// vote_value_5; at i = 4, vote_value5 gives result 1 and label vote_value_1.
		int[] labels = { R.string.vote_value_5, R.string.vote_value_4, R.string.vote_value_3, R.string.vote_value_2, R.string.vote_value_1 };
		for (int i = 0; i < buttons.length; i++) {
			score.performClick();
			Intent opened = shadowOf(player).getNextStartedActivityForResult().intent;
			assertEquals(CustomDialogActivity.class.getName(), opened.getComponent().getClassName());
			Activity dialog = Robolectric.buildActivity(CustomDialogActivity.class, opened).setup().get();
			dialog.findViewById(buttons[i]).performClick();
			assertTrue(dialog.isFinishing());
			assertEquals(5 - i, shadowOf(dialog).getResultCode());
			// The dialog's result code, 5 - i, is handed to the player as the chosen score.
			shadowOf(player).receiveResult(opened, 5 - i, null);
			String label = player.getString(labels[i]);
			waitFor(label + " on the score button", () -> label.equals(score.getText().toString()));
		}
		// Five votes in a row raise the album's voter count by just one.
		assertEquals(voters + 1, service.catalogue().album("2002").voters);
	}
}
