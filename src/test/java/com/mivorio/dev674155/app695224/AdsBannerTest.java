package com.mivorio.dev674155.app695224;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsBannerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final LinearLayout holder = new LinearLayout(activity);

    private BannerAdBase pick() {
        BannerManager.nextPrimaryAd().manager = null;
        BannerManager.nextSecondaryAd().manager = null;
        AdManager.showBanner(activity, holder);
        if (BannerManager.nextPrimaryAd().manager != null) {
            return BannerManager.nextPrimaryAd();
        }
        return BannerManager.nextSecondaryAd().manager != null ? BannerManager.nextSecondaryAd() : null;
    }

    @Test
    public void pickFollowsThePercentsAndShowsTheContainers() {
        FrameLayout container = new FrameLayout(activity);
        container.setId(R.id.bannerAdStaticContainer);
        container.setVisibility(View.GONE);
        View scrim = new View(activity);
        scrim.setId(R.id.bannerScrim);
        scrim.setVisibility(View.GONE);
        container.addView(scrim);
        activity.setContentView(container);

        BannerManager.primaryPercent = 100;
        assertSame(BannerManager.nextPrimaryAd(), pick());
        assertEquals(View.VISIBLE, container.getVisibility());
        // The app theme has no background image, so no scrim.
        assertEquals(View.GONE, scrim.getVisibility());

        BannerManager.primaryPercent = 0;
        assertSame(BannerManager.nextSecondaryAd(), pick());
        BannerManager.secondaryPercent = 0;
        assertNull(pick());

        BannerManager.secondaryPercent = 100;
        BannerManager.enabled = false;
        assertNull(pick());
    }
}
