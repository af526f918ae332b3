/*
 * SQLite helper for locally stored chat messages, kept in one table. Every row carries the email
 * of the account it belongs to, so several accounts on one phone keep separate histories.
 * addMessage appends a row. getMessage reads one conversation in the order it was saved, getNameId
 * folds all of an account's rows into one entry per partner, getNameById finds a display name, and
 * deletePerson removes a partner's rows. Null ids and emails go through nn and become "", because
 * SQLite selection arguments may not be null.
 */
package com.miraro.newclient2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

// the chat messages kept on the phone, one row a message
public class sqlData extends SQLiteOpenHelper {

	private static final String DB_NAME = "chatmessages.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "messages";

	// columns: _id gives the order the messages were saved in
	private static final String C_ROWID = "_id";
	private static final String C_ID = "id";             // the other user's id
	private static final String C_MYEMAIL = "myemail";   // the account the message belongs to
	private static final String C_NAME = "name";         // the other user's name
	private static final String C_MESSAGE = "message";
	private static final String C_WHO = "who";           // "i" sent by me, "o" received

	public sqlData(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
				+ C_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ C_ID + " TEXT, "
				+ C_MYEMAIL + " TEXT, "
				+ C_NAME + " TEXT, "
				+ C_MESSAGE + " TEXT, "
				+ C_WHO + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Changing DB_VERSION therefore deletes every stored message and recreates an empty table.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	// keys: id, myemail, name, message, who
	public void addMessage(HashMap<String, String> queryValues) {
		// The first call creates the database file and runs onCreate.
		SQLiteDatabase database = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(C_ID, queryValues.get("id"));
		values.put(C_MYEMAIL, queryValues.get("myemail"));
		values.put(C_NAME, queryValues.get("name"));
		values.put(C_MESSAGE, queryValues.get("message"));
		values.put(C_WHO, queryValues.get("who"));
		database.insert(TABLE, null, values);
	}

	// the conversation with otherId, oldest first, each one "who:message"; null when there is none
	public ArrayList<String> getMessage(String otherId, String myEmail) {
		ArrayList<String> messages = new ArrayList<String>();
		SQLiteDatabase database = this.getReadableDatabase();
		// _id comes from AUTOINCREMENT and only grows, so ascending _id gives the order in which
		// messages were saved.
		Cursor cursor = database.query(TABLE, new String[] { C_WHO, C_MESSAGE },
				C_ID + " = ? AND " + C_MYEMAIL + " = ?",
				new String[] { nn(otherId), nn(myEmail) },
				null, null, C_ROWID + " ASC");
		try {
			while (cursor.moveToNext()) {
				// A row with who "i" and message "hi" becomes "i:hi", which xmppAdapter splits at
				// the first colon.
				messages.add(cursor.getString(0) + ":" + cursor.getString(1));
			}
		} finally {
			cursor.close();
		}
		// Callers get null rather than an empty list and must check for it.
		if (messages.isEmpty()) {
			return null;
		}
		return messages;
	}

	// one map a conversation partner (keys names, ids, messages = the last message),
	// the newest conversation first; an empty list when there is none
	public ArrayList<HashMap<String, String>> getNameId(String myEmail) {
		LinkedHashMap<String, HashMap<String, String>> partners = new LinkedHashMap<String, HashMap<String, String>>();
		SQLiteDatabase database = this.getReadableDatabase();
		// Reading newest first makes the first row met for each id that partner's latest message.
		Cursor cursor = database.query(TABLE, new String[] { C_ID, C_NAME, C_MESSAGE },
				C_MYEMAIL + " = ?", new String[] { nn(myEmail) },
				null, null, C_ROWID + " DESC");
		try {
			while (cursor.moveToNext()) {
				String theId = cursor.getString(0);
				String theName = cursor.getString(1);
				String theMessage = cursor.getString(2);
				// Rows without a partner id are left out of the list.
				if (theId == null) {
					continue;
				}
				// A LinkedHashMap keeps the order in which partners were first met, which is
				// newest conversation first.
				HashMap<String, String> map = partners.get(theId);
				if (map == null) {
					map = new HashMap<String, String>();
					map.put("ids", theId);
					map.put("names", "");
					map.put("messages", theMessage == null ? "" : theMessage);
					partners.put(theId, map);
				}
				// the newest name saved for this user
				if (map.get("names").isEmpty() && theName != null && !theName.isEmpty()) {
					map.put("names", theName);
				}
			}
		} finally {
			cursor.close();
		}
		return new ArrayList<HashMap<String, String>>(partners.values());
	}

	// the newest name saved for this user id, "" when unknown
	public String getNameById(String id) {
		String theName = "";
		SQLiteDatabase database = this.getReadableDatabase();
		// Ordering by _id descending with a limit of 1 returns only the newest row that has a
		// non-empty name.
		Cursor cursor = database.query(TABLE, new String[] { C_NAME },
				C_ID + " = ? AND " + C_NAME + " IS NOT NULL AND " + C_NAME + " <> ''",
				new String[] { nn(id) },
				null, null, C_ROWID + " DESC", "1");
		try {
			if (cursor.moveToFirst()) {
				theName = cursor.getString(0);
			}
		} finally {
			cursor.close();
		}
		return theName == null ? "" : theName;
	}

	// deletes the whole conversation with this user
	public void deletePerson(String id) {
		SQLiteDatabase database = this.getWritableDatabase();
		// Only the partner id is matched, so the rows for this partner are deleted under every
		// account on the phone.
		database.delete(TABLE, C_ID + " = ?", new String[] { nn(id) });
	}

	private static String nn(String s) {
		return s == null ? "" : s;
	}

}
