/*
 * These are int constants, not an enum, so any int can be passed where a mode is expected.
 */
package com.mivorio.dev674155.app695224;

/**
 * When an interstitial helper runs the action it was handed: before the ad is shown, right after
 * it is shown, when it is dismissed, or when it is closed.
 */
final class CallbackMode {
    static final int BEFORE_SHOW = 0;
    static final int AFTER_SHOW = 1;
    static final int ON_DISMISS = 2;
    static final int ON_CLOSE = 3;
}
