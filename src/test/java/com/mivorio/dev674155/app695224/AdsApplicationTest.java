package com.mivorio.dev674155.app695224;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdsApplicationTest {
    @Test
    public void applicationStartsAdsAndFollowsActivities() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
        assertTrue(BannerManager.enabled);
        assertEquals(70, BannerManager.primaryPercent);

        Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();
    }
}
