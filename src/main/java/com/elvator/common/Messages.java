package com.elvator.common;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.widget.Toast;

/**
 * Visible notices and the touch/key question that decides how prompts are worded.
 */
public class Messages {
    public static void show(Activity activity, String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    /** True when the device has a touch screen, false when it is worked by keys only. */
    public static boolean isTouchMode() {
        return Resources.getSystem().getConfiguration().touchscreen != Configuration.TOUCHSCREEN_NOTOUCH;
    }
}
