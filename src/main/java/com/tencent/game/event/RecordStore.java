/*
 * Stores byte-array records for a named key as rows of one SQLite table inside a single database
 * file, rms.db, under the directory that initPath sets; a meta table named rms lists every table
 * that open has created. open builds an instance, which opens the database, makes sure the meta
 * table exists, and then finds or creates and registers the key's table. addRecord, setRecord,
 * getRecord and getNumRecords work on that table until close sets the handle to null; after that,
 * every one of them except setRecord throws GameStateException, and setRecord does too once its
 * data arguments pass. initPath has to run before open or deleteTable, because with dirPath still
 * null the File built in ensureDirExists throws NullPointerException. deleteTable drops a key's
 * table and its meta row through its own short-lived connection.
 */
package com.tencent.game.event;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class RecordStore {

	/**
	 * Shared by all instances; holds the app's files directory once initPath has run.
	 */
	private static String dirPath = null;

	/**
	 * The key as given, placed directly into each SQL string as the table name.
	 */
	private String tableName = null;

	/**
	 * Open connection for this key; close sets it to null, and the record methods test for that.
	 */
	private SQLiteDatabase sqliteDB = null;

	private RecordStore(String key, boolean createIfNecessary) {
		// A null or empty key throws GameLoadException before any directory or database work.
		if (key == null || key.length() <= 0) {
			throw new GameLoadException();
		}

		ensureDirExists();

		// open database
		sqliteDB = SQLiteDatabase.openOrCreateDatabase(dirPath + "/rms.db", null);
		tableName = key;

		// create RMS Meta Table
		try {
			// A query that throws is read as a missing table; the cursor is closed right away so
			// the probe leaves nothing open.
			sqliteDB.rawQuery("SELECT * FROM rms", null).close();
		} catch (Exception e) {
			sqliteDB.execSQL("CREATE TABLE rms (name TEXT)");
		}

		// create RMS Table
		try {
			sqliteDB.rawQuery("SELECT * FROM " + tableName, null).close();
		} catch (Exception e) {
			// Without permission to create, the connection is closed before throwing, so no handle
			// is left open.
			if (!createIfNecessary) {
				sqliteDB.close();
				throw new GameNetException();
			}
			// An INTEGER PRIMARY KEY column is SQLite's rowid, so inserts that give no id get the
			// next rowid, starting at 1.
			sqliteDB.execSQL("CREATE TABLE " + tableName
					+ " (id INTEGER PRIMARY KEY,value COLLATE BINARY)");
			// Registers the new table in the meta table, which deleteTable later cleans up.
			sqliteDB.execSQL("INSERT INTO rms(name) VALUES(?)", new Object[] { tableName });
		}
	}

	public static void initPath() {
		dirPath = GLLib.appContext.getFilesDir().getPath();
	}

	public static RecordStore open(String key, boolean createIfNecessary) {
		return new RecordStore(key, createIfNecessary);
	}

	/**
	 * Uses its own connection, which finally closes even on failure; a failure in either statement
	 * becomes GameNetException, so a missing table leaves its meta row in place.
	 */
	public static void deleteTable(String key) {
		ensureDirExists();
		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openOrCreateDatabase(dirPath + "/rms.db", null);
			db.execSQL("DROP TABLE " + key);
			db.execSQL("DELETE FROM rms WHERE name=?", new Object[] { key });
		} catch (Exception e) {
			throw new GameNetException();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Returns -1 without inserting for a negative offset or a length of zero or less. The new id
	 * is read back as the id column of the last row a full-table query returns.
	 */
	public int addRecord(byte[] data, int offset, int length) {
		byte[] newData = null;
		if (sqliteDB == null) {
			throw new GameStateException();
		}
		if (offset < 0 || length <= 0) {
			return -1;
		}
		// Copies only for a slice: offset 2 and length 3 on a 10-byte array store bytes 2 to 4; a
		// whole-array call passes the caller's array itself.
		if (offset != 0 || length != data.length) {
			newData = new byte[length];
			for (int i = 0; i < length; i++) {
				newData[i] = data[offset + i];
			}
		} else {
			newData = data;
		}

		ContentValues value = new ContentValues();
		value.put("value", newData);

		int recordId = -1;
		try {
			sqliteDB.insert(tableName, null, value);
			Cursor cursor = sqliteDB.rawQuery("SELECT * FROM " + tableName, null);
			cursor.moveToLast();
			recordId = cursor.getInt(cursor.getColumnIndex("id"));
			cursor.close();
		} catch (Exception e) {
			throw new GameLoadException();
		}
		return recordId;
	}

	/**
	 * Returns silently for null data, a negative offset or a length of zero or less; an id with no
	 * row changes nothing and throws nothing.
	 */
	public void setRecord(int recordId, byte[] data, int offset, int length) {
		if (sqliteDB == null) {
			throw new GameStateException();
		}
		if (data == null || offset < 0 || length <= 0) {
			return;
		}
		byte[] newData = data;
		if (offset != 0 || length != data.length) {
			newData = new byte[length];
			System.arraycopy(data, offset, newData, 0, length);
		}

		ContentValues value = new ContentValues();
		value.put("value", newData);
		sqliteDB.update(tableName, value, "id=" + recordId, null);
	}

	/**
	 * A second call finds sqliteDB null and does nothing; a failure while closing becomes
	 * GameLoadException.
	 */
	public void close() {
		try {
			if (sqliteDB != null) {
				sqliteDB.close();
				sqliteDB = null;
			}
		} catch (Exception e) {
			throw new GameLoadException();
		}
	}

	/**
	 * Counts rows by running a full-table query and taking the cursor's row count.
	 */
	public int getNumRecords() {
		if (sqliteDB == null) {
			throw new GameStateException();
		}
		try {
			Cursor cursor = sqliteDB.rawQuery("SELECT * FROM " + tableName, null);
			int recordNum = cursor.getCount();
			cursor.close();
			return recordNum;
		} catch (Exception e) {
			throw new GameLoadException();
		}
	}

	public byte[] getRecord(int recordId) {
		byte[] record = null;
		if (sqliteDB == null) {
			throw new GameStateException();
		}
		// Rowids start at 1, so ids below 1 throw GameDataException; a valid id with no row
		// returns null.
		if (recordId <= 0) {
			throw new GameDataException();
		}
		try {
			Cursor cursor = sqliteDB.rawQuery("SELECT * FROM " + tableName + " WHERE id="
					+ recordId, null);
			if (cursor.moveToFirst()) {
				record = cursor.getBlob(cursor.getColumnIndex("value"));
			}
			cursor.close();
			return record;
		} catch (Exception e) {
			throw new GameLoadException();
		}
	}

	/**
	 * mkdir creates only the last directory level, and its result is not checked.
	 */
	private static void ensureDirExists() {
		File file = new File(dirPath);
		if (!file.exists()) {
			file.mkdir();
		}
	}
}
