/*
 * Puts the clock and the connectivity check behind one object, which DownloadService creates in
 * onCreate and hands to restartTime and each DownloadThread.
 */
package com.elvator.music.downloads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The clock and the network state as the download engine sees them.
 */
public class TimeSource {
    private final Context context;

    public TimeSource(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // False when there is no connectivity service or no connected active network; restartTime
        // then delays a 195 row by 30 seconds.
        return info != null && info.isConnected();
    }
}
