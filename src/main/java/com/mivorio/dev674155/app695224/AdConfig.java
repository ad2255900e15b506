/*
 * Holds one shared, mutable banner settings object whose gravity defaults to bottom and
 * horizontally centred.
 */
package com.mivorio.dev674155.app695224;

import android.view.Gravity;

/**
 * Static ad configuration.
 */
final class AdConfig {
    static final BannerSettings bannerSettings = new BannerSettings();

    static final class BannerSettings {
        /** Gravity of the banner inside its holder. */
        int gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
    }
}
