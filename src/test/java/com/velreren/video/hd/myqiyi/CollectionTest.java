/*
 * Checks the collection screen reached from the my tab: listing, the play and detail taps,
 * downloads from the context menu, deletion and paging. collect stores albums as the detail page
 * does, and the list shows the newest first. showing waits until the adapter holds a given count.
 * Rows are built straight from the adapter, so their views can be read and clicked. files counts
 * the collection directory's entries, which must shrink in step with the list as collections are
 * deleted.
 */
package com.velreren.video.hd.myqiyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.velreren.video.hd.AppTestBase;
import com.velreren.video.hd.R;
import com.velreren.video.hd.data.VideoInfoPicker;
import com.velreren.video.hd.detail.VideoDetailActivity;
import com.velreren.video.hd.meta.Album;
import com.velreren.video.hd.utils.QYFunctionUtils;
import com.velreren.video.hd.utils.QYUIController;
import com.velreren.video.hd.utils.QYUtils;

import java.util.Arrays;

import me.cyvavan.vplayer.QYTSPlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The collected albums, opened from the my tab. */
public class CollectionTest extends AppTestBase {

	@Before
	public void signedOut() {
		QYUIController.user = null;
	}

	/** Collects the albums as the detail page does, one after the other (the last is the newest). */
	private static void collect(String... ids) {
		for (String id : ids) {
			QYFunctionUtils.collection(app(), (Album) new VideoInfoPicker().parseAlbumInfo(app(), id).content);
			settle(5);
		}
	}

	private static ListView list(CollectionActivity c) {
		return (ListView) c.findViewById(R.id.collection_list);
	}

	private static CollectionActivity showing(CollectionActivity c, int count) {
		// The label is built before the wait starts, so it reports the row count at that moment
		// rather than at a timeout.
		waitFor(count + " rows, not " + list(c).getAdapter().getCount(), () -> list(c).getAdapter().getCount() == count);
		return c;
	}

	private static View row(CollectionActivity c, int i) {
		// getView with a null convert view inflates a fresh row for the position, independent of
		// what the ListView has laid out.
		return list(c).getAdapter().getView(i, null, list(c));
	}

	private static String title(CollectionActivity c, int i) {
		return ((TextView) row(c, i).findViewById(R.id.video_title)).getText().toString();
	}

	private static int files() {
		return QYUtils.getCollectionDir(app()).list().length;
	}

	@Test
	public void collectionsListPlayOpenHandOnDownloadsAndDelete() {
		// Collected oldest first and shown newest first, so 9001 is row 0, 3001 row 1, 2001 row 2
		// and 1001 row 3.
		collect("1001", "2001", "3001", "9001");
		MyQIYIActivity hub = Robolectric.buildActivity(MyQIYIActivity.class).setup().get();
		shadowOf((ListView) hub.findViewById(R.id.more_main_list)).performItemClick(1);
		CollectionActivity c = showing(AccountTest.open(hub, CollectionActivity.class), 4);
		assertEquals("Island Kitchens", title(c, 0));
		assertEquals("Harbour Lights", title(c, 3));

		// Row 3's play indicator starts the player with album 1001 passed as a serializable extra.
		row(c, 3).findViewById(R.id.play_indicator).performClick();
		Intent player = nextStarted(c);
		assertEquals(QYTSPlayer.class.getName(), player.getComponent().getClassName());
		assertEquals("1001", ((Album) player.getSerializableExtra("album")).getId());

		// Tapping row 2 opens the detail page for 2001, with qy_isneedconnect false.
		shadowOf(list(c)).performItemClick(2);
		Intent detail = nextStarted(c);
		assertEquals(VideoDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("2001", detail.getStringExtra("qy_videoid"));
		assertFalse(detail.getBooleanExtra("qy_isneedconnect", true));

		// a series is downloaded through its episode picker
		c.onContextItemSelected(HistoryTest.contextItem(Menu.FIRST + 1, 2));
		waitFor("the episode picker", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.menu_episode_tv_list) != null
				&& ShadowDialog.getLatestDialog().isShowing());
		Dialog picker = ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, picker.findViewById(R.id.menu_episode_tv_list).getVisibility());
		// The picker is dismissed so that it does not get in the way of the toast and dialog
		// checks that follow.
		picker.dismiss();
		// a film goes straight to the download queue, or is refused for want of storage
		c.onContextItemSelected(HistoryTest.contextItem(Menu.FIRST + 1, 3));
		waitFor("the download's answer", () -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(Arrays.asList(c.getString(R.string.download_append_quene_success),
				c.getString(R.string.download_init_no_sdcard), c.getString(R.string.download_error_insufficient_sdcard))
				.contains(ShadowToast.getTextOfLatestToast()));

		// Menu.FIRST switches the list into delete mode. Rows 0 and 1, albums 9001 and 3001, are
		// ticked, then removed through the confirm dialog's positive button.
		shadowOf(c).clickMenuItem(Menu.FIRST);
		((CheckBox) row(c, 0).findViewById(R.id.delete_checkbox)).setChecked(true);
		((CheckBox) row(c, 1).findViewById(R.id.delete_checkbox)).setChecked(true);
		c.findViewById(R.id.button_delete).performClick();
		click((AlertDialog) latestDialog("the delete dialog"), DialogInterface.BUTTON_POSITIVE);
		showing(c, 2);
		assertEquals("River of Stars", title(c, 0));
		// Two collections remain, each still with one file in the directory.
		assertEquals(2, files());
		assertFalse(QYFunctionUtils.hasCollection(app(), "9001"));

		// Menu.FIRST + 5 on row 0 deletes that single collection, 2001, leaving 1001.
		c.onContextItemSelected(HistoryTest.contextItem(Menu.FIRST + 5, 0));
		showing(c, 1);
		assertEquals("Harbour Lights", title(c, 0));

		// Menu.FIRST + 1 clears everything after confirmation, leaving no rows and no files.
		shadowOf(c).clickMenuItem(Menu.FIRST + 1);
		click((AlertDialog) latestDialog("the clear dialog"), DialogInterface.BUTTON_POSITIVE);
		showing(c, 0);
		assertEquals(0, files());
		assertFalse(QYFunctionUtils.hasCollection(app(), "1001"));
	}

	/** Collects 22 albums and shows the first page of 20 with its "more" row. */
	private static CollectionActivity twoPages() {
		// Ids 7101 to 7122 make 22 collections: a first page of 20 plus the more row gives 21
		// adapter rows.
		String[] ids = new String[22];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = String.valueOf(7101 + i);
		}
		collect(ids);
		return showing(Robolectric.buildActivity(CollectionActivity.class).setup().get(), 21);
	}

	@Test
	public void theMoreRowLoadsTheNextPageUntilAllAreShown() {
		CollectionActivity c = twoPages();
		// Row 20 is the more row, titled with text_getmore.
		assertEquals(c.getString(R.string.text_getmore), title(c, 20));
		// Deleting a shown row leaves 19 collections plus the more row, now at 19. Tapping it
		// loads the rest, so 21 collections show and the last is Funny Pets 1.
		c.onContextItemSelected(HistoryTest.contextItem(Menu.FIRST + 5, 0));
		showing(c, 20);
		shadowOf(list(c)).performItemClick(19);
		showing(c, 21);
		assertEquals("Funny Pets 1", title(c, 20));
	}

	@Test
	public void aSecondTapOnTheMoreRowWhileItsPageLoadsAddsThePageOnce() {
		CollectionActivity c = twoPages();
		// Both taps land before the page arrives. After the count changes and a settle there are
		// exactly 22 rows, so the page was added once and no more row is left.
		shadowOf(list(c)).performItemClick(20);
		shadowOf(list(c)).performItemClick(20);
		waitFor("the next page", () -> list(c).getAdapter().getCount() != 21);
		settle(300);
		assertEquals(22, list(c).getAdapter().getCount());
		assertEquals("Funny Pets 1", title(c, 21));
	}
}
