/*
 * Defines the crash table schema and builds it through SQLiteOpenHelper, which calls onCreate on
 * first open and onUpgrade when the stored version is lower. CrashDataSource uses these column
 * names to insert, query, update and delete rows.
 */
package com.pelvevan.crash_logging;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CrashDbHelper extends SQLiteOpenHelper {

	// Database declarations
	private static final String DATABASE_NAME = "crash.db";
	/**
	 * Raising this number makes onUpgrade drop and recreate the table on the next open, which
	 * discards every stored report.
	 */
	private static final int DATABASE_VERSION = 7;
	static final String TAG = "CrashDbHelper";

	static final String TABLE_CRASH = "crash";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_TIME = "time";
	public static final String COLUMN_MESSAGE = "message";
	public static final String COLUMN_LOGCAT = "logcat";
	public static final String COLUMN_DEVICE_ID = "device_id";
	public static final String COLUMN_BUS_ID = "bus_id";
	public static final String COLUMN_APP_VERSION = "app_version";
	public static final String COLUMN_SENT = "sent";
	public static final String COLUMN_SENT_TIME = "sent_time";

	/**
	 * Only bus_id, device_id, app_version and sent_time accept null. A createUnsentCrash call with
	 * a null message or logcat is rejected by the not null constraints.
	 */
	private static final String DATABASE_CREATE = "create table " +
			TABLE_CRASH + "(" +
			COLUMN_ID + " integer primary key autoincrement, " +
			COLUMN_TIME + " integer not null," +
			COLUMN_MESSAGE + " text not null," +
			COLUMN_LOGCAT + " text not null," +
			COLUMN_BUS_ID + " text," +
			COLUMN_DEVICE_ID + " text," +
			COLUMN_APP_VERSION + " text," +
			COLUMN_SENT + " integer not null," +
			COLUMN_SENT_TIME + " integer" +
			");";

	public CrashDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
		Log.i(TAG, "Upgrading database from version " + oldVer + " to " + newVer + ", which will destroy all old data");
		// There is no migration: every upgrade, from any older version, removes the table and all
		// its rows before recreating it empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CRASH);
		onCreate(db);
	}
}
