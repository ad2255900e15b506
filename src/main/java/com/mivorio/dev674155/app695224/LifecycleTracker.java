package com.mivorio.dev674155.app695224;

import android.app.Activity;

/**
 * Tracks the activity in the foreground and how many activities are started.
 */
final class LifecycleTracker {
    static Activity foreground;
    static int startedCount;

    static void initialize() {
        foreground = null;
        startedCount = 0;
    }

    static void onActivityResumed(Activity activity) {
        foreground = activity;
    }

    static void onActivityPaused() {
        foreground = null;
    }

    static void onActivityStarted() {
        startedCount++;
    }

    static void onActivityStopped(Activity activity) {
        startedCount--;
    }

    static void onActivityDestroyed(Activity activity) {
        if (foreground == activity) {
            foreground = null;
        }
    }
}
