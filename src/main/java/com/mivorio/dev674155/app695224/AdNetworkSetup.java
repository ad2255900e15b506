/*
 * Provides an empty static setup hook, so a call to initialize has no effect.
 */
package com.mivorio.dev674155.app695224;

/**
 * One-time setup of the ad networks' SDKs, run before MobileAds starts.
 */
final class AdNetworkSetup {
    static void initialize() {
        // The ad sources here are the project's no-op ones; they need no SDK setup.
    }
}
