// Stand-in for an interstitial ad network (the helper an ad SDK would sit behind). It loads
// nothing, is never loaded and can't show: AdManager's interstitial path runs through it and the
// action handed to it runs at once.
package com.mivorio.dev674155.app695224;

import android.app.Activity;

final class StandInInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected int currentState() {
        return CallbackMode.AFTER_SHOW;
    }

    @Override
    protected boolean loadAd(Activity activity) {
        return false;
    }

    @Override
    protected boolean canShow(Activity activity) {
        return false;
    }

    @Override
    protected boolean isLoaded() {
        return false;
    }
}
