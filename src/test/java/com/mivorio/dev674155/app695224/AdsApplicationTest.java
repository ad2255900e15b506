package com.mivorio.dev674155.app695224;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdsApplicationTest {
    @Test
    public void applicationStartsAdsAndFollowsActivities() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
        assertTrue(BannerManager.enabled);
        assertEquals(70, BannerManager.primaryPercent);

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertSame(controller.get(), LifecycleTracker.foreground);
        assertEquals(1, LifecycleTracker.startedCount);
        controller.pause().stop().destroy();
        assertNull(LifecycleTracker.foreground);
        assertEquals(0, LifecycleTracker.startedCount);
    }
}
