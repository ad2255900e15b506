/*
 * Registers a lifecycle listener when the Application is created. The listener forwards each
 * activity's created, started, resumed, paused, stopped and destroyed events to the AdManager
 * static method of the same name, so every activity reaches AdManager without code of its own.
 * Only the activity is passed on; the saved-state Bundle of onActivityCreated is dropped.
 */
package com.mivorio.dev674155.app695224;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Base Application: hands every activity's lifecycle on to AdManager.
 */
public class AirBopApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                AdManager.onActivityCreated(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                AdManager.onActivityStarted(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                AdManager.onActivityResumed(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                AdManager.onActivityPaused(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                AdManager.onActivityStopped(activity);
            }

            // Left empty, so AdManager gets no call when an activity saves its state.
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                AdManager.onActivityDestroyed(activity);
            }
        });
    }
}
