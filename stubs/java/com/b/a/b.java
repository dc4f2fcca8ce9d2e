package com.b.a;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the outside analytics service (its client class, obfuscated as com.b.a.b). The real
 * one reports events and screen visits to a remote server; this one records them in order in
 * EVENTS and logs each with tag "Analytics".
 */
public class b {
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    protected b() {
    }

    /** An event, for example "Music_5". */
    public static void a(Context context, String eventId) {
        record("event " + eventId);
    }

    /** The activity leaves the screen (onPause). */
    public static void a(Activity activity) {
        record("pause " + activity.getClass().getSimpleName());
    }

    /** The activity comes to the screen (onResume). */
    public static void b(Activity activity) {
        record("resume " + activity.getClass().getSimpleName());
    }

    private static void record(String entry) {
        EVENTS.add(entry);
        Log.i("Analytics", entry);
    }
}
