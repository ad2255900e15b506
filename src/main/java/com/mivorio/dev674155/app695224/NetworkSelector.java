package com.mivorio.dev674155.app695224;

import java.util.ArrayList;
import java.util.List;

/**
 * Rotates through the interstitial networks. No interstitial network is built into this app, so
 * the list is empty and AdManager is handed null.
 */
final class NetworkSelector {
    static final List<InterstitialHelperBase> helpers = new ArrayList<>();
    private static int next;

    static void initialize() {
        next = 0;
    }

    static InterstitialHelperBase nextInterstitialHelper() {
        if (helpers.isEmpty()) {
            return null;
        }
        return helpers.get(next++ % helpers.size());
    }
}
