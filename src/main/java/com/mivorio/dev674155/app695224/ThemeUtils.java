package com.mivorio.dev674155.app695224;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Reads attributes of a context's theme.
 */
final class ThemeUtils {
    /**
     * The theme's string for the attribute, or null if it has none.
     */
    static String getAttrString(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        String value = a.getString(0);
        a.recycle();
        return value;
    }

    /**
     * The resource id the theme gives the attribute, or 0 if it has none.
     */
    static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }
}
