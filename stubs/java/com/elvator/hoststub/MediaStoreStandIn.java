/*
 * Stand-in for Android's media provider (authority "media"), a host program that Robolectric
 * does not have. It keeps audio rows, playlists and playlist members in SQLite so that
 * MediaScanner and the playlist screens run against it unchanged. Tests and the start register
 * it (Robolectric.setupContentProvider) and put songs in with addSong().
 */
package com.elvator.hoststub;

import java.io.File;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

public class MediaStoreStandIn extends ContentProvider {

    private static final int AUDIO = 1, AUDIO_ID = 2, PLAYLISTS = 3, PLAYLIST_ID = 4,
            MEMBERS = 5, MEMBER_ID = 6, FILES = 7, FILE_ID = 8;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI("media", "*/audio/media", AUDIO);
        MATCHER.addURI("media", "*/audio/media/#", AUDIO_ID);
        MATCHER.addURI("media", "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI("media", "*/audio/playlists/#", PLAYLIST_ID);
        MATCHER.addURI("media", "*/audio/playlists/#/members", MEMBERS);
        MATCHER.addURI("media", "*/audio/playlists/#/members/#", MEMBER_ID);
        MATCHER.addURI("media", "*/file", FILES);
        MATCHER.addURI("media", "*/file/#", FILE_ID);
        // Image uris share the files table, which has only _id and _data, unlike Android's media
        // provider, which keeps image rows with their own columns.
        MATCHER.addURI("media", "*/images/media", FILES);
        MATCHER.addURI("media", "*/images/media/#", FILE_ID);
    }

    /** Members joined with their audio rows, as the platform's members view shows them. */
    private static final String MEMBERS_VIEW = "(SELECT m._id AS _id, m.audio_id AS audio_id,"
            + " m.playlist_id AS playlist_id, m.play_order AS play_order, a._data AS _data,"
            + " a._display_name AS _display_name, a.artist AS artist, a.title AS title,"
            + " a._size AS _size FROM members m JOIN audio a ON a._id = m.audio_id)";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "media_standin.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT,"
                        + " _display_name TEXT, artist TEXT, title TEXT, _size INTEGER,"
                        + " duration INTEGER, mime_type TEXT, is_ringtone INTEGER)");
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT,"
                        + " _data TEXT, date_added INTEGER)");
                db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY, audio_id INTEGER,"
                        + " playlist_id INTEGER, play_order INTEGER)");
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** Puts a song file into the store the way the platform's scanner would. */
    public static Uri addSong(ContentResolver resolver, File file, String artist) {
        // Only the path, display name, artist and size are stored, so title, duration and
        // mime_type stay null, unlike the platform's scanner, which reads them from the file.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.SIZE, file.length());
        return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static String table(int match) {
        switch (match) {
        case AUDIO: case AUDIO_ID: return "audio";
        case PLAYLISTS: case PLAYLIST_ID: return "playlists";
        case MEMBERS: case MEMBER_ID: return "members";
        case FILES: case FILE_ID: return "files";
        default: throw new IllegalArgumentException("unknown uri");
        }
    }

    /** Narrows a selection to the row id or the playlist that the uri names. */
    private static String where(Uri uri, int match, String selection) {
        String scope = null;
        if (match == AUDIO_ID || match == PLAYLIST_ID || match == MEMBER_ID || match == FILE_ID) {
            scope = "_id = " + ContentUris.parseId(uri);
        } else if (match == MEMBERS) {
            scope = "playlist_id = " + Long.parseLong(uri.getPathSegments().get(3));
        }
        if (scope == null) {
            return selection;
        }
        return selection == null ? scope : scope + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = MATCHER.match(uri);
        String from = (match == MEMBERS || match == MEMBER_ID) ? MEMBERS_VIEW : table(match);
        Cursor cursor = helper.getReadableDatabase().query(from, projection,
                where(uri, match, selection), selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        ContentValues row = new ContentValues(values);
        if (match == MEMBERS) {
            row.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
        }
        long id = helper.getWritableDatabase().insert(table(match), null, row);
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (match == PLAYLISTS || match == PLAYLIST_ID) {
            db.delete("members", "playlist_id IN (SELECT _id FROM playlists WHERE "
                    + (where(uri, match, selection) == null ? "1" : where(uri, match, selection))
                    + ")", selectionArgs);
        }
        int count = db.delete(table(match), where(uri, match, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        int count = helper.getWritableDatabase().update(table(match), values,
                where(uri, match, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        Cursor cursor = query(uri, new String[] { "_data" }, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                throw new java.io.FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)),
                    ParcelFileDescriptor.parseMode(mode));
        } finally {
            cursor.close();
        }
    }

    @Override
    public String getType(Uri uri) {
        // Every uri gives no MIME type in this stub, unlike Android's media provider, which
        // returns a type for its audio and playlist uris.
        return null;
    }
}
