/*
 * Creates and versions the SQLite database music.db, whose single playPos table stores a playback
 * position per text key.
 */
package com.elvator.music;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class PlayPosDbHelper extends SQLiteOpenHelper {
	final PlayPosStore store;

	public PlayPosDbHelper(PlayPosStore store, Context context) {
		this(store, context, "music.db");
	}

	private PlayPosDbHelper(PlayPosStore store, Context context, String name) {
		super(context, name, null, 1);
		this.store = store;
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE playPos (_id INTEGER PRIMARY KEY,key VARCHAR(50), pos INTERGER)");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table, so every saved position is lost.
		db.execSQL("DROP TABLE IF EXISTS playPos;");
		onCreate(db);
	}
}
