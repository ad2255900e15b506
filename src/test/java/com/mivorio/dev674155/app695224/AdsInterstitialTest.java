package com.mivorio.dev674155.app695224;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsInterstitialTest {
    static class FakeHelper extends InterstitialHelperBase {
        int mode = CallbackMode.AFTER_SHOW;
        boolean showWorks = true;
        int shown;
        int runsWhenShown = -1;

        @Override protected int currentState() { return mode; }
        @Override protected boolean loadAd(Activity activity) { shown++; runsWhenShown = runs; return showWorks; }
        @Override protected boolean canShow(Activity activity) { return true; }
        @Override protected boolean isLoaded() { return true; }
    }

    static int runs;
    private final Runnable callback = () -> runs++;
    private Activity activity;

    @Before
    public void setUp() {
        runs = 0;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        NetworkSelector.helpers.clear();
        AdManager.selectNextInterstitialNetwork2();
    }

    @Test
    public void withoutNetworkTheCallbackRunsOnce() {
        AdManager.selectNextInterstitialNetwork2();
        assertFalse(AdManager.showInterstitial2(activity, callback));
        assertEquals(1, runs);
    }

    @Test
    public void showsAgainOnlyAfterTheExpiration() {
        FakeHelper helper = new FakeHelper();
        NetworkSelector.helpers.add(helper);
        AdManager.selectNextInterstitialNetwork2();

        long before = System.currentTimeMillis();
        assertTrue(AdManager.showInterstitial2(activity, callback));
        assertEquals(1, runs);
        SharedPreferences prefs = activity.getSharedPreferences(
                "com.mivorio.dev674155.app695224.interstitial", Context.MODE_PRIVATE);
        long expiration = prefs.getLong("interstitialAdExpiration", 0);
        assertTrue(expiration >= before + 240000 && expiration <= System.currentTimeMillis() + 240000);

        assertFalse(AdManager.showInterstitial2(activity, callback));
        assertEquals(2, runs);
        assertEquals(1, helper.shown);

        prefs.edit().putLong("interstitialAdExpiration", System.currentTimeMillis() - 1).apply();
        assertTrue(AdManager.showInterstitial2(activity, callback));
        assertEquals(3, runs);
        assertEquals(2, helper.shown);
    }

    @Test
    public void callbackModesRunTheActionOnceAtTheirMoment() {
        FakeHelper helper = new FakeHelper();
        helper.mode = CallbackMode.BEFORE_SHOW;
        helper.showWithCallback(activity, callback);
        assertEquals(1, helper.runsWhenShown);
        assertEquals(1, runs);

        helper.mode = CallbackMode.AFTER_SHOW;
        helper.showWithCallback(activity, callback);
        assertEquals(1, helper.runsWhenShown);
        assertEquals(2, runs);

        helper.mode = CallbackMode.ON_DISMISS;
        helper.showWithCallback(activity, callback);
        assertEquals(2, runs);
        helper.onDismissed();
        helper.onClosed();
        assertEquals(3, runs);

        helper.mode = CallbackMode.ON_CLOSE;
        helper.showWithCallback(activity, callback);
        helper.onDismissed();
        assertEquals(3, runs);
        helper.onClosed();
        assertEquals(4, runs);

        helper.showWorks = false;
        helper.showWithCallback(activity, callback);
        assertEquals(5, runs);
    }
}
