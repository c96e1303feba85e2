/*
 * Exposes a local SQLite database of four tables (album, search history, collection, download)
 * through a content provider under the "qyvideo" authority. Each public URI constant maps to a
 * table code through the static UriMatcher. Insert, query, update and delete switch on that code
 * to pick the table. The inner helper opens qyvideo.db at schema version 5: it creates every table
 * on first open, and on upgrade it checks existing tables against the expected CREATE statements.
 * Update and delete find their table and selection through one shared static out-parameter guarded
 * by a lock, and every successful write notifies observers of the request URI.
 */
package com.velreren.video.hd.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class QYVideoDataProvider extends ContentProvider {
	private static String TAG = "VideoBrowser";
	private OpenDatabaseHelper mOpenHelper;
	public static final String AUTHORITY = "qyvideo";
	public static final String TABLE_ALBUM = "album";
	public static final String TABLE_SEARCHHISTORY = "searchhistory";
	public static final String TABLE_COLLECTION = "collection";
	public static final String TABLE_DOWNLOAD = "download";
	/**
	 * Each content URI is the bare table path under the authority, and these are the only forms
	 * registered with URI_MATCHER. A URI with an extra segment, such as the row URI that insert
	 * returns, matches nothing and is rejected by every operation.
	 */
	public static final Uri ALBUM_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + TABLE_ALBUM);
	public static final Uri SEARCHHISTORY_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + TABLE_SEARCHHISTORY);
	public static final Uri COLLECTION_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + TABLE_COLLECTION);
	public static final Uri DOWNLOAD_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + TABLE_DOWNLOAD);
	private static final UriMatcher URI_MATCHER;
	/**
	 * Match codes returned by URI_MATCHER. The switches in insert, query and getTableAndWhere all
	 * list these same four codes, and any other value, including UriMatcher.NO_MATCH, ends in an
	 * exception.
	 */
	private static final int ALBUM = 100;
	private static final int SEARCHHISTORY = 103;
	private static final int COLLECTION = 104;
	private static final int DOWNLOAD= 105;
	/**
	 * Projection naming every album column, twenty-one in all. The quoted literals have no Album
	 * constant but must keep the same spelling as in both album CREATE statements below.
	 */
	public static final String[] COLUMNS_ALBUM = { Album._ID,
			Album.ALBUM_ID, Album.CATEGORY_ID,
			"episodecount", "name", "img",
			"isplayed", Album.ISOVERSEA, Album.TV_ID,
			Album.URL, Album.TV_NAME, "playorder",
			Album.STARTPLAY_TIME, Album.PLAY_POSITION, Album.LAST_ORDER,
			Album.USER, Album.SYNCHRO, Album.TV_DURATION, Album.START_TIME,
			Album.END_TIME, Album.TERMINAL_ID };
	public static final String[] COLUMNS_SEARCHHISTORY = { "_id",
			SearchHistoryColumns.SEARCHHISTORY };
	public static final String[] COLUMNS_COLLECTION = { Collection._ID,
			Collection.ALBUM_ID, Collection.CREATE_TIME };
	public static final String[] COLUMNS_DOWNLOAD = { DownLoad._ID,
			DownLoad.ALBUMID, DownLoad.TVID, DownLoad.TV_NAME, DownLoad.URL,
			DownLoad.CREATE_TIME, DownLoad.FINISH, DownLoad.RATE,
			DownLoad.PATH, DownLoad.STATE };
	/**
	 * Passing this as the projection makes query return a single row holding the number of rows
	 * that match the selection.
	 */
	public static final String[] COLUMNS_COUNT = { "count(*)" };

	static {
		// With NO_MATCH as the root code, match returns -1 for any URI not added below.
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI(AUTHORITY, TABLE_ALBUM, ALBUM);
		URI_MATCHER.addURI(AUTHORITY, TABLE_SEARCHHISTORY, SEARCHHISTORY);
		URI_MATCHER.addURI(AUTHORITY,TABLE_COLLECTION,COLLECTION);
		URI_MATCHER.addURI(AUTHORITY,TABLE_DOWNLOAD,DOWNLOAD);
	}

	/**
	 * Column names of the album table, used both as ContentValues keys and as projection entries.
	 */
	public interface Album {
		String _ID = "_id";
		String ALBUM_ID = "albumid";
		String CATEGORY_ID = "categoryid";
		String TV_ID = "tvid";
		String TV_NAME = "tvname";
		String URL = "url";
		String LAST_ORDER = "lastorder";
		String USER = "user";
		String SYNCHRO = "synchro";
		String ISOVERSEA = "isoversea";
		String TV_DURATION = "tvduration";
		String START_TIME = "starttime";
		String END_TIME = "endtime";
		String STARTPLAY_TIME = "startplaytime";
		String PLAY_POSITION = "playposition";
		String TERMINAL_ID = "terminalid";

	}

	public interface SearchHistoryColumns {
		String SEARCHHISTORY = "searchhistory";
	}

	public interface Collection {
		String _ID = "_id";
		String ALBUM_ID = "albumid";
		String CREATE_TIME = "createTime";
	}

	public static interface DownLoad {
		String _ID = "_id";
		String ALBUMID = "albumid";
		String TVID = "tvid";
		String TV_NAME = "tvname";
		String URL = "url";
		String CREATE_TIME = "createtime";
		String FINISH = "finish";
		String RATE = "rate";
		String PATH = "path";
		String STATE = "state";

		/**
		 * Integer values stored in the download table's state column; only these two are defined
		 * here.
		 */
		interface State {
			int WAIT = 0;
			int PAUSE = 1;
		
		}
	}

	/**
	 * Boolean flags as the strings "1" and "0". The BOOLEAN columns below get numeric affinity in
	 * SQLite, so comparing one of them with "1" in a selection matches a stored 1.
	 */
	public static interface Flag {
		String _TRUE = "1";
		String _FALSE = "0";
	}

	/**
	 * Owns the on-disk database. SQLiteOpenHelper calls onCreate the first time the file is opened
	 * and onUpgrade when the stored version is below DATABASE_VERSION, each inside a transaction
	 * it manages.
	 */
	private final class OpenDatabaseHelper extends SQLiteOpenHelper {

		private static final String DATABASE_NAME = "qyvideo.db";
		/**
		 * Raising this number is what triggers onUpgrade on devices that already hold an older
		 * qyvideo.db.
		 */
		private static final int DATABASE_VERSION = 5;

		OpenDatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTables(db);
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// These four statements must stay identical, character for character, to the ones in
			// createTables. The loop below compares them with the text SQLite stored when each
			// table was created, so any difference, even in spacing, counts as a schema change.
			final String CREATE_TABLE_ALBUM = "CREATE TABLE " + TABLE_ALBUM
					+ " (" + Album._ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + Album.ALBUM_ID
					+ " TEXT," + "name" + " TEXT, "
					+ Album.CATEGORY_ID + " TEXT, " + "img"
					+ " TEXT," + "isplayed" + " INTEGER,"
					+ Album.ISOVERSEA + " INTEGER," + Album.TV_ID + " TEXT,"
					+ "episodecount" + " INTEGER," + Album.TV_NAME
					+ " TEXT," + Album.URL + " TEXT,"
					+ "playorder" + " INTEGER,"
					+ Album.STARTPLAY_TIME + " INTEGER," + Album.PLAY_POSITION
					+ " INTEGER," + Album.LAST_ORDER + " BOOLEAN,"
					+ Album.USER + " BOOLEAN," + Album.SYNCHRO + " BOOLEAN,"
					+ Album.TV_DURATION + " INTEGER," + Album.START_TIME
					+ " INTEGER," + Album.END_TIME + " INTEGER,"
					+ Album.TERMINAL_ID + " INTEGER" + ")";

			final String CREATE_TABLE_COLLECTION = "CREATE TABLE "
					+ TABLE_COLLECTION + "(" + Collection._ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ Collection.ALBUM_ID + " TEXT," + Collection.CREATE_TIME
					+ " INTEGER)";
			final String CREATE_TABLE_SEARCHHISTORY = "CREATE TABLE "
					+ TABLE_SEARCHHISTORY + "(" + "_id"
					+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ SearchHistoryColumns.SEARCHHISTORY + " TEXT)";
			final String CREATE_TABLE_DOWNLOAD = "CREATE TABLE "
					+ TABLE_DOWNLOAD + "(" + DownLoad._ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT ,"
					+ DownLoad.ALBUMID + " TEXT ," + DownLoad.TVID
					+ " TEXT," + DownLoad.TV_NAME + " TEXT,"
					+ DownLoad.URL + " TEXT," + DownLoad.CREATE_TIME
					+ " INTEGER," + DownLoad.FINISH + " BOOLEAN,"
					+ DownLoad.RATE + " TEXT," + DownLoad.PATH
					+ " TEXT," + DownLoad.STATE + " INTEGER)";
			Map<String, String> createSql = new HashMap<String, String>();
			createSql.put(TABLE_ALBUM, CREATE_TABLE_ALBUM);
			createSql.put(TABLE_COLLECTION, CREATE_TABLE_COLLECTION);
			createSql.put(TABLE_DOWNLOAD, CREATE_TABLE_DOWNLOAD);
			createSql.put(TABLE_SEARCHHISTORY, CREATE_TABLE_SEARCHHISTORY);

			// sqlite_master keeps the original CREATE text of every table, including internal ones
			// such as android_metadata and sqlite_sequence. Those names are absent from createSql,
			// so they are left untouched.
			Cursor infoT = db.rawQuery(
					"select name,sql from sqlite_master where type = 'table';",
					null);
			if (infoT != null) {
				while (infoT.moveToNext()) {
					String name = infoT.getString(infoT.getColumnIndex("name"));
					String sql = infoT.getString(infoT.getColumnIndex("sql"));
					String localSql = createSql.get(name);
					if (localSql != null) {
						// A table whose stored definition differs is dropped and rebuilt empty,
						// and its rows are lost. For example, an album table created without the
						// terminalid column is replaced by a fresh one with all twenty-one
						// columns.
						if (!localSql.equals(sql)) {
							db.execSQL("DROP TABLE IF EXISTS " + name);
							db.execSQL(localSql);
						}
						// Removing the entry marks the table as present, whether it was kept or
						// rebuilt, so the final loop creates only tables the old file never had.
						createSql.remove(name);
					}
				}
				infoT.close();
			}
			// Whatever remains names tables missing from the old file; if no collection table
			// exists yet, for instance, it is created here.
			for (Map.Entry<String, String> entry : createSql.entrySet()) {
				db.execSQL(entry.getValue());
			}
		}

		/**
		 * Runs only from onCreate on a brand-new file, so plain CREATE TABLE without IF NOT EXISTS
		 * cannot collide with existing tables.
		 */
		private void createTables(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_ALBUM + " (" + Album._ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + Album.ALBUM_ID
					+ " TEXT," + "name" + " TEXT, "
					+ Album.CATEGORY_ID + " TEXT, " + "img"
					+ " TEXT," + "isplayed" + " INTEGER,"
					+ Album.ISOVERSEA + " INTEGER," + Album.TV_ID + " TEXT,"
					+ "episodecount" + " INTEGER," + Album.TV_NAME
					+ " TEXT," + Album.URL + " TEXT,"
					+ "playorder" + " INTEGER,"
					+ Album.STARTPLAY_TIME + " INTEGER," + Album.PLAY_POSITION
					+ " INTEGER," + Album.LAST_ORDER + " BOOLEAN,"
					+ Album.USER + " BOOLEAN," + Album.SYNCHRO + " BOOLEAN,"
					+ Album.TV_DURATION + " INTEGER," + Album.START_TIME
					+ " INTEGER," + Album.END_TIME + " INTEGER,"
					+ Album.TERMINAL_ID + " INTEGER" + ")");
			db.execSQL("CREATE TABLE " + TABLE_SEARCHHISTORY + "("
					+ "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ SearchHistoryColumns.SEARCHHISTORY + " TEXT)");
			db.execSQL("CREATE TABLE " + TABLE_COLLECTION + "("
					+ Collection._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ Collection.ALBUM_ID + " TEXT," + Collection.CREATE_TIME
					+ " INTEGER)");
			db.execSQL("CREATE TABLE " + TABLE_DOWNLOAD + "(" + DownLoad._ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT ," + DownLoad.ALBUMID
					+ " TEXT ," + DownLoad.TVID + " TEXT,"
					+ DownLoad.TV_NAME + " TEXT," + DownLoad.URL + " TEXT,"
					+ DownLoad.CREATE_TIME + " INTEGER," + DownLoad.FINISH
					+ " BOOLEAN," + DownLoad.RATE + " TEXT,"
					+ DownLoad.PATH + " TEXT," + DownLoad.STATE
					+ " INTEGER)");
		}
	}

	@Override
	public boolean onCreate() {
		// Only builds the helper; the database file is opened on the first getWritableDatabase
		// call made by a data operation.
		mOpenHelper = new OpenDatabaseHelper(getContext());
		return false;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		final int match = URI_MATCHER.match(uri);
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// sGetTableAndWhereParam is one static instance shared by update and delete across all
		// threads. Filling it and reading its table and where must happen under this lock, or
		// another call could overwrite the values in between.
		synchronized (sGetTableAndWhereParam) {
			getTableAndWhere(uri, match, selection, sGetTableAndWhereParam);
			int count = db.delete(sGetTableAndWhereParam.table,
					sGetTableAndWhereParam.where, selectionArgs);
			// Observers are notified even when count is zero.
			getContext().getContentResolver().notifyChange(uri, null);
			return count;
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		final int match = URI_MATCHER.match(uri);
		Uri resultUri = null;
		long rowId;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		switch (match) {
		case ALBUM:
			// A null ContentValues returns null without touching the database or notifying
			// observers; the same holds in each case below.
			if (initialValues == null) {
				return resultUri;
			}
			rowId = db.insert(TABLE_ALBUM, Album.ALBUM_ID, initialValues);

			if (rowId > 0) {
				resultUri = ContentUris.withAppendedId(ALBUM_URI, rowId);
			}
			break;

		case SEARCHHISTORY:
			if (initialValues == null) {
				return resultUri;
			}
			rowId = db.insert(TABLE_SEARCHHISTORY, "_id",
					initialValues);
			if (rowId > 0) {
				resultUri = ContentUris.withAppendedId(SEARCHHISTORY_URI, rowId);
			}
			break;
		case COLLECTION:
			if (initialValues == null) {
				return resultUri;
			}
			rowId = db.insert(TABLE_COLLECTION, "_id", initialValues);
			if (rowId > 0) {
				resultUri = ContentUris.withAppendedId(COLLECTION_URI, rowId);
			}
			break;
		case DOWNLOAD:
			if (initialValues == null) {
				return resultUri;
			}
			rowId = db.insert(TABLE_DOWNLOAD, "_id", initialValues);
			if (rowId > 0) {
				resultUri = ContentUris.withAppendedId(DOWNLOAD_URI, rowId);
			}
			break;
		// An unmatched URI raises UnsupportedOperationException here, while query throws
		// IllegalStateException for the same case.
		default: {
			throw new UnsupportedOperationException("Invalid URI " + uri);
		}
		}
		// Notification goes to the table URI the caller passed, not the new row URI, and only when
		// the insert succeeded.
		if (resultUri != null) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return resultUri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (URI_MATCHER.match(uri)) {
		case ALBUM:
			qb.setTables(TABLE_ALBUM);
			break;
		case SEARCHHISTORY:
			qb.setTables(TABLE_SEARCHHISTORY);
			break;
		case COLLECTION:
			qb.setTables(TABLE_COLLECTION);
			break;
		case DOWNLOAD:
			qb.setTables(TABLE_DOWNLOAD);
			break;
		default:
			throw new IllegalStateException("Unknown URL: " + uri.toString());
		}
		// Reads also go through getWritableDatabase. On the first call this opens the file and
		// runs onCreate or onUpgrade if needed.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		String groupBy = null;
		Cursor c = qb.query(db, projection, selection, selectionArgs, groupBy,
				null, sortOrder);
		if (c != null) {
			// Registering the request URI lets the cursor's observers receive the notifyChange
			// calls that insert, update and delete make on the same table URI.
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		final int match = URI_MATCHER.match(uri);
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// Same locking as delete: the shared out-parameter must be filled and read without another
		// thread running in between.
		synchronized (sGetTableAndWhereParam) {
			getTableAndWhere(uri, match, selection, sGetTableAndWhereParam);
			int count = db.update(sGetTableAndWhereParam.table, values,
					sGetTableAndWhereParam.where, selectionArgs);
			// Observers are notified even if no row changed.
			getContext().getContentResolver().notifyChange(uri, null);
			return count;
		}
	}

	/**
	 * Drops five tables by name, including category and tv, which no code in this class creates;
	 * the collection table is not among them.
	 */
	private final void dropTables(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALBUM);
		db.execSQL("DROP TABLE IF EXISTS " + "category");
		db.execSQL("DROP TABLE IF EXISTS " + "tv");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SEARCHHISTORY);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOAD);
	}

	/**
	 * One instance for the whole process, used as a scratch out-parameter by getTableAndWhere; see
	 * the locks in delete and update.
	 */
	static final GetTableAndWhereOutParameter sGetTableAndWhereParam = new GetTableAndWhereOutParameter();

	private static final class GetTableAndWhereOutParameter {
		public String table;
		public String where;
	}

	/**
	 * Maps a match code to its table and copies the caller's selection into out.where. No URI adds
	 * conditions of its own, so the local where stays null. out.where therefore ends up as the
	 * selection, or null when the selection is null or empty, and SQLite treats a null where as
	 * every row. For example, delete(ALBUM_URI, "", null) removes every album row.
	 */
	private void getTableAndWhere(Uri uri, int match, String selection,
			GetTableAndWhereOutParameter out) {
		String where = null;
		switch (match) {
		case ALBUM:
			out.table = TABLE_ALBUM;
			break;
		case SEARCHHISTORY:
			out.table = TABLE_SEARCHHISTORY;
			break;
		case COLLECTION:
			out.table = TABLE_COLLECTION;
			break;
		case DOWNLOAD:
			out.table = TABLE_DOWNLOAD;
			break;
		default:
			throw new UnsupportedOperationException("Unknown or unsupported URL: "
					+ uri.toString());
		}
		if (selection != null && !"".equals(selection)) {
			if (where != null && !"".equals(where)) {
				out.where = where + " AND (" + selection + ")";
			} else {
				out.where = selection;
			}
		} else {
			out.where = where;
		}
	}

}
