package com.elvator.music.downloads;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Pair;

import com.elvator.music.DownloadProvider;
import com.elvator.music.MusicApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One row of DownloadProvider as the download engine works on it.
 */
public class DownloadInfo {
    private final DownloadService service;

    long id;
    String uri;
    String title;
    String packageName;
    /** The full path the task asked for. */
    String hint;
    /** 0: the file stream is opened for each chunk and closed after it. */
    int destination;
    /** The file written so far (_data), null before the first attempt. */
    String fileName;
    String mimeType;
    /** 490 set from outside cancels the running download. */
    volatile int status;
    /** 1 pauses the running download after the current chunk; read under this object's lock. */
    int pauseRequest;
    int retryCount;
    /** Delay before a retry in ms, 0 for the default back-off. */
    int retryAfter;
    long lastMod;
    String etag;
    long totalBytes;
    long currentBytes;
    boolean allowUnknownSize;
    boolean ignoreRange;
    /** Not empty: redirects are not followed. */
    String redirectBlocked;
    String storageHint;
    /** Request headers, one "Name: value" a line. */
    String headers;
    volatile boolean running;

    DownloadInfo(DownloadService service, Cursor c) {
        this.service = service;
        id = c.getLong(c.getColumnIndexOrThrow("_id"));
        uri = string(c, "uri");
        title = string(c, "title");
        packageName = string(c, "notificationpackage");
        hint = string(c, "hint");
        destination = c.getInt(c.getColumnIndexOrThrow("destination"));
        fileName = string(c, "_data");
        mimeType = string(c, "mimetype");
        status = c.getInt(c.getColumnIndexOrThrow("status"));
        pauseRequest = c.getInt(c.getColumnIndexOrThrow("control"));
        retryCount = c.getInt(c.getColumnIndexOrThrow("numfailed"));
        retryAfter = c.getInt(c.getColumnIndexOrThrow("method"));
        lastMod = c.getLong(c.getColumnIndexOrThrow("lastmod"));
        etag = string(c, "etag");
        totalBytes = c.getLong(c.getColumnIndexOrThrow("total_bytes"));
        currentBytes = c.getLong(c.getColumnIndexOrThrow("current_bytes"));
        allowUnknownSize = c.getInt(c.getColumnIndexOrThrow("no_integrity")) != 0;
        ignoreRange = c.getInt(c.getColumnIndexOrThrow("ignore_range")) != 0;
        redirectBlocked = string(c, "redirect_blocked");
        storageHint = string(c, "storage_hint");
        headers = string(c, "headers");
    }

    private static String string(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    public Uri getContentUri() {
        return ContentUris.withAppendedId(DownloadProvider.CONTENT_URI, id);
    }

    public Iterable<Pair<String, String>> getHeaders() {
        List<Pair<String, String>> list = new ArrayList<Pair<String, String>>();
        if (headers != null) {
            for (String line : headers.split("\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    list.add(Pair.create(line.substring(0, colon).trim(), line.substring(colon + 1).trim()));
                }
            }
        }
        return list;
    }

    /**
     * When the download has ended: a finished file gets the completion sound and is handed to the
     * media scanner, and the service looks at the rows again.
     */
    public void notifyCompleted() {
        Cursor c = service.getContentResolver().query(getContentUri(), new String[] { "status", "_data" }, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst() && c.getInt(0) == 200 && c.getString(1) != null) {
                    MusicApplication.playDownloadCompleteSound();
                    service.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                            .setData(Uri.fromFile(new File(c.getString(1)))));
                }
            } finally {
                c.close();
            }
        }
        service.requestUpdate();
    }

    /**
     * When this row should be started: a time in ms (now or later), or -1 for never.
     */
    long restartTime(long now, TimeSource timeSource) {
        if (pauseRequest == 1) {
            return -1;
        }
        switch (status) {
        case 190:
        case 192:
        case 193:
            return now;
        case 194:
            return lastMod + (retryAfter > 0 ? retryAfter : 30000L << Math.min(Math.max(retryCount - 1, 0), 10));
        case 195:
            return StorageUtils.isNetworkAvailable(timeSource) ? now : now + 30000;
        default:
            return -1;
        }
    }
}
