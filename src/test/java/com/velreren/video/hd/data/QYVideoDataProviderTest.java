/*
 * Checks the qyvideo content provider through the application's ContentResolver: the album play
 * history, the search history, the collection kept by QYFunctionUtils, the download table and an
 * unknown path. Each test inserts rows and reads them back with the projections, selections and
 * sort orders the screens pass. Row counts go through the count helper.
 */
package com.velreren.video.hd.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import com.velreren.video.hd.meta.Album;
import com.velreren.video.hd.utils.QYFunctionUtils;
import com.velreren.video.hd.utils.QYUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The qyvideo provider's four tables, used through a ContentResolver the way the screens use them. */
@RunWith(RobolectricTestRunner.class)
public class QYVideoDataProviderTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();

	private int count(Uri uri, String where) {
		// Queries with the count projection and reads the single integer in the first column of
		// the first row. The cursor is closed before returning.
		Cursor c = resolver.query(uri, QYVideoDataProvider.COLUMNS_COUNT, where, null, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void albumHistoryGivesTheLatestPlayOfTheUserScope() {
		// Rows 0 and 1 belong to user 0 with start times 1000 and 1001. Row 2 belongs to user 1
		// with start time 1002.
		for (int i = 0; i < 3; i++) {
			ContentValues v = new ContentValues();
			v.put("albumid", "501");
			v.put("tvid", "tv" + i);
			v.put("user", i == 2 ? 1 : 0);
			v.put("startplaytime", 1000 + i);
			v.put("playposition", 60000 * i);
			resolver.insert(QYVideoDataProvider.ALBUM_URI, v);
		}
		// QYFunctionUtils.playVideo's resume query: the newest row of this scope only.
		Cursor c = resolver.query(QYVideoDataProvider.ALBUM_URI, QYVideoDataProvider.COLUMNS_ALBUM,
				"user=0 AND albumid=501", null, "startplaytime DESC limit 1");
		// The limit rides in the sort order. Of the two user-0 rows the later start time, 1001,
		// wins, so tv1 comes back as the only row.
		assertTrue(c.moveToFirst());
		assertEquals("tv1", c.getString(c.getColumnIndex("tvid")));
		assertEquals(1, c.getCount());
		c.close();
		ContentValues sync = new ContentValues();
		sync.put("synchro", 1);
		// Only row 2 has user 1, so marking it synchronised updates exactly one row. The delete
		// then removes all three rows of album 501.
		assertEquals(1, resolver.update(QYVideoDataProvider.ALBUM_URI, sync, "user=1", null));
		assertEquals(1, count(QYVideoDataProvider.ALBUM_URI, "synchro=1 AND user=1"));
		assertEquals(3, resolver.delete(QYVideoDataProvider.ALBUM_URI, "albumid=501", null));
	}

	@Test
	public void searchHistoryIsReadNewestFirstAndCleared() {
		for (String key : new String[] { "first", "second" }) {
			ContentValues v = new ContentValues();
			v.put("searchhistory", key);
			resolver.insert(QYVideoDataProvider.SEARCHHISTORY_URI, v);
		}
		assertTrue(QYFunctionUtils.hasSearchHistory(context));
		// Sorting by _id descending puts the later insert first, and column 1 holds the search
		// text.
		Cursor c = resolver.query(QYVideoDataProvider.SEARCHHISTORY_URI,
				QYVideoDataProvider.COLUMNS_SEARCHHISTORY, null, null, "_id desc");
		assertTrue(c.moveToFirst());
		assertEquals("second", c.getString(1));
		c.close();
		// Deleting with no selection empties the table, which hasSearchHistory then reports.
		resolver.delete(QYVideoDataProvider.SEARCHHISTORY_URI, null, null);
		assertFalse(QYFunctionUtils.hasSearchHistory(context));
	}

	@Test
	public void collectionKeepsOneRowPerAlbumAndAtMostAHundred() {
		// The startup keeps the collection directory in a static that outlives a test: this test's own is used.
		QYUtils.setCollectionDir(null);
		Album album = new Album("900");
		// Collecting the same album twice still leaves a single row.
		QYFunctionUtils.collection(context, album);
		QYFunctionUtils.collection(context, album);
		// The short sleep puts album 900's row earlier in time than the rows added next, so it
		// counts as the oldest.
		SystemClock.sleep(5);
		assertTrue(QYFunctionUtils.hasCollection(context, "900"));
		assertEquals(1, count(QYVideoDataProvider.COLLECTION_URI, null));
		// Albums 1001 to 1100 bring the total to 101 distinct albums. The cap of 100 drops 900,
		// the oldest.
		for (int i = 1; i <= 100; i++) {
			QYFunctionUtils.collection(context, new Album(String.valueOf(1000 + i)));
		}
		assertEquals(100, count(QYVideoDataProvider.COLLECTION_URI, null));
		assertFalse("the oldest is dropped", QYFunctionUtils.hasCollection(context, "900"));
		// 1100 is the last album added, and it is removed by its id.
		QYFunctionUtils.deleteCollection(context, "1100");
		assertFalse(QYFunctionUtils.hasCollection(context, "1100"));
	}

	@Test
	public void downloadRowsMoveFromQueuedToFinished() {
		ContentValues v = new ContentValues();
		v.put("albumid", "7");
		v.put("tvid", "77");
		v.put("tvname", "Episode 1");
		v.put("finish", 0);
		v.put("rate", "0");
		v.put("state", 0);
		// The insert returns the new row's URI under the download path.
		Uri row = resolver.insert(QYVideoDataProvider.DOWNLOAD_URI, v);
		assertTrue(row.toString().startsWith("content://qyvideo/download"));
		assertEquals(1, count(QYVideoDataProvider.DOWNLOAD_URI, "finish=0"));
		ContentValues done = new ContentValues();
		done.put("finish", 1);
		done.put("rate", "100");
		done.put("path", "/sdcard/Episode 1.mp4");
		// Updating by tvid with a bound argument moves the row from finish 0 to finish 1.
		resolver.update(QYVideoDataProvider.DOWNLOAD_URI, done, "tvid=?", new String[] { "77" });
		assertEquals(0, count(QYVideoDataProvider.DOWNLOAD_URI, "finish=0"));
		assertEquals(1, count(QYVideoDataProvider.DOWNLOAD_URI, "finish=1"));
	}

	@Test
	public void anUnknownTableIsRefused() {
		Uri unknown = Uri.parse("content://qyvideo/category");
		// A path outside the four tables makes query throw IllegalStateException and insert throw
		// UnsupportedOperationException.
		try {
			resolver.query(unknown, null, null, null, null);
			fail("query of an unknown table");
		} catch (IllegalStateException expected) {
		}
		try {
			resolver.insert(unknown, new ContentValues());
			fail("insert into an unknown table");
		} catch (UnsupportedOperationException expected) {
		}
	}
}
