/*
 * Posting dialog that sets a 20000 request timeout, gives a network-aware error message and skips
 * duplicate requests. isPosting and LAST_REQUEST_URL are static, so every instance shares them.
 * request sets both, and dismissing the dialog or calling resetNet clears the busy flag so the
 * same URL can be sent again.
 */
package com.elvator.music.post;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;

public class MusicAsyncPostDialog extends AsyncPostDialog implements DialogInterface.OnDismissListener {
    private static String LAST_REQUEST_URL;
    private static boolean isPosting;
    private final Context context;

    static {
        isPosting = false;
    }

    public void resetNet() {
        isPosting = false;
    }

    public MusicAsyncPostDialog(Activity context, String title, String content) {
        super(context, title, content);
        this.context = context;
        this.requestTimeOut = 20000;
    }

    /**
     * The network counts as available when either the mobile or the Wi-Fi NetworkInfo reports
     * isAvailable. A missing ConnectivityManager counts as unavailable.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivity = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        }
        NetworkInfo mobNetInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobNetInfo != null && mobNetInfo.isAvailable()) {
            return true;
        }
        NetworkInfo wifiNetInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetInfo == null || !wifiNetInfo.isAvailable()) {
            return false;
        }
        return true;
    }

    public String getPostError(int code) {
        // Only code 1001 with no mobile or Wi-Fi network gets the local no-network message; every
        // other case uses the parent's text.
        if (code != 1001 || isNetworkAvailable()) {
            return super.getPostError(code);
        }
        return "当前没有可用的网络，请检查网络连接后再试";
    }

    public void onDismiss(DialogInterface dialog) {
        Log.d("--------------request dialog onDismiss");
        isPosting = false;
    }

    public void request(String destUrl, IAsyncPostTask task) {
        // Registering this dialog as its own dismiss listener is what clears isPosting once the
        // dialog is dismissed.
        setOnDismissListener(this);
        // A repeated request for the same URL is skipped while one is still running
        if (!isPosting || !destUrl.equals(LAST_REQUEST_URL)) {
            // A different URL is sent even while another request is marked as posting, and it
            // becomes the new LAST_REQUEST_URL.
            isPosting = true;
            LAST_REQUEST_URL = destUrl;
            super.request(destUrl, task);
        }
    }
}
