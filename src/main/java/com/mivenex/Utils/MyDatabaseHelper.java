/*
 * Keeps string values by key in one SQLite table, "kv", created on first open with the key as
 * primary key; reads use a bound parameter, and writes replace any existing row, so each key holds
 * one value.
 */
package com.mivenex.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The key/value table behind DbUtil: one row per key.
 */
public class MyDatabaseHelper extends SQLiteOpenHelper {
	private static final String TABLE = "kv";

	public MyDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (key TEXT PRIMARY KEY, value TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * "" when the key is absent.
	 */
	public String getValue(String key) {
		return getValue(key, "");
	}

	/**
	 * def when the key is absent.
	 */
	public String getValue(String key, String def) {
		Cursor c = getReadableDatabase().rawQuery("SELECT value FROM " + TABLE + " WHERE key = ?", new String[]{key});
		try {
			// A row whose value column is NULL reads as def, the same as a missing key.
			if (c.moveToFirst() && !c.isNull(0))
				return c.getString(0);
			return def;
		} finally {
			c.close();
		}
	}

	/**
	 * Inserts the key or replaces its value.
	 */
	public void setValue(String key, String value) {
		ContentValues cv = new ContentValues();
		cv.put("key", key);
		cv.put("value", value);
		// CONFLICT_REPLACE drops the row that clashes on the primary key and inserts the new one,
		// so writing an existing key overwrites it instead of failing.
		getWritableDatabase().insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
