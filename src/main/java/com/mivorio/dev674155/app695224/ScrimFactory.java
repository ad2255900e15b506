/*
 * Makes a vertical gradient that runs from 60% black at the bottom to fully transparent at the
 * top.
 */
package com.mivorio.dev674155.app695224;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Builds the scrim laid under the banner when the screen has a background image.
 */
final class ScrimFactory {
    static Drawable createScrim() {
        return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0x99000000, 0x00000000});
    }
}
