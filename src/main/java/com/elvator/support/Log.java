package com.elvator.support;

/**
 * Debug log of the support library, under one tag.
 */
public class Log {
    private static final String TAG = "support";

    public static void d(String msg) {
        android.util.Log.d(TAG, String.valueOf(msg));
    }
}
