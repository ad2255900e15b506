/*
 * Coordinates banner and interstitial ads for the app's activities, with all state held in static
 * fields shared across calls. initializeAds runs the setup: it prepares the network selector,
 * picks a first interstitial helper, initializes the other managers and starts the Mobile Ads SDK.
 * Lifecycle callbacks forward to LifecycleTracker and BannerManager and track one current
 * activity, re-initializing the interstitial helper when a different activity starts or the last
 * attempt failed. showInterstitial2 shows an ad only after a time stored in SharedPreferences has
 * passed and the helper has loaded, and it switches networks after repeated not-ready results.
 * showBanner picks a banner by a random percentage roll and lays out its containers.
 */
package com.mivorio.dev674155.app695224;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.ads.MobileAds;

import java.util.Random;

/**
 * Master advertising manager. This shows banner ads, and it also initializes and displays
 * interstitial ads.
 */
@SuppressWarnings("unused")
public final class AdManager {
    private static final String TAG = "AdManager";
    /**
     * SharedPreferences file shared by the initialize and show paths; both read and write it in
     * private mode.
     */
    private static final String SHARED_PREFS_NAME_INTERSTITIAL = "com.mivorio.dev674155.app695224.interstitial";
    /**
     * Epoch-millisecond time before which no interstitial is shown; written by showInterstitial2
     * and read by both interstitial methods, with -1 when absent.
     */
    private static final String SHARED_PREFS_INTERSTITIAL_EXPIRATION = "interstitialAdExpiration";
    /**
     * Holds a random count of 2, 3 or 4, stored each time an interstitial is shown.
     */
    private static final String SHARED_PREFS_INTERSTITIAL_EVENT_COUNT = "interstitialAdEventCount";
    /**
     * Application ID passed to MobileAds.initialize in initializeAds.
     */
    private static final String SAMPLE_APP_ID = "ca-app-pub-0000000000000000~0000000000";

    /**
     * Activity last set by onActivityCreated or onActivityStarted; pause, start and destroy events
     * reach the interstitial helper only for this activity, and it is cleared when that activity
     * is destroyed.
     */
    private static Activity activity;
    /**
     * This instance is handed to each picked banner as its manager; every other BannerManager call
     * here goes through static members.
     */
    private static BannerManager bannerManager = new BannerManager();
    private static LifecycleTracker lifecycleTracker = new LifecycleTracker();
    private static NetworkSelector networkSelector = new NetworkSelector();
    private static AdNetworkSetup adNetworkSetup = new AdNetworkSetup();

    /**
     * Selects an interstitial helper if none is selected yet and initializes it.
     */
    private static void initializeInterstitial2(Activity newActivity) {
        // The outcome is kept locally and written to interstitialInitialized only at the end, and
        // the field is cleared first, so it reads false for the whole attempt and stays false on
        // any early exit.
        boolean tmpInterstitialInitialized = false;
        interstitialInitialized = false;
        if (interstitialHelper == null) {
            Log.w(TAG, "initializeInterstitial called without any ad network selected, " +
                    "calling selectNextInterstitialNetwork()...");
            selectNextInterstitialNetwork2();
        }
        if (interstitialHelper != null) {
            // Only initialize when the stored expiration is less than five minutes away.
            final long expiration = newActivity.getSharedPreferences(SHARED_PREFS_NAME_INTERSTITIAL,
                    Context.MODE_PRIVATE).getLong(SHARED_PREFS_INTERSTITIAL_EXPIRATION, -1);
            boolean needToCheckNow = false;
            long now = System.currentTimeMillis();
            long fiveMinutes = 5 * 60 * 1000;
            // A missing key reads as -1, which is far in the past, so initialization proceeds.
            // After a show stores now plus 4 minutes, the difference is at most 240000, under
            // 300000, so the next attempt also proceeds; an expiration 10 minutes ahead gives
            // 600000 and skips initialization, leaving the flag false.
            if ((expiration - now) < fiveMinutes) {
                needToCheckNow = true;
            }
            if (needToCheckNow) {
                Log.d(TAG, "Ready to initialize, calling " +
                        interstitialHelper.getClass().getSimpleName() +
                        ".initializeInterstitial()");
                // The boolean from canShow is taken as the initialization result.
                tmpInterstitialInitialized =
                        interstitialHelper.canShow(newActivity);
                if (!tmpInterstitialInitialized) {
                    // The current interstitial helper failed to initialize, get another one and
                    // try that.
                    Log.w(TAG, "Initialize failed, calling selectNextInterstitialNetwork");
                    // Only one retry: a second failure, or a null helper from the selector, leaves
                    // the flag false until the next lifecycle event or show call tries again.
                    selectNextInterstitialNetwork2();
                    if (interstitialHelper != null) {
                        Log.d(TAG, "Second time's the charm, calling " +
                                interstitialHelper.getClass().getSimpleName() +
                                ".initializeInterstitial()");
                        tmpInterstitialInitialized =
                                interstitialHelper.canShow(newActivity);
                    }
                }
            }
        }
        interstitialInitialized = tmpInterstitialInitialized;
    }

    /**
     * Helper from NetworkSelector.nextInterstitialHelper; it can be null when the selector returns
     * none, so every use here checks for null first.
     */
    private static InterstitialHelperBase interstitialHelper;
    /**
     * True only after canShow succeeded for the current helper; cleared whenever a new helper is
     * selected.
     */
    private static boolean interstitialInitialized;

    /**
     * This shows the interstitial ad.
     *
     * @param originatingActivity The activity from which this method is called.
     * @param callback            An optional callback; handed to the helper when an ad is shown,
     *                            otherwise run here.
     * @return True if the ad was shown.
     */
    public static boolean showInterstitial2(Activity originatingActivity, Runnable callback) {
        boolean didShow = false;

        // If no one's been selected (first call) or they failed to initialize, do it here.
        if ((interstitialHelper == null) || !interstitialInitialized) {
            Log.w(TAG, "showInterstitialAd called without any ad network selected, " +
                    "calling initializeInterstitial() to select one and initialize it...");
            initializeInterstitial2(originatingActivity);
        }

        // Checked again because the initialization above may have found no helper or failed.
        if ((interstitialHelper != null) && interstitialInitialized) {
            // Only show another interstitial once the stored expiration time has passed.
            boolean timeToShow = false;
            final long expiration = originatingActivity.getSharedPreferences(SHARED_PREFS_NAME_INTERSTITIAL,
                    Context.MODE_PRIVATE).getLong(SHARED_PREFS_INTERSTITIAL_EXPIRATION, -1);
            long now = System.currentTimeMillis();
            // With the key absent the stored -1 is in the past, so the first ever call is allowed
            // to show.
            if (now > expiration) {
                timeToShow = true;
            }
            if (timeToShow) {
                // If the stored time has not passed, nothing happens here and the callback falls
                // through to the run at the end.
                if (interstitialHelper.isLoaded()) {
                    Log.d(TAG, "Ready to show, calling " +
                            interstitialHelper.getClass().getSimpleName() +
                            ".showInterstitial()");
                    // Set the next expiration time to now + 4 minutes.
                    SharedPreferences.Editor ed = originatingActivity.getSharedPreferences(SHARED_PREFS_NAME_INTERSTITIAL,
                            Context.MODE_PRIVATE).edit();
                    // Both preference values are written before the show call, so the four-minute
                    // wait starts even if showWithCallback returns false. Four minutes stays under
                    // initializeInterstitial2's five-minute window, so initialization is not held
                    // back after a show.
                    long fourMinutes = 4 * 60 * 1000;
                    ed.putLong(SHARED_PREFS_INTERSTITIAL_EXPIRATION, System.currentTimeMillis() + fourMinutes);
                    ed.apply();
                    // Store a random event count between 2 and 4.
                    Random random = new Random();
                    // nextInt(3) yields 0, 1 or 2, so the stored count is 2, 3 or 4.
                    int eventsNeededForNextAd = random.nextInt(3) + 2;
                    SharedPreferences sharedPreferences =
                            originatingActivity.getSharedPreferences(SHARED_PREFS_NAME_INTERSTITIAL,
                                    Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt(SHARED_PREFS_INTERSTITIAL_EVENT_COUNT, eventsNeededForNextAd);
                    editor.apply();

                    // Finally show the ad.
                    didShow = interstitialHelper.showWithCallback(originatingActivity, callback);
                    // The helper now owns the callback.
                    callback = null;
                } else {
                    // Not ready yet.
                    Log.d(TAG, "Not ready to show an ad yet. mNotReadyCounter = " + notReadyCounter);
                    // Counts not-loaded results since the last network selection and is not reset
                    // after a successful show. Once it passes 3, on the fourth such result, a new
                    // helper is selected, which also zeroes the counter and clears
                    // interstitialInitialized so the next call re-initializes.
                    notReadyCounter++;
                    if (notReadyCounter > 3) {
                        Log.w(TAG, "Too many not readies in a row, switching " +
                                "to another ad network.");
                        selectNextInterstitialNetwork2();
                    }
                }
            }
        }
        // The callback was set to null once handed to the helper, so it runs here only when no
        // show was attempted, and never twice.
        if (!didShow && (callback != null)) {
            // No show was attempted.
            callback.run();
        }
        return didShow;
    }

    /**
     * Only logs which helper is selected; nothing is hidden here.
     */
    public static void hideInterstitial2() {
        if (interstitialHelper != null) {
            Log.d(TAG, "Calling " + interstitialHelper.getClass().getSimpleName() + ".hideInterstitial()");
        }
    }

    static void selectNextInterstitialNetwork2() {
        // Per-network state is reset before the switch, so the next show or lifecycle call must
        // initialize the new helper.
        notReadyCounter = 0;
        interstitialInitialized = false; // re-initialization will be required...
        // May yield null; every caller checks before using the helper.
        interstitialHelper = NetworkSelector.nextInterstitialHelper();
        Log.d(TAG, "SELECTED: " + (interstitialHelper != null ? interstitialHelper.getClass().getSimpleName() : "(null)"));

    }

    static void onActivityResumed(Activity target) {
        // Resume events go only to the tracker and banner manager; the interstitial helper is not
        // told.
        LifecycleTracker.onActivityResumed(target);
        BannerManager.onActivityResumed(target);
    }

    static void onActivityPaused(Activity target) {
        LifecycleTracker.onActivityPaused();
        BannerManager.onActivityPaused();
        // The helper hears pauses only from the activity it was initialized for.
        if (activity == target && interstitialHelper != null) {
            interstitialHelper.onPaused(target);
        }
    }

    static void onActivityStarted(Activity target) {
        Log.v(TAG, "onActivityStarted: " + target);
        LifecycleTracker.onActivityStarted();
        BannerManager.onActivityStarted();
        Log.v(TAG, "activity " + (target == activity ? "matches mActivity" : "does not match mActivity"));
        Log.v(TAG, "mInterstitialInitialized: " + interstitialInitialized);
        // A different activity becomes current and gets its own initialization; for the same
        // activity initialization is retried only if the last attempt failed.
        if ((target != activity) || !interstitialInitialized) {
            Log.v(TAG, "Setting mActivity: " + target + ", was: " + activity);
            activity = target;
            initializeInterstitial2(target);
        }
        if (target != activity) {
            if (!interstitialInitialized) {
                Log.v(TAG, "Setting mActivity: " + target + ", was: " + activity);
                activity = target;
                initializeInterstitial2(target);
            }
        }
        // Restart handling is delegated to InterstitialHelperBase only while its static
        // restartPending flag is set.
        if ((activity == target) && (interstitialHelper != null)) {
            if (InterstitialHelperBase.restartPending) {
                InterstitialHelperBase.onActivityStarted(target);
            }
        }

    }

    static void onActivityStopped(Activity target) {
        LifecycleTracker.onActivityStopped(target);
        BannerManager.onActivityStopped(target);
    }

    static void onActivityDestroyed(Activity target) {
        LifecycleTracker.onActivityDestroyed(target);
        BannerManager.onActivityDestroyed(target);
        // Destroying any other activity leaves the current one and the helper untouched.
        if (activity == target) {
            if (interstitialHelper != null) {
                interstitialHelper.onActivityDestroyed(target);
            }
            Log.v(TAG, "Setting mActivity: null, was: " + activity);
            activity = null;
        }
    }

    private static BannerAdBase pickBannerAd() {
        @SuppressWarnings("SpellCheckingInspection") BannerManager r = bannerManager;

        BannerAdBase chosenAd = null;
        if (BannerManager.enabled) {
            // The roll is compared against percentages, so a primaryPercent of 70 gives the
            // primary network rolls 0 to 69.
            int roll = new Random().nextInt(100);  // 0..99
            // State is refreshed before the disabled and percentage fields below are read.
            BannerManager.refreshState();
            if (!BannerManager.primaryDisabled && (roll < BannerManager.primaryPercent)) {
                chosenAd = BannerManager.nextPrimaryAd();
            } else if (BannerManager.secondaryEnabled && (roll < BannerManager.secondaryPercent)) {
                chosenAd = BannerManager.nextSecondaryAd();
            }
            if (chosenAd != null) {
                chosenAd.active = false;
                chosenAd.manager = r;
                BannerManager.count = 0;
            }
        }
        AdSingleton singleton = AdSingleton.Holder.INSTANCE;
        return chosenAd;
    }

    public static boolean showBanner(Activity activity, ViewGroup bannerAdHolder) {
        boolean didShow = false;
        BannerAdBase ad;

        BannerManager.prepare();
        // This overload takes gravity from AdConfig.bannerSettings; the other takes it from the
        // caller.
        int gravity = AdConfig.bannerSettings.gravity;
        BannerManager.prepare();
        ad = pickBannerAd();
        // The layout is adjusted only when an ad was picked, and before the ad is shown into the
        // holder.
        if (ad != null) {
            configureBannerLayout(activity);
            didShow = ad.show(activity, bannerAdHolder, gravity);
        }
        return didShow;
    }

    /**
     * Same steps as the two-argument overload, with the gravity supplied by the caller.
     */
    public static boolean showBanner(Activity activity, ViewGroup bannerAdHolder, @SuppressWarnings("SameParameterValue") int gravity) {
        boolean didShow = false;
        BannerAdBase ad;

        BannerManager.prepare();
        ad = pickBannerAd();
        if (ad != null) {
            configureBannerLayout(activity);
            didShow = ad.show(activity, bannerAdHolder, gravity);
        }
        return didShow;
    }

    /**
     * Adjusts the banner ad layout and makes its containers visible.
     */
    @SuppressWarnings("deprecation")
    private static void configureBannerLayout(Activity activity) {
        if (activity != null) {
            boolean eyeball = false;
            if (bannerManager != null) {
                // Containers are changed only when BannerManager reports at least one network.
                eyeball = BannerManager.getNetworkCount() > 0;
            }
            if (eyeball) {
                // contentAdLayout gets a 90dp height on screens taller than 720dp.
                LinearLayout bannerContainer = activity.findViewById(R.id.contentAdLayout);
                if (bannerContainer != null) {
                    DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                    if (metrics != null) {
                        // Converts pixels to dp: for example 2400 px at density 3.0 is 800 dp,
                        // over 720, so the container height becomes round(90 × 3.0) = 270 px.
                        int height = Math.round(metrics.heightPixels / metrics.density);
                        int width = Math.round(metrics.widthPixels / metrics.density);
                        if (height > 720) {
                            ViewGroup.LayoutParams params = bannerContainer.getLayoutParams();
                            params.height = Math.round(90 * metrics.density);
                            Log.v(TAG, "AdManager - 90dp height in pixels is " + params.height);
                            bannerContainer.setLayoutParams(params);

                            // Add padding at the top of the banner ad holder frame layout.
                            FrameLayout bannerAdStaticContainer = activity.findViewById(R.id.bannerAdStaticContainer);
                            if (bannerAdStaticContainer != null) {
                                // 16 dp of top padding, 48 px at density 3.0; the other sides are
                                // set to zero.
                                int top = Math.round(metrics.density * 16);
                                int left = 0;
                                int right = 0;
                                int bottom = 0;
                                bannerAdStaticContainer.setPadding(left, top, right, bottom);
                            }
                        }
                    }
                }
                // Visibility is set whatever the screen height, once at least one network exists.
                FrameLayout bannerHolder = activity.findViewById(R.id.bannerAdStaticContainer);
                if (bannerHolder != null) {
                    bannerHolder.setVisibility(View.VISIBLE);
                }
                View bannerDivider = activity.findViewById(R.id.bannerDivider);
                if (bannerDivider != null) {
                    bannerDivider.setVisibility(View.VISIBLE);
                }

                // Show the banner scrim when the theme has a background image.
                String activityBackgroundImageUrl = ThemeUtils.getAttrString(activity, R.attr.activity_background_image_url);
                Log.v(TAG, "activity_background_image_url: '" + activityBackgroundImageUrl + "'");
                int activityBackgroundImageDrawable = ThemeUtils.getAttrResourceId(activity, R.attr.activity_background_image_drawable);
                // A non-empty URL attribute counts first; otherwise a nonzero drawable resource ID
                // does.
                boolean hasBackgroundImageOrDrawable = (activityBackgroundImageUrl != null) && !activityBackgroundImageUrl.isEmpty();
                if (!hasBackgroundImageOrDrawable) {
                    hasBackgroundImageOrDrawable = activityBackgroundImageDrawable != 0;
                }
                if (hasBackgroundImageOrDrawable) {
                    View scrim = activity.findViewById(R.id.bannerScrim);
                    if (scrim != null) {
                        scrim.setBackground(ScrimFactory.createScrim());
                        scrim.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

    }

    /**
     * Not-loaded results seen by showInterstitial2 since the last network selection.
     */
    private static int notReadyCounter = 0;

    /**
     * Sets up the selector and selects its interstitial network, then the setup and managers,
     * before starting the Mobile Ads SDK.
     */
    static void initializeAds(Context context) {
        // The selector is initialized before the first helper is picked from it.
        NetworkSelector.initialize();
        selectNextInterstitialNetwork2();
        AdNetworkSetup.initialize();
        BannerManager.initialize();
        LifecycleTracker.initialize();
        // Initialize the Mobile Ads SDK.
        if (!SAMPLE_APP_ID.equals("")) {
            MobileAds.initialize(context, SAMPLE_APP_ID);
        }
    }

    /**
     * Constant true; no configuration is consulted.
     */
    static boolean isEnabled() {
        return true;
    }

    /**
     * Unlike onActivityStarted, this makes the created activity current and initializes the
     * interstitial for it unconditionally.
     */
    static void onActivityCreated(Activity activity) {
        Log.v(TAG, "onActivityCreated: " + activity);
        Log.v(TAG, "Setting mActivity: " + activity + ", was: " + AdManager.activity);
        AdManager.activity = activity;
        initializeInterstitial2(AdManager.activity);
    }


    static void onActivityDestroyed() {
    }
}
