/*
 * Keeps one DownloadInfo per provider row in a map and rebuilds it in updateFromProvider, which
 * runs on the main looper after a start command, a provider change, a requestUpdate from a
 * download thread, or its own delayed task. A row whose thread is still running only gets its
 * control value refreshed. Any other row is read again and, when restartTime says it is due now,
 * set to 192 before a DownloadThread starts on it. A row gone from the provider gets status 490 on
 * its DownloadInfo. At most one pass stays queued, because each pass removes updateTask first and
 * posts it again only for the earliest wake-up.
 */
package com.elvator.music.downloads;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.elvator.fileaccess.IFileCallback;
import com.elvator.fileaccess.ISafeFileCallback;
import com.elvator.music.DownloadProvider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Watches DownloadProvider and runs a DownloadThread for each row that is due: new rows, rows
 * left running, paused rows that are no longer held, and retries when their time comes. It stops
 * itself when nothing runs or waits.
 */
public class DownloadService extends Service {
    /** File access through another process; nothing in this app provides one. */
    private static IFileCallback fileCallback;
    private static ISafeFileCallback safeFileCallback;

    /**
     * Keyed by _id. An entry whose running flag is set belongs to a live DownloadThread and is
     * kept as it is; any other entry is replaced on every pass. Entries leave the map only when
     * their row is gone.
     */
    private final Map<Long, DownloadInfo> downloads = new HashMap<Long, DownloadInfo>();
    private TimeSource timeSource;
    private Handler handler;
    private ContentObserver observer;
    /**
     * One shared Runnable, so removeCallbacks can drop a queued pass before another is scheduled.
     */
    private final Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            updateFromProvider();
        }
    };

    public static IFileCallback getFileCallback() {
        return fileCallback;
    }

    public static ISafeFileCallback getSafeFileCallback() {
        return safeFileCallback;
    }

    /** Files are written through the remote callbacks only when one is offered. */
    public static boolean isRemoteWriteEnabled() {
        return safeFileCallback != null || fileCallback != null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        timeSource = new TimeSource(this);
        // Observer callbacks, posted updates and delayed passes all run on the main thread, like
        // onStartCommand, so the map is only touched from that thread.
        handler = new Handler(Looper.getMainLooper());
        observer = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                updateFromProvider();
            }
        };
        // With descendants on, changes to single-row URIs (CONTENT_URI plus an id) also start a
        // pass.
        getContentResolver().registerContentObserver(DownloadProvider.CONTENT_URI, true, observer);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        updateFromProvider();
        // After the process is killed, the restarted command runs a pass, and restartTime returns
        // now for rows left at 190, 192 or 193.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(observer);
        handler.removeCallbacks(updateTask);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called from download threads; the rows are looked at again on the main thread. */
    void requestUpdate() {
        // Several posts collapse: the first pass to run removes the others that are still queued.
        handler.post(updateTask);
    }

    private void updateFromProvider() {
        handler.removeCallbacks(updateTask);
        long now = timeSource.currentTimeMillis();
        // Earliest time to look again; Long.MAX_VALUE means no wake-up is needed.
        long nextCheck = Long.MAX_VALUE;
        boolean running = false;
        Set<Long> seen = new HashSet<Long>();
        Cursor c = getContentResolver().query(DownloadProvider.CONTENT_URI, null, null, null, "_id");
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    long id = c.getLong(c.getColumnIndexOrThrow("_id"));
                    seen.add(id);
                    DownloadInfo info = downloads.get(id);
                    // The thread keeps working on this object, so only control is copied, under
                    // the lock the thread reads it with.
                    if (info != null && info.running) {
                        synchronized (info) {
                            info.pauseRequest = c.getInt(c.getColumnIndexOrThrow("control"));
                        }
                        running = true;
                        // The thread has written its end status and is about to stop: look again soon.
                        if (c.getInt(c.getColumnIndexOrThrow("status")) != 192) {
                            nextCheck = Math.min(nextCheck, now + 1000);
                        }
                        continue;
                    }
                    info = new DownloadInfo(this, c);
                    downloads.put(id, info);
                    // Example: status 194, numfailed 3, method 0, lastmod T gives T + (30000 << 2)
                    // = T + 120000; if that is later than now it only feeds nextCheck.
                    long start = info.restartTime(now, timeSource);
                    // -1 means paused or not restartable: the row stays in the map with no thread
                    // and no wake-up.
                    if (start < 0) {
                        continue;
                    }
                    if (start > now) {
                        nextCheck = Math.min(nextCheck, start);
                        continue;
                    }
                    // Running is set before the row update, so the observer pass that this update
                    // causes sees a live thread and does not start a second one.
                    info.status = 192;
                    info.running = true;
                    ContentValues values = new ContentValues();
                    values.put("status", 192);
                    getContentResolver().update(info.getContentUri(), values, null, null);
                    new DownloadThread(this, timeSource, info).start();
                    running = true;
                }
            } finally {
                c.close();
            }
        }
        // A row that was deleted cancels its download.
        for (Iterator<Map.Entry<Long, DownloadInfo>> it = downloads.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Long, DownloadInfo> entry = it.next();
            if (!seen.contains(entry.getKey())) {
                // The status field is volatile and shared with any running thread, which reads 490
                // as a cancel.
                entry.getValue().status = 490;
                it.remove();
            }
        }
        if (nextCheck != Long.MAX_VALUE) {
            // Example: a retry due in 120000 ms posts with that delay; a running row already past
            // 192 gives 1000.
            handler.postDelayed(updateTask, nextCheck - now);
        } else if (!running) {
            // A running thread keeps the service alive; when it ends, notifyCompleted calls
            // requestUpdate, and that later pass can stop the service.
            stopSelf();
        }
    }
}
