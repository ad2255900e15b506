/*
 * initialize creates the one helper. Before it runs, nextInterstitialHelper returns null; after it
 * runs, the same instance every time.
 */
package com.mivorio.dev674155.app695224;

/**
 * Hands AdManager the interstitial network. The app has one, the stand-in that shows nothing, so
 * every selection gives it again.
 */
final class NetworkSelector {
    private static InterstitialHelperBase helper;

    static void initialize() {
        helper = new StandInInterstitialHelper();
    }

    static InterstitialHelperBase nextInterstitialHelper() {
        return helper;
    }
}
