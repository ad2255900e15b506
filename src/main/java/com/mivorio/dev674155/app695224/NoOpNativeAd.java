/*
 * Inert BannerAdBase subclass whose methods ignore their arguments: isReady, attach and show
 * return false and getType returns 0, so it can be handed out without ever showing anything.
 */
package com.mivorio.dev674155.app695224;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** Banner ad that does nothing; every call reports failure. */
public final class NoOpNativeAd extends BannerAdBase {
    @Override
    protected final boolean isReady() {
        return false;
    }

    @Override
    protected final int getType() {
        return 0;
    }

    @Override
    protected final boolean attach(Activity activity, View view) {
        return false;
    }

    @Override
    public final boolean show(Activity activity, ViewGroup group, int gravity) {
        return false;
    }
}
