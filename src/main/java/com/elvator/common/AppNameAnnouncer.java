package com.elvator.common;

import android.app.Activity;
import android.content.Intent;

/**
 * Announces the app's name in the confirmation activity when the app is opened, until the user has
 * confirmed it once. The activity answers with request code 1000; the caller hands a RESULT_OK to
 * onConfirmed.
 */
public class AppNameAnnouncer {
    static final int REQUEST_CODE = 1000;

    private final String appName;
    private final Activity activity;

    public AppNameAnnouncer(String appName, Activity activity) {
        this.appName = appName;
        this.activity = activity;
    }

    private String key() {
        return "AppNameConfirmed_" + appName;
    }

    public void start() {
        if (!Preferences.getInstance().getBoolean(key(), false)) {
            Intent intent = new Intent(activity, DialogActivity.class);
            intent.putExtra("PromptString", appName);
            activity.startActivityForResult(intent, REQUEST_CODE);
        }
    }

    public void onConfirmed() {
        Preferences.getInstance().put(key(), true);
        Preferences.save();
    }
}
