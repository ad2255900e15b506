package com.mivorio.dev674155.app695224;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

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

    /**
     * The context with the given style laid over its theme, e.g. the toolbar theme.
     */
    static Context resolveStyle(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /**
     * The theme's primary text colour: the colour of active controls on the toolbar.
     */
    static int getTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour: the colour of inactive controls, or the fallback.
     */
    static int getSecondaryTextColor(Context context, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }

    /**
     * The colour the theme gives the attribute, or 0 if it has none.
     */
    static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
