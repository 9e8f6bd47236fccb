package com.pelvevan.crash_logging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the crash table. open() and close() hand the work to one background thread, in the order
 * called, and return at once. database stays null until the open task has run, and open flips only
 * afterwards, so check isOpen() before querying.
 */
public class CrashDataSource {
	private static String TAG = "CrashDataSource";
	// Database fields
	private SQLiteDatabase database;
	private CrashDbHelper dbHelper;
	private volatile boolean open = false;

	/**
	 * Order must match the indexes 0 to 8 read in cursorToCrash.
	 */
	private String[] allColumns = { CrashDbHelper.COLUMN_ID,
									CrashDbHelper.COLUMN_TIME,
									CrashDbHelper.COLUMN_MESSAGE,
									CrashDbHelper.COLUMN_LOGCAT,
									CrashDbHelper.COLUMN_BUS_ID,
									CrashDbHelper.COLUMN_DEVICE_ID,
									CrashDbHelper.COLUMN_APP_VERSION,
									CrashDbHelper.COLUMN_SENT,
									CrashDbHelper.COLUMN_SENT_TIME };

	public CrashDataSource(Context context) {
		dbHelper = new CrashDbHelper(context);
	}

	public void open() throws SQLException {
		OpenDbAsyncTask task = new OpenDbAsyncTask();
		task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void) null);
	}

	public void close() {
		CloseDbAsyncTask task = new CloseDbAsyncTask();
		task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void) null);
	}

	/**
	 * Inserts with sent=0 and a null sent time, then reads the row back so the returned Crash
	 * carries the generated id.
	 */
	public Crash createUnsentCrash(Long time, String message, String logcat, String device_id, String bus_id, String app_version) {
		ContentValues values = new ContentValues();
		values.put(CrashDbHelper.COLUMN_TIME, time);
		values.put(CrashDbHelper.COLUMN_MESSAGE, message);
		values.put(CrashDbHelper.COLUMN_LOGCAT, logcat);
		values.put(CrashDbHelper.COLUMN_BUS_ID, bus_id);
		values.put(CrashDbHelper.COLUMN_DEVICE_ID, device_id);
		values.put(CrashDbHelper.COLUMN_APP_VERSION, app_version);
		values.put(CrashDbHelper.COLUMN_SENT, 0);
		values.putNull(CrashDbHelper.COLUMN_SENT_TIME);
		long insertId = database.insert(CrashDbHelper.TABLE_CRASH, null,
				values);
		Cursor cursor = database.query(CrashDbHelper.TABLE_CRASH,
				allColumns, CrashDbHelper.COLUMN_ID + " = " + insertId, null, null, null, null);
		cursor.moveToFirst();
		Crash newCrash = cursorToCrash(cursor);
		cursor.close();
		return newCrash;
	}

	public void deleteCrash(Crash crash) {
		long id = crash.getId();
		System.out.println("Comment deleted with id: " + id);
		database.delete(CrashDbHelper.TABLE_CRASH, CrashDbHelper.COLUMN_ID
				+ " = " + id, null);
	}

	public List<Crash> getAllCrashes() {
		List<Crash> crashes = new ArrayList<Crash>();
		Cursor cursor = database.query(CrashDbHelper.TABLE_CRASH,
				allColumns, null, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Crash crash = cursorToCrash(cursor);
			crashes.add(crash);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return crashes;
	}

	public List<Crash> getUnsentCrashes() {
		List<Crash> crashes = new ArrayList<Crash>();
		// sent is written only as 0 or 1, and only the 0 rows match.
		String clause = CrashDbHelper.COLUMN_SENT + "=0";
		Cursor cursor = database.query(CrashDbHelper.TABLE_CRASH,
				allColumns, clause, null, null, null, null);
		if (!cursor.moveToFirst()) {
			// don't bother trying to read through the cursor if there's nothing to read
		} else {
			while (!cursor.isAfterLast()) {
				Crash crash = cursorToCrash(cursor);
				crashes.add(crash);
				try {
					cursor.moveToNext();
				} catch (Exception e) {
					Log.e(TAG, "Couldn't move to the next element in the cursor", e);
					break;
				}
			}
		}
		// make sure to close the cursor
		cursor.close();
		return crashes;
	}

	/**
	 * Returns a list of at most one report: the unsent one with the smallest time. The list is
	 * empty when none is unsent.
	 */
	public List<Crash> getOldestUnsentCrash() {
		List<Crash> crashes = new ArrayList<Crash>();
		String whereClause = CrashDbHelper.COLUMN_SENT + "=0";
		String orderBy = CrashDbHelper.COLUMN_TIME + " ASC";
		String limit = "1";
		Cursor cursor = database.query(CrashDbHelper.TABLE_CRASH,
				allColumns, whereClause, null, null, null, orderBy, limit);
		if (!cursor.moveToFirst()) {
			// don't bother trying to read through the cursor if there's nothing to read
		} else {
			while (!cursor.isAfterLast()) {
				Crash crash = cursorToCrash(cursor);
				crashes.add(crash);
				try {
					cursor.moveToNext();
				} catch (Exception e) {
					Log.e(TAG, "Couldn't move to the next element in the cursor", e);
					break;
				}
			}
		}
		// make sure to close the cursor
		cursor.close();
		return crashes;
	}

	/**
	 * Sets sent=1 and the given time on the row, stamps the same time on the passed object, and
	 * returns that object.
	 */
	public Crash messageSent(Crash crash, Long timeSent) {
		long id = crash.getId();
		String where = CrashDbHelper.COLUMN_ID + "=" + id;
		ContentValues values = new ContentValues();
		values.put(CrashDbHelper.COLUMN_SENT, 1);
		values.put(CrashDbHelper.COLUMN_SENT_TIME, timeSent);
		database.update(CrashDbHelper.TABLE_CRASH, values, where, null);
		crash.setTimeSent(timeSent);
		return crash;
	}

	public boolean isOpen() {
		return this.open;
	}

	/**
	 * Indexes follow allColumns; reordering either breaks the mapping.
	 */
	private Crash cursorToCrash(Cursor cursor) {
		Crash crash = new Crash();
		crash.setId(cursor.getLong(0));
		crash.setTime(cursor.getLong(1));
		crash.setMessage(cursor.getString(2));
		crash.setLogcat(cursor.getString(3));
		crash.setBus_id(cursor.getString(4));
		crash.setDevice_id(cursor.getString(5));
		crash.setApp_version(cursor.getString(6));
		// Any stored value other than 1 reads as not sent.
		Long isSent = cursor.getLong(7);
		crash.setSent(isSent == 1L);
		crash.setTimeSent(cursor.getLong(8));
		return crash;
	}

	private class OpenDbAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... param) {
			// do nothing if the Db is already open
			if ( isOpen() == false ) {
				database = dbHelper.getWritableDatabase();
			}
			// Set here, before a close queued behind this task runs; isOpen() stays false while
			// the database is still opening.
			open = true;
			return null;
		}
	}

	private class CloseDbAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... param) {
			// do nothing if the Db is already closed
			if ( isOpen() == true ) {
				dbHelper.close();
			}
			open = false;
			return null;
		}
	}
	
	/**
	 * Compares the crash time, not the sent time, against sentBefore. Unsent rows are always kept.
	 */
	public void cleanOldSentCrashes(Long sentBefore) {
		String whereClause = CrashDbHelper.COLUMN_TIME + "<" + sentBefore + " and " + CrashDbHelper.COLUMN_SENT + "=1";
		database.delete(CrashDbHelper.TABLE_CRASH, whereClause, null);
	}

}
