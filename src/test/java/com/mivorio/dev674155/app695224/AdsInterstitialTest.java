package com.mivorio.dev674155.app695224;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsInterstitialTest {
    private int runs;

    @Test
    public void theAppsNetworkShowsNothingAndTheCallbackRunsOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StringBuilder logs = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdManager")) {
            logs.append(item.msg).append('\n');
        }
        assertTrue(logs.toString().contains("calling StandInInterstitialHelper.initializeInterstitial()"));
        assertFalse(logs.toString().contains("initializeInterstitial called without any ad network"));

        assertFalse(AdManager.showInterstitial2(activity, () -> runs++));
        assertEquals(1, runs);
        assertFalse(activity.getSharedPreferences("com.mivorio.dev674155.app695224.interstitial",
                Context.MODE_PRIVATE).contains("interstitialAdExpiration"));
    }
}
