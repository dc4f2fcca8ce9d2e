/*
 * Keeps the download list in one SQLite table and serves it through content-URI query, insert,
 * update and delete. A URI with a row id is narrowed to that row by where() and whereArgs(), which
 * must agree on putting "_id=?" and its argument first. Every write that changes rows notifies
 * CONTENT_URI, and every query cursor watches that same URI, so any open list sees each change. An
 * insert also fills lastmod when it is missing and starts DownloadService.
 */
package com.elvator.music;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.elvator.music.downloads.DownloadService;

/**
 * The download list: one row a download, written by CacheUtil and by the download engine. A new
 * row starts DownloadService. Status codes are HTTP-like: 190 pending, 192 running, 193 paused,
 * 194 waiting to retry, 195 waiting for network, 200 done, 4xx/5xx failed (490 cancelled).
 */
public class DownloadProvider extends ContentProvider {
    public static final String AUTHORITY = "com.elvator.music.tv.downloads";
    /**
     * This URI has one path segment and so means the whole table; ContentUris.withAppendedId adds
     * the second segment that where() reads as a row id.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/downloads");

    private static final String TABLE = "downloads";
    private SQLiteOpenHelper helper;

    /** A finished download, successful or not. */
    public static boolean isStatusCompleted(int status) {
        // Example: 200 and 404 count as completed; 192 running, 195 waiting for network and
        // anything from 300 to 399 do not.
        return (status >= 200 && status < 300) || (status >= 400 && status < 600);
    }

    public static boolean isStatusError(int status) {
        // 490 falls in this range, so a cancelled download counts as an error.
        return status >= 400 && status < 600;
    }

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "downloads.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The column defaults make a new row pending (190) with unknown size (total_bytes
                // -1) and nothing written yet, so a row holding only uri, title,
                // notificationpackage and hint is a complete new download; lastmod has no default
                // and is filled by insert().
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, title TEXT,"
                        + " notificationpackage TEXT, hint TEXT, destination INTEGER DEFAULT 0, _data TEXT, mimetype TEXT,"
                        + " status INTEGER DEFAULT 190, control INTEGER DEFAULT 0, numfailed INTEGER DEFAULT 0,"
                        + " method INTEGER DEFAULT 0, lastmod INTEGER, etag TEXT, total_bytes INTEGER DEFAULT -1,"
                        + " current_bytes INTEGER DEFAULT 0, no_integrity INTEGER DEFAULT 0, ignore_range INTEGER DEFAULT 0,"
                        + " redirect_blocked TEXT, storage_hint TEXT, headers TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** A row uri narrows the selection to that row. */
    private static String where(Uri uri, String selection) {
        // Fewer than two segments is the table URI, so the caller's selection is used as it is.
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        // The caller's selection is put in brackets so an OR in it cannot widen the row limit:
        // "status=200 OR status=490" becomes "_id=? AND (status=200 OR status=490)".
        return selection == null ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    /** The row id goes first, for the "_id=?" that where() puts first. */
    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2) {
            return selectionArgs;
        }
        // Example: for .../downloads/7 with arguments {"200"} the result is {"7", "200"}, matching
        // the order where() built.
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, n);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = helper.getReadableDatabase().query(TABLE, projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
        // The cursor watches the table URI rather than the row URI, because every write below
        // notifies only CONTENT_URI.
        c.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return uri.getPathSegments().size() < 2 ? "vnd.android.cursor.dir/download" : "vnd.android.cursor.item/download";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Works on a copy, so the lastmod added here does not change the caller's values.
        ContentValues row = new ContentValues(values);
        if (!row.containsKey("lastmod")) {
            row.put("lastmod", System.currentTimeMillis());
        }
        long id = helper.getWritableDatabase().insert(TABLE, null, row);
        // SQLiteDatabase.insert gives -1 on failure; then null is returned and neither a
        // notification nor a service start happens.
        if (id < 0) {
            return null;
        }
        Context context = getContext();
        context.getContentResolver().notifyChange(CONTENT_URI, null);
        // Runs after each successful insert; the uri argument is not used, so every row goes into
        // the one table.
        context.startService(new Intent(context, DownloadService.class));
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Observers are notified only when at least one row was removed; update() follows the same
        // rule.
        int count = helper.getWritableDatabase().delete(TABLE, where(uri, selection), whereArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(TABLE, values, where(uri, selection), whereArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        }
        return count;
    }
}
