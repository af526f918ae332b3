/*
 * SQLite helper holding a single table of pairs, each pairing a reported user with the account
 * that reported them. spamUser records a pair and getSpam checks whether one exists. The UNIQUE
 * constraint together with CONFLICT_IGNORE makes a repeated report do nothing, instead of adding a
 * duplicate row or raising an error. Both methods pass ids through nn, so a null id is stored and
 * looked up as "" and still matches the same row.
 */
package com.miraro.newclient2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// the users this account reported as spam; their messages are ignored
public class sqlData2 extends SQLiteOpenHelper {

	private static final String DB_NAME = "spamusers.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "spam";

	private static final String C_ROWID = "_id";
	private static final String C_OTHERID = "otherid";   // the reported user's id
	private static final String C_MYID = "myid";         // the id of the account that reported

	public sqlData2(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
				+ C_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ C_OTHERID + " TEXT, "
				+ C_MYID + " TEXT, "
				+ "UNIQUE (" + C_OTHERID + ", " + C_MYID + "))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Raising DB_VERSION clears every recorded report.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	public void spamUser(String otherId, String myId) {
		SQLiteDatabase database = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(C_OTHERID, nn(otherId));
		values.put(C_MYID, nn(myId));
		// When the pair already exists, the insert is skipped and returns -1 instead of throwing.
		database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	// true when myId has reported otherId
	public boolean getSpam(String otherId, String myId) {
		boolean isSpam = false;
		SQLiteDatabase database = this.getReadableDatabase();
		Cursor cursor = database.query(TABLE, new String[] { C_ROWID },
				C_OTHERID + " = ? AND " + C_MYID + " = ?",
				new String[] { nn(otherId), nn(myId) },
				null, null, null, "1");
		try {
			// moveToFirst is true exactly when at least one matching row exists.
			isSpam = cursor.moveToFirst();
		} finally {
			cursor.close();
		}
		return isSpam;
	}

	private static String nn(String s) {
		return s == null ? "" : s;
	}

}
