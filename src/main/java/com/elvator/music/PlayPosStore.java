/*
 * Keeps one saved playback position per key in the playPos table through a lazily created
 * process-wide instance. savePos deletes any existing row for the key before inserting, so writes
 * from this class leave at most one row per key. getPos returns 0 when nothing is stored, and each
 * call opens the database and closes it before returning.
 */
package com.elvator.music;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class PlayPosStore {
	private Context context = null;
	private PlayPosDbHelper dbHelper = null;

	private static PlayPosStore instance = null;
	private PlayPosStore(Context context) {
		this.context = context;
		dbHelper = new PlayPosDbHelper(this, this.context);
	}


	/**
	 * The context given on the first call is kept for the instance's life; contexts passed later
	 * are ignored.
	 */
	public static PlayPosStore getInstance(Context context) {
		if (instance == null) {
			instance = new PlayPosStore(context);
		}

		return instance;
	}

	public void removePos(String key) {
		// Null keys, empty keys and keys ending in "examplesoft" are never stored: removePos and
		// savePos ignore them, and getPos returns 0 for them.
		if ((key == null) || (key.length() <= 0) || ((key != null) && (key.endsWith("examplesoft")))) {
			return;
		}

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		if (db != null) {
			db.delete("playPos", "key=?", new String[]{key});
			db.close();
		}
	}

	public void savePos(String key, int pos) {
		if ((key == null) || (key.length() <= 0) || ((key != null) && (key.endsWith("examplesoft")))) {
			return;
		}

		removePos(key);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		if (db != null) {
			ContentValues values = new ContentValues();
			values.put("key", key);
			values.put("pos", Integer.valueOf(pos));
			db.insert("playPos", null, values);
			db.close();
		}
	}

	public int getPos(String path) {
		int ret = 0;

		if ((path == null) || (path.length() <= 0) || ((path != null) && (path.endsWith("examplesoft")))) {
			return 0;
		}

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		if (db != null) {

			Cursor cursor = db.query("playPos", new String[]{"key", "pos"}, "key= ?",
					new String[]{path}, null, null, null, null);

			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					ret = cursor.getInt(1);
				}

				cursor.close();
			}

			db.close();
		}

		return ret;
	}
}
