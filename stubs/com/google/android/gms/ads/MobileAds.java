// Stand-in for the Google Mobile Ads SDK entry point (play-services-ads). It loads nothing and
// contacts no ad service: initialize only accepts the call.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
