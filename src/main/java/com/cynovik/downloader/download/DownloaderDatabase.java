/*
 * Stores downloads for FileDownloader and DownloadHelper in an SQLite database with two tables:
 * downloads holds one row per uid with url, post data, icon, folder, file name, size and status,
 * and threads holds one row per uid and thread id with the position that thread reached. Rows are
 * read back as ContentValues keyed by the COL_ names, which FileDownloader uses to rebuild a
 * download. One shared instance per application context serves every caller.
 */
package com.cynovik.downloader.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The downloads and the position each range thread reached, so a paused or interrupted
 * download resumes where it stopped and finished ones are known as done.
 */
public class DownloaderDatabase extends SQLiteOpenHelper {
	private static final String DB_NAME = "downloader.db";
	/**
	 * onUpgrade drops both tables, so raising this number loses every saved download and position.
	 */
	private static final int DB_VERSION = 1;
	private static final String TABLE_DOWNLOADS = "downloads";
	private static final String TABLE_THREADS = "threads";

	/**
	 * Package-visible so FileDownloader can read the ContentValues rows by these keys.
	 */
	static final String COL_UID = "uid";
	static final String COL_URL = "url";
	static final String COL_POST_DATA = "post_data";
	static final String COL_ICON = "icon";
	static final String COL_FILE_DIR = "file_dir";
	static final String COL_FILE_NAME = "file_name";
	static final String COL_FILE_SIZE = "file_size";
	static final String COL_STATUS = "status";
	private static final String COL_THREAD_ID = "thread_id";
	private static final String COL_POSITION = "position";

	private static DownloaderDatabase sInstance = null;
	private final Context mContext;

	private DownloaderDatabase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		mContext = context;
	}

	/**
	 * Kept per application context: a new helper is made only when the application context differs
	 * from the one held, so every caller in the app shares one helper.
	 */
	public static synchronized DownloaderDatabase getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (sInstance == null || sInstance.mContext != app) {
			sInstance = new DownloaderDatabase(app);
		}
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_DOWNLOADS + " (" + COL_UID + " TEXT PRIMARY KEY, " + COL_URL + " TEXT, "
				+ COL_POST_DATA + " TEXT, " + COL_ICON + " TEXT, " + COL_FILE_DIR + " TEXT, " + COL_FILE_NAME
				+ " TEXT, " + COL_FILE_SIZE + " INTEGER, " + COL_STATUS + " INTEGER)");
		// The uid and thread id together form the key, so savePosition replaces the earlier row of
		// the same thread instead of adding another.
		db.execSQL("CREATE TABLE " + TABLE_THREADS + " (" + COL_UID + " TEXT, " + COL_THREAD_ID + " INTEGER, "
				+ COL_POSITION + " INTEGER, PRIMARY KEY (" + COL_UID + ", " + COL_THREAD_ID + "))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOADS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_THREADS);
		onCreate(db);
	}

	void saveDownload(String uid, String url, String postData, String icon, String fileDir, String fileName,
			int fileSize, int status) {
		ContentValues values = new ContentValues();
		values.put(COL_UID, uid);
		values.put(COL_URL, url);
		values.put(COL_POST_DATA, postData);
		values.put(COL_ICON, icon);
		values.put(COL_FILE_DIR, fileDir);
		values.put(COL_FILE_NAME, fileName);
		values.put(COL_FILE_SIZE, fileSize);
		values.put(COL_STATUS, status);
		// With uid as primary key, saving a uid again replaces its whole row, status included.
		getWritableDatabase().insertWithOnConflict(TABLE_DOWNLOADS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	void updateStatus(String uid, int status) {
		ContentValues values = new ContentValues();
		values.put(COL_STATUS, status);
		// A uid without a row leaves the table unchanged.
		getWritableDatabase().update(TABLE_DOWNLOADS, values, COL_UID + " = ?", new String[] { uid });
	}

	ContentValues getDownload(String uid) {
		List<ContentValues> rows = query(COL_UID + " = ?", uid);
		// uid is the primary key, so there is at most one row; null when there is none.
		return rows.isEmpty() ? null : rows.get(0);
	}

	List<ContentValues> getDownloads(int status) {
		return query(COL_STATUS + " = ?", String.valueOf(status));
	}

	/**
	 * A null column list returns every column; each row is copied into ContentValues before the
	 * cursor is closed in the finally block.
	 */
	private List<ContentValues> query(String selection, String arg) {
		List<ContentValues> rows = new ArrayList<ContentValues>();
		Cursor cursor = getReadableDatabase().query(TABLE_DOWNLOADS, null, selection, new String[] { arg },
				null, null, null);
		try {
			while (cursor.moveToNext()) {
				ContentValues values = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, values);
				rows.add(values);
			}
		} finally {
			cursor.close();
		}
		return rows;
	}

	void deleteDownload(String uid) {
		getWritableDatabase().delete(TABLE_DOWNLOADS, COL_UID + " = ?", new String[] { uid });
		// Deleting the positions as well keeps a later restore of the same uid from resuming with
		// stale ones.
		deletePositions(uid);
	}

	void savePosition(String uid, int threadId, int position) {
		ContentValues values = new ContentValues();
		values.put(COL_UID, uid);
		values.put(COL_THREAD_ID, threadId);
		values.put(COL_POSITION, position);
		// Replacing keeps one row per thread with the latest position it reported.
		getWritableDatabase().insertWithOnConflict(TABLE_THREADS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * thread id to the absolute file position the thread reached
	 */
	Map<Integer, Integer> getPositions(String uid) {
		Map<Integer, Integer> positions = new HashMap<Integer, Integer>();
		Cursor cursor = getReadableDatabase().query(TABLE_THREADS, new String[] { COL_THREAD_ID, COL_POSITION },
				COL_UID + " = ?", new String[] { uid }, null, null, null);
		try {
			while (cursor.moveToNext()) {
				// Indexes 0 and 1 follow the order of the requested columns: thread id, then
				// position.
				positions.put(cursor.getInt(0), cursor.getInt(1));
			}
		} finally {
			cursor.close();
		}
		return positions;
	}

	void deletePositions(String uid) {
		getWritableDatabase().delete(TABLE_THREADS, COL_UID + " = ?", new String[] { uid });
	}
}
