/*
 * Returns the given string resource when there is one, and otherwise the app's label from the
 * package manager.
 */
package com.mivorio.dev674155.app695224;

import android.content.Context;

/**
 * The name put into "listening to %s" when there is no track to name: the given string
 * resource, or the app's name when the screen passes none (-1 or 0).
 */
public class NowPlayingText {

    public static String getText(Context context, int textRes) {
        // 0 is never a valid resource id, so it is treated like -1.
        if (textRes != -1 && textRes != 0) {
            return context.getString(textRes);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
