/*
 * Declares what a banner source must answer: whether it is ready, its type code, attaching to a
 * view, and showing in a holder with a gravity.
 */
package com.mivorio.dev674155.app695224;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * One banner ad source. AdManager marks a picked ad inactive and binds it to the banner manager.
 */
public abstract class BannerAdBase {
    boolean active;
    BannerManager manager;

    protected abstract boolean isReady();

    protected abstract int getType();

    protected abstract boolean attach(Activity activity, View view);

    /**
     * Shows the ad in the holder with the given gravity; returns true if it was shown.
     */
    public abstract boolean show(Activity activity, ViewGroup holder, int gravity);
}
