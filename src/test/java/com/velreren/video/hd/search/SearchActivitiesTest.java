/*
 * Robolectric tests of the search tab, SearchMainActivity, and its result screen,
 * SearchResultActivity, run against the stub service's catalogue. The helpers read adapter texts,
 * tap grid items by their text and take the "searchKey" from the next started intent. The results
 * helper builds the result screen and waits for its label and first rows. Expected values come
 * from service.catalogue() at run time. Tests that change the proxy port or the catalogue's albums
 * put them back in finally blocks.
 */
package com.velreren.video.hd.search;

import static com.velreren.video.hd.channel.ChannelListActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.velreren.video.hd.AppTestBase;
import com.velreren.video.hd.R;
import com.velreren.video.hd.channel.ChannelListActivityTest;
import com.velreren.video.hd.data.QYVideoDataProvider;
import com.velreren.video.hd.data.VideoInfoPicker;
import com.velreren.video.hd.data.XMLDataParser;
import com.velreren.video.hd.detail.VideoDetailActivity;
import com.velreren.video.hd.meta.Album;
import com.velreren.video.hd.utils.QYFunctionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import me.cyvavan.vplayer.QYTSPlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.service.Catalogue;

/** Jobs 8 and 9: the search tab and its result list against the service's replacement. */
public class SearchActivitiesTest extends AppTestBase {

	/**
	 * Runs before each test. It parses the startup data only when the category cache is empty, and
	 * expects 0 from that parse.
	 */
	@Before
	public void loadCategories() {
		// The startup caches the categories, whose names the result rows show.
		if (new VideoInfoPicker().getCategorys().isEmpty()) {
			assertEquals(0, new VideoInfoPicker().parseFocusMainNew(app()));
		}
	}

	/**
	 * Casts each row view to TextView, so it suits adapters whose rows are bare TextViews. It
	 * passes a null parent.
	 */
	static List<String> texts(Adapter adapter) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			list.add(((TextView) adapter.getView(i, null, null)).getText().toString());
		}
		return list;
	}

	/**
	 * Settles first so the adapter reflects posted updates. The position is then looked up by text
	 * and passed as both the position and the id.
	 */
	static void tap(AdapterView<?> grid, String text) {
		settle(50);
		int i = texts(grid.getAdapter()).indexOf(text);
		grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
	}

	/**
	 * Consumes the next started intent and fails unless it targets SearchResultActivity.
	 */
	static String searched(SearchMainActivity tab) {
		Intent intent = nextStarted(tab);
		assertEquals(SearchResultActivity.class.getName(), intent.getComponent().getClassName());
		return intent.getStringExtra("searchKey");
	}

	/**
	 * Waits for either outcome of the hot-keyword fetch, a non-empty grid or the visible error
	 * tip, so the same helper serves the failing-fetch case.
	 */
	static SearchMainActivity openTab() {
		SearchMainActivity tab = Robolectric.buildActivity(SearchMainActivity.class).setup().get();
		waitFor("the hot keywords", () -> ((AdapterView<?>) tab.findViewById(R.id.grid_searchKey)).getCount() > 0
				|| tab.findViewById(R.id.search_key_error).getVisibility() == View.VISIBLE);
		return tab;
	}

	/**
	 * Settles before reading, so pending UI work on the history grid lands first.
	 */
	static List<String> history(SearchMainActivity tab) {
		settle(50);
		return texts(((AdapterView<?>) tab.findViewById(R.id.grid_search_history)).getAdapter());
	}

	@Test
	public void theSearchTabOffersHotKeysAndSuggestionsAndSearchesByTapButtonAndKeyboard() {
		SearchMainActivity tab = openTab();
		AdapterView<?> hot = (AdapterView<?>) tab.findViewById(R.id.grid_searchKey);
		// The two lists are compared as sets, so the order of the hot keywords is not checked.
		assertEquals(new HashSet<String>(service.catalogue().keywords), new HashSet<String>(texts(hot.getAdapter())));
		assertEquals(View.GONE, tab.findViewById(R.id.search_key_error).getVisibility());

		AutoCompleteTextView box = (AutoCompleteTextView) tab.findViewById(R.id.search_text);
		View button = tab.findViewById(R.id.search_button);
		View clear = tab.findViewById(R.id.imager_clear_search);
		// The search button is disabled while the box is empty; typing "mo" enables it and shows
		// the clear icon.
		assertFalse(button.isEnabled());
		box.setText("mo");
		assertTrue(button.isEnabled());
		assertEquals(View.VISIBLE, clear.getVisibility());
		waitFor("the suggestions", () -> box.getAdapter().getCount() > 0);
		// The suggestions must equal the catalogue's suggest("mo", 10) in order, which caps them
		// at ten.
		assertEquals(service.catalogue().suggest("mo", 10), texts(box.getAdapter()));
		String suggestion = texts(box.getAdapter()).get(0);
		// Calls the listener directly, as a pick from the dropdown would, with a null parent view.
		box.getOnItemClickListener().onItemClick(null, box.getAdapter().getView(0, null, null), 0, 0);
		assertEquals(suggestion, searched(tab));
		clear.performClick();
		assertEquals("", box.getText().toString());
		assertFalse(button.isEnabled());

		tap(hot, "Night Train");
		assertEquals("Night Train", searched(tab));
		box.setText("Lin Ke");
		button.performClick();
		assertEquals("Lin Ke", searched(tab));
		box.setText("Wei Ran");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("Wei Ran", searched(tab));
		// The history grid holds the earlier searches by now, so tapping its "Night Train" entry
		// searches that key again.
		tap((AdapterView<?>) tab.findViewById(R.id.grid_search_history), "Night Train");
		assertEquals("Night Train", searched(tab));

		// A touch on the page around the box puts the keyboard away.
		InputMethodManager keyboard = (InputMethodManager) tab.getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.showSoftInput(box, 0);
		assertTrue(shadowOf(keyboard).isSoftInputVisible());
		tab.findViewById(R.id.search_content_ScrollView).dispatchTouchEvent(MotionEvent.obtain(
				SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
	}

	@Test
	public void theHistoryKeepsOneRowPerKeyNewestFirstUntilCleared() {
		SearchMainActivity tab = openTab();
		TextView none = (TextView) tab.findViewById(R.id.search_history_key_no);
		assertEquals(View.VISIBLE, none.getVisibility());
		AutoCompleteTextView box = (AutoCompleteTextView) tab.findViewById(R.id.search_text);
		// The keys Moon Bay, Old Walls, Moon Bay, Sky Racers give the history Sky Racers, Moon
		// Bay, Old Walls. Repeating a key moves its row to the front instead of adding a second
		// row.
		for (String key : new String[] { "Moon Bay", "Old Walls", "Moon Bay", "Sky Racers" }) {
			box.setText(key);
			tab.findViewById(R.id.search_button).performClick();
			searched(tab);
		}
		assertEquals(List.of("Sky Racers", "Moon Bay", "Old Walls"), history(tab));
		assertEquals(View.GONE, none.getVisibility());

		tab.findViewById(R.id.search_history_clear).performClick();
		// The negative button leaves all three rows. The positive button empties the history and
		// shows the "none" text again.
		click((AlertDialog) latestDialog("the clear dialog"), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(3, history(tab).size());
		tab.findViewById(R.id.search_history_clear).performClick();
		click((AlertDialog) latestDialog("the clear dialog"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of(), history(tab));
		assertEquals(View.VISIBLE, none.getVisibility());
	}

	@Test
	public void aClosedTabNoLongerWatchesTheHistory() {
		// Counts the observers first, so any left by earlier tests don't matter. After the full
		// lifecycle the count must be back where it was.
		int watching = shadowOf(app().getContentResolver()).getContentObservers(QYVideoDataProvider.SEARCHHISTORY_URI).size();
		Robolectric.buildActivity(SearchMainActivity.class).setup().pause().stop().destroy();
		assertEquals(watching, shadowOf(app().getContentResolver()).getContentObservers(QYVideoDataProvider.SEARCHHISTORY_URI).size());
	}

	@Test
	public void withoutNetworkOrHotKeysTheTabShowsItsTip() {
		SearchMainActivity tab = openTab();
		View error = tab.findViewById(R.id.search_key_error);
		assertEquals(View.GONE, error.getVisibility());
		// -1 stands for no network. The search button and the keyboard action are both tried, and
		// neither opens a result screen or records history.
		setNetwork(-1);
		AutoCompleteTextView box = (AutoCompleteTextView) tab.findViewById(R.id.search_text);
		box.setText("Moon Bay");
		tab.findViewById(R.id.search_button).performClick();
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		settle(50);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertNull(shadowOf(tab).getNextStartedActivity());
		assertEquals(List.of(), history(tab));

		setNetwork(ConnectivityManager.TYPE_WIFI);
		// Changes the HTTP proxy port only while openTab runs, so the hot-keyword fetch fails
		// while the network reports Wi-Fi.
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1");
		try {
			tab = openTab();
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertEquals(View.VISIBLE, tab.findViewById(R.id.search_key_error).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.grid_searchKey).getVisibility());
	}

	static SearchResultActivity results(Intent intent) {
		SearchResultActivity screen = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
		// Waits for either form of the label, then for the rows. With no hits the list still fills
		// with recommendations, so the second wait also ends.
		waitFor("the results", () -> label(screen).startsWith("Found") || label(screen).equals("No results found"));
		waitFor("the rows", () -> list(screen).getCount() > 0);
		return screen;
	}

	static String label(SearchResultActivity screen) {
		return ((TextView) screen.findViewById(R.id.search_result_text)).getText().toString();
	}

	static ListView list(SearchResultActivity screen) {
		return (ListView) screen.findViewById(R.id.searchresult_list);
	}

	/**
	 * Takes the first count ids, or every id when there are fewer. For example, with 25 albums and
	 * a count of 20 it returns 20 ids; with 5 albums it returns 5.
	 */
	static List<String> ids(List<Catalogue.Album> albums, int count) {
		List<String> ids = new ArrayList<String>();
		for (Catalogue.Album a : albums.subList(0, Math.min(count, albums.size()))) {
			ids.add(a.id);
		}
		return ids;
	}

	@Test
	public void aSearchFromTheTabListsItsResultsByPagesAndOpensThem() {
		SearchMainActivity tab = openTab();
		((TextView) tab.findViewById(R.id.search_text)).setText("Funny Pets");
		tab.findViewById(R.id.search_button).performClick();
		SearchResultActivity screen = results(nextStarted(tab));
		ListView list = list(screen);
		List<Catalogue.Album> hits = service.catalogue().search("Funny Pets");
		assertEquals("Found " + hits.size() + " results", label(screen));
		// The first page holds 20 hits followed by a "-1" row. Clicking that row at position 20
		// fetches the next page, after which rows 1 to 40 show and the "-1" row is gone.
		List<String> first = ids(hits, 20);
		first.add("-1");
		assertEquals(first, rows(list));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(hits.get(0).title, ((TextView) row.findViewById(R.id.video_title)).getText().toString());
		// "Fun" is a category name from the data cached by loadCategories.
		assertEquals("Channel: Fun", ((TextView) row.findViewById(R.id.video_duration)).getText().toString());

		list.performItemClick(list.getAdapter().getView(20, null, list), 20, 20);
		waitFor("the second page", () -> !rows(list).contains("-1"));
		assertEquals(ids(hits, 40), rows(list));

		((TextView) screen.findViewById(R.id.search_text)).setText("Lin Ke");
		screen.findViewById(R.id.search_button).performClick();
		waitFor("the new search", () -> label(screen).startsWith("Found") && rows(list).size() > 0);
		assertEquals(ids(service.catalogue().search("Lin Ke"), 20), rows(list));
		// There is no "-1" row here, and the label's count matches the rows shown, so this search
		// fits on one page.
		assertEquals("Found " + rows(list).size() + " results", label(screen));

		// A row click opens the detail screen with the row's id as "qy_videoid". The play
		// indicator in row 2 starts the player with that row's album.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent detail = shadowOf(screen).getNextStartedActivity();
		assertEquals(VideoDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(rows(list).get(1), detail.getStringExtra("qy_videoid"));
		list.getAdapter().getView(2, null, list).findViewById(R.id.play_indicator).performClick();
		Intent play = shadowOf(screen).getNextStartedActivity();
		assertEquals(QYTSPlayer.class.getName(), play.getComponent().getClassName());
		assertEquals(rows(list).get(2), ((Album) play.getSerializableExtra("album")).getId());

		// A long press offers four actions; choosing "Add to favourites" must store row 0's album
		// as a collection.
		assertEquals(List.of("Play", "Add to favourites", "Details", "Download"), ChannelListActivityTest.longPress(list, 0));
		ChannelListActivityTest.choose("Add to favourites");
		assertTrue(QYFunctionUtils.hasCollection(screen, rows(list).get(0)));
	}

	@Test
	public void aNewSearchDuringAFetchListsItsOwnFirstPage() {
		SearchResultActivity screen;
		// The first search's reply waits at the parser while the second search starts.
		synchronized (XMLDataParser.getInstance()) {
			screen = Robolectric.buildActivity(SearchResultActivity.class,
					new Intent().putExtra("searchKey", "Funny Pets")).setup().get();
			Thread first = screen.mWorkerThread;
			// BLOCKED means the first worker is waiting for the monitor this block holds.
			waitFor("the first fetch", () -> first.getState() == Thread.State.BLOCKED);
			((TextView) screen.findViewById(R.id.search_text)).setText("Lin Ke");
			screen.findViewById(R.id.search_button).performClick();
		}
		// An effectively final copy, so the lambda can read it.
		SearchResultActivity shown = screen;
		waitFor("the new search", () -> label(shown).startsWith("Found") && rows(list(shown)).size() > 0);
		assertEquals(ids(service.catalogue().search("Lin Ke"), 20), rows(list(screen)));
	}

	@Test
	public void aLaterPageWithoutAlbumsKeepsTheRowsShown() {
		SearchResultActivity screen = results(new Intent().putExtra("searchKey", "Funny Pets"));
		ListView list = list(screen);
		List<Catalogue.Album> hits = service.catalogue().search("Funny Pets");
		List<Catalogue.Album> albums = new ArrayList<Catalogue.Album>(service.catalogue().albums);
		// The service drops the hits past the first page before the next one is asked for.
		service.catalogue().albums.removeAll(hits.subList(20, hits.size()));
		try {
			Thread first = screen.mWorkerThread;
			list.performItemClick(list.getAdapter().getView(20, null, list), 20, 20);
			// A page fetch runs on a new worker thread, so the wait is for a thread other than the
			// first that has ended.
			waitFor("the next page", () -> screen.mWorkerThread != first && !screen.mWorkerThread.isAlive());
			settle(50);
			// The first 20 rows must still be the first page; the min guards against a list that
			// is shorter than 20.
			assertEquals(ids(hits, 20), rows(list).subList(0, Math.min(20, rows(list).size())));
		} finally {
			// Puts back the catalogue's full album list for later tests.
			service.catalogue().albums.clear();
			service.catalogue().albums.addAll(albums);
		}
	}

	@Test
	public void aSearchWithoutHitsSaysNoneAndListsRecommendations() {
		SearchResultActivity screen = results(new Intent().putExtra("searchKey", "Zebra crossing"));
		assertEquals("No results found", label(screen));
		// With no hits the screen lists the 8 best albums by the catalogue's SORT_SCORE order.
		List<Catalogue.Album> best = new ArrayList<Catalogue.Album>(service.catalogue().albums);
		Catalogue.sort(best, Catalogue.SORT_SCORE, null);
		assertEquals(ids(best, 8), rows(list(screen)));
	}
}
