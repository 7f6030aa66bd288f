package com.startapp.android.publish.adsCommon;

import android.app.Activity;
import android.content.Context;

/** Stand-in for StartApp's interstitial calls (ads are not rebuilt): no splash, exit or interstitial ad is ever shown. */
public class StartAppAd {
    public static void disableSplash() {
    }

    public static void disableAutoInterstitial() {
    }

    public static void onBackPressed(Activity activity) {
    }

    public static void showAd(Context context) {
    }
}
