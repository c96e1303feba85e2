/*
 * Exercises the channel tile screen and the channel list against the test service's catalogue. The
 * tests cover paging, sorting, filtering through the panel, opening details or the player, the
 * long-press menu, and the no-data and error tips. Each check compares the list's row ids with the
 * ids the catalogue gives for the same category, leaf, name and sort, cut to the page size. The
 * helpers poll the main looper until loading ends, so every tap is followed by a wait before rows
 * are read.
 */
package com.velreren.video.hd.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velreren.video.hd.AppTestBase;
import com.velreren.video.hd.R;
import com.velreren.video.hd.data.VideoInfoPicker;
import com.velreren.video.hd.detail.VideoDetailActivity;
import com.velreren.video.hd.meta.Album;
import com.velreren.video.hd.utils.QYFunctionUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import me.cyvavan.vplayer.QYTSPlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.service.Catalogue;

/** Jobs 6 and 7: the channel tiles and the channel list against the service's replacement. */
public class ChannelListActivityTest extends AppTestBase {

	@Before
	public void loadCategories() {
		// The startup caches the categories (the channel names and the filter tree) once per process.
		if (new VideoInfoPicker().getCategorys().isEmpty()) {
			assertEquals(0, new VideoInfoPicker().parseFocusMainNew(app()));
		}
	}

	static ChannelListActivity open(int categoryId) {
		ChannelListActivity screen = Robolectric.buildActivity(ChannelListActivity.class,
				new Intent().putExtra("categoryId", categoryId)).setup().get();
		// The screen is returned only after the first page has loaded, so its rows can be read at
		// once.
		waitFor("the first page", () -> !isLoading(screen));
		return screen;
	}

	/** Lets the screen's delayed messages come due (the reload of page 1 waits 200 ms). */
	static boolean isLoading(ChannelListActivity screen) {
		// Each poll advances the main looper by 100 ms, so the 200 ms delayed reload comes due
		// after two polls.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// A row whose id is "0" counts as still loading, as does the screen's own loading flag.
		return screen.isDataLoading || rows(list(screen)).contains("0");
	}

	static ListView list(ChannelListActivity screen) {
		return (ListView) screen.findViewById(R.id.channel_list);
	}

	/** The ids of the list's rows, "-1" for the load-more row. */
	public static List<String> rows(ListView list) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ids.add(((Album) list.getAdapter().getItem(i)).getId());
		}
		return ids;
	}

	/**
	 * Walks the catalogue's whole list for these arguments in its own order and keeps the first
	 * count ids. For example, 25 matching albums with count 20 give the first 20.
	 */
	static List<String> expected(String category, String leaf, String name, String sort, int count) {
		List<String> ids = new ArrayList<String>();
		for (Catalogue.Album a : service.catalogue().list(category, leaf, name, sort, null)) {
			if (ids.size() < count) {
				ids.add(a.id);
			}
		}
		return ids;
	}

	/**
	 * Appends the load-more id to the same list and returns it, for pages that are expected to
	 * have more behind them.
	 */
	static List<String> withMore(List<String> ids) {
		ids.add("-1");
		return ids;
	}

	/** Taps the row at the position as the user does, on the view the list's adapter makes for it. */
	static View tap(ListView list, int position) {
		// A null convertView makes the adapter build a fresh row. The click passes the position as
		// the item id as well.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
		return row;
	}

	static void tapAndWait(ChannelListActivity screen, int viewId) {
		screen.findViewById(viewId).performClick();
		// The short settle lets the click's handling run before polling begins.
		settle(50);
		waitFor("the reloaded list", () -> !isLoading(screen));
	}

	/** Opens the filter panel and taps the leaf of that name under the subtype at that index. */
	static void filter(ChannelListActivity screen, int subType, String leaf) {
		// The button opens the panel, whose children alternate: the header of subtype i is child
		// 2i and its leaves are child 2i+1. So subtype 1 reads its leaves from child 3.
		screen.findViewById(R.id.channel_ipc_btn).performClick();
		ViewGroup panel = (ViewGroup) screen.findViewById(R.id.channel_ipc_contentview);
		ViewGroup leaves = (ViewGroup) panel.getChildAt(subType * 2 + 1);
		// The leaves are grouped in rows of text views. Labels are trimmed before comparing, and
		// the first match is clicked and then waited on.
		for (int r = 0; r < leaves.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) leaves.getChildAt(r);
			for (int i = 0; i < row.getChildCount(); i++) {
				if (((TextView) row.getChildAt(i)).getText().toString().trim().equals(leaf)) {
					row.getChildAt(i).performClick();
					settle(50);
					waitFor("the filtered list", () -> !isLoading(screen));
					return;
				}
			}
		}
		// No label in any row of that subtype matched.
		throw new AssertionError("no leaf " + leaf);
	}

	/** Long-presses the row at the position and gives the titles of the menu that comes up. */
	public static List<String> longPress(ListView list, int position) {
		// getChildAt counts only the visible children, so the position is made relative to the
		// first visible row. The long click must report that it was handled.
		assertTrue(list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick());
		settle(50);
		AlertDialog menu = (AlertDialog) latestDialog("the long-press menu");
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			titles.add(menu.getListView().getAdapter().getItem(i).toString());
		}
		return titles;
	}

	public static void choose(String title) {
		// Acts on whichever dialog came up last, so a menu must have been brought up just before.
		// The first item whose title matches is clicked by its index.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			if (menu.getListView().getAdapter().getItem(i).toString().equals(title)) {
				shadowOf(menu).clickOnItem(i);
				settle(50);
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	static String firstLeaf(ChannelListActivity screen, int subType) {
		// Reads the first label of the first leaf row under the subtype, using the same child
		// layout as filter.
		ViewGroup leaves = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.channel_ipc_contentview)).getChildAt(subType * 2 + 1);
		return ((TextView) ((ViewGroup) leaves.getChildAt(0)).getChildAt(0)).getText().toString().trim();
	}

	static String header(ChannelListActivity screen, int subType) {
		View header = ((ViewGroup) screen.findViewById(R.id.channel_ipc_contentview)).getChildAt(subType * 2);
		// Joins the tree-type and leaf-type texts with nothing between them, giving "By Type:
		// Clips" once the Clips leaf is chosen.
		return ((TextView) header.findViewById(R.id.ipc_treetype)).getText() + ""
				+ ((TextView) header.findViewById(R.id.ipc_leaftype)).getText();
	}

	@Test
	public void aTileOpensItsChannelWhichPagesSortsFiltersAndOpensItsAlbums() {
		ChannelTypeActivity tiles = Robolectric.buildActivity(ChannelTypeActivity.class).setup().get();
		// Each pair is a tile's view id and the categoryId its intent must carry. The loop keeps
		// the last intent, the Fun tile's category 7, and uses it to open the list.
		int[][] categories = { { R.id.movie, 1 }, { R.id.TV, 2 }, { R.id.record, 3 }, { R.id.cartoon, 4 },
				{ R.id.tourism, 9 }, { R.id.publicity, 11 }, { R.id.hd, -2 }, { R.id.fun, 7 } };
		Intent intent = null;
		for (int[] tile : categories) {
			tiles.findViewById(tile[0]).performClick();
			intent = nextStarted(tiles);
			assertEquals(ChannelListActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(tile[1], intent.getIntExtra("categoryId", 0));
		}
		ChannelListActivity screen = Robolectric.buildActivity(ChannelListActivity.class, intent).setup().get();
		ListView list = list(screen);
		waitFor("the first page", () -> !isLoading(screen));

		assertEquals("Fun", ((TextView) screen.findViewById(R.id.title_text)).getText().toString());
		// On this channel the score sort button is hidden. The first page is the catalogue's first
		// 20 under sort "5", plus the load-more row.
		assertEquals(View.GONE, screen.findViewById(R.id.sort_score_btn).getVisibility());
		assertEquals(withMore(expected("7", null, null, "5", 20)), rows(list));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("RooftopSessions", ((TextView) row.findViewById(R.id.video_title)).getText().toString());
		waitFor("the first cover", () -> new VideoInfoPicker().returnBitmapFromLocal(screen,
				((Album) list.getAdapter().getItem(0)).getCover()) != null);

		// Row 20 is the load-more row. After it the list holds 25 rows and no load-more row, so
		// category 7 ends on the second page.
		tap(list, 20);
		waitFor("the second page", () -> rows(list).size() == 25);
		assertEquals(expected("7", null, null, "5", 25), rows(list));

		// Switching to the rate sort reloads from page 1 with sort "0", and the filter below keeps
		// that sort.
		tapAndWait(screen, R.id.sort_rate_btn);
		assertEquals(withMore(expected("7", null, null, "0", 20)), rows(list));

		// Choosing Clips under subtype 0 narrows the list to leaf "701", and the header then shows
		// the chosen leaf.
		filter(screen, 0, "Clips");
		assertEquals(withMore(expected("7", "701", null, "0", 20)), rows(list));
		assertEquals("By Type: Clips", header(screen, 0));

		// Tapping a row opens details with the album id. Tapping a row's play indicator instead
		// starts the player with the Album itself as a serializable extra.
		tap(list, 0);
		Intent detail = shadowOf(screen).getNextStartedActivity();
		assertEquals(VideoDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(rows(list).get(0), detail.getStringExtra("qy_videoid"));

		list.getAdapter().getView(1, null, list).findViewById(R.id.play_indicator).performClick();
		Intent play = shadowOf(screen).getNextStartedActivity();
		assertEquals(QYTSPlayer.class.getName(), play.getComponent().getClassName());
		assertEquals(rows(list).get(1), ((Album) play.getSerializableExtra("album")).getId());

		String id = rows(list).get(0);
		// The second menu item switches between adding and removing the favourite, so the menu is
		// read again after each choice. Details starts the detail screen for the same album.
		assertEquals(List.of("Play", "Add to favourites", "Details", "Download"), longPress(list, 0));
		choose("Add to favourites");
		assertTrue(QYFunctionUtils.hasCollection(screen, id));
		assertEquals("Remove from favourites", longPress(list, 0).get(1));
		choose("Remove from favourites");
		assertFalse(QYFunctionUtils.hasCollection(screen, id));
		longPress(list, 0);
		choose("Details");
		assertEquals(id, shadowOf(screen).getNextStartedActivity().getStringExtra("qy_videoid"));
	}

	@Test
	public void aSourceOfCategory11IsFilteredByItsNameOnEveryPage() {
		ChannelListActivity screen = open(11);
		ListView list = list(screen);
		assertEquals(withMore(expected("11", null, null, "5", 20)), rows(list));
		// Subtype 1 is the source. Choosing a source resets the subject header to All and filters
		// by the source's name, passed as the name argument with no leaf.
		filter(screen, 1, "Northfield University");
		assertEquals("By Source: Northfield University", header(screen, 1));
		assertEquals("By Subject: All", header(screen, 0));
		assertEquals("All", firstLeaf(screen, 0));
		assertEquals("All", firstLeaf(screen, 1));
		assertEquals(withMore(expected("11", null, "Northfield University", "5", 20)), rows(list));
		tap(list, 20);
		// The second page is done once the load-more row is gone and more than 20 rows are shown.
		// The rows must then match the first 40 named albums with no load-more row.
		waitFor("the second page", () -> !rows(list).contains("-1") && rows(list).size() > 20);
		assertEquals(expected("11", null, "Northfield University", "5", 40), rows(list));

		// The sort keeps the name; the source's "all" leaf goes back to the whole category by id.
		tapAndWait(screen, R.id.sort_score_btn);
		assertEquals(withMore(expected("11", null, "Northfield University", "4", 20)), rows(list));
		filter(screen, 1, "All");
		// After choosing All under the source, the rows match the catalogue with an empty leaf and
		// no name.
		assertEquals(withMore(expected("11", "", null, "4", 20)), rows(list));
		filter(screen, 0, "Physics");
		// Only the first 20 rows are compared, so the check holds whether or not a load-more row
		// follows.
		assertEquals(expected("11", "1101", null, "4", 20), rows(list).subList(0, 20));

		// Downloading an album of several episodes offers its episodes, fetched from the service.
		longPress(list, 0);
		choose("Download");
		// The episode list is filled in after the dialog opens, so the latest dialog is polled
		// until it holds the list view. Its child count must equal the catalogue's episode count
		// for the first album.
		waitFor("the episode list", () -> ShadowDialog.getLatestDialog().findViewById(R.id.menu_episode_record_list) != null);
		ViewGroup episodes = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.menu_episode_record_list);
		assertEquals(service.catalogue().album(rows(list).get(0)).episodes.size(), episodes.getChildCount());
	}

	@Test
	public void anEmptyLeafShowsTheNoDataTipAndAFailedFetchTheErrorTip() {
		ChannelListActivity screen = open(9);
		TextView tip = (TextView) screen.findViewById(R.id.channellist_nodata_text);
		assertEquals(View.GONE, tip.getVisibility());
		// Category 9's first page is expected without a load-more row.
		assertEquals(expected("9", null, null, "5", 20), rows(list(screen)));
		filter(screen, 0, "Americas");
		// The empty Americas leaf shows the no-data text and hides the list; choosing Asia
		// afterwards brings the list back and hides the tip.
		assertEquals(View.VISIBLE, tip.getVisibility());
		assertEquals(screen.getString(R.string.msg_read_data_no), tip.getText().toString());
		assertEquals(View.GONE, list(screen).getVisibility());
		filter(screen, 0, "Asia");
		assertEquals(View.GONE, tip.getVisibility());
		assertEquals(expected("9", "901", null, "5", 20), rows(list(screen)));

		// Pausing the service makes the next fetch fail, which shows the error text in the same
		// tip.
		service.setPause("Closed");
		filter(screen, 0, "Europe");
		assertEquals(screen.getString(R.string.msg_read_data_error), tip.getText().toString());
		assertEquals(View.VISIBLE, tip.getVisibility());
	}
}
