package com.stats.tracker;

/**
 * Stand-in for the outside analytics service's event call under this package name: the same
 * class as com.analytics.agent.ActivityTracker.
 */
public final class ActivityTracker extends com.analytics.agent.ActivityTracker {
    private ActivityTracker() {
    }
}
