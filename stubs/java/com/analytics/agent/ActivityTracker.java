package com.analytics.agent;

import android.content.Context;

/**
 * Stand-in for the outside analytics service's event call, as the app names it from several
 * packages (com.analytics.tracker, com.stats.event and com.stats.tracker subclass this one).
 * Events are recorded by com.b.a.b.
 */
public class ActivityTracker extends com.b.a.b {
    protected ActivityTracker() {
    }

    public static void onEvent(Context context, String eventId) {
        a(context, eventId);
    }

    public static void trackEvent(Context context, String eventId) {
        a(context, eventId);
    }
}
