/*
 * Every method is empty, so the calls AdManager forwards here have no effect and no call order
 * matters.
 */
package com.mivorio.dev674155.app695224;

import android.app.Activity;

/**
 * Receives the activity lifecycle events AdManager hands on; the app keeps nothing from them.
 */
final class LifecycleTracker {
    static void initialize() {
    }

    static void onActivityResumed(Activity activity) {
    }

    static void onActivityPaused() {
    }

    static void onActivityStarted() {
    }

    static void onActivityStopped(Activity activity) {
    }

    static void onActivityDestroyed(Activity activity) {
    }
}
