/*
 * Keeps the banner settings as static state. initialize copies the enabled flag from AdManager,
 * sets the default percents and derives from them which networks take part. prepare runs
 * initialize on first use only. Both next*Ad methods hand out the same instance on every call, and
 * the lifecycle hooks do nothing.
 */
package com.mivorio.dev674155.app695224;

import android.app.Activity;

/**
 * Banner networks and the percents AdManager rolls against: a roll below primaryPercent picks the
 * primary network, otherwise a roll below secondaryPercent picks the secondary one. The networks
 * here are the project's no-op sources, which show nothing.
 */
final class BannerManager {
    static boolean enabled;
    static boolean primaryDisabled;
    static boolean secondaryEnabled;
    static int primaryPercent;
    static int secondaryPercent;
    /**
     * Banner events since the current ad was picked; AdManager resets it on each pick.
     */
    static int count;

    private static final BannerAdBase primaryAd = new NoOpBannerAd();
    private static final BannerAdBase secondaryAd = new NoOpNativeAd();
    private static boolean initialized;

    static void initialize() {
        // Read only here, so a later change in AdManager.isEnabled is not seen until initialize
        // runs again.
        enabled = AdManager.isEnabled();
        // With 70 and 100, rolls 0 to 69 pick the primary and rolls 70 to 99 pick the secondary, a
        // 70/30 split.
        primaryPercent = 70;
        secondaryPercent = 100;
        // Must follow any change to the percents, since both flags are derived from them.
        refreshState();
        initialized = true;
    }

    /**
     * Called before a banner is picked; sets the defaults if initialize has not run yet.
     */
    static void prepare() {
        if (!initialized) {
            initialize();
        }
    }

    /**
     * A network with no share of the rolls is left out.
     */
    static void refreshState() {
        primaryDisabled = primaryPercent <= 0;
        // Example: 70 and 70 leave the secondary no range of rolls, so it is off.
        secondaryEnabled = secondaryPercent > primaryPercent;
    }

    static BannerAdBase nextPrimaryAd() {
        return primaryAd;
    }

    static BannerAdBase nextSecondaryAd() {
        return secondaryAd;
    }

    static int getNetworkCount() {
        // With the defaults this gives 2; with primaryPercent 0 and secondaryPercent 100 it gives
        // 1.
        return (primaryDisabled ? 0 : 1) + (secondaryEnabled ? 1 : 0);
    }

    // The no-op sources hold no ad view to pause, resume or release.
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
