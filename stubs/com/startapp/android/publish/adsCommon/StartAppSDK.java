package com.startapp.android.publish.adsCommon;

import android.app.Activity;
import android.content.Context;

/** Stand-in for the StartApp ad SDK's start-up calls (ads are not rebuilt): they do nothing. */
public class StartAppSDK {
    public static void init(Activity activity, String appId, boolean returnAds) {
    }

    public static void setUserConsent(Context context, String consentType, long timestamp, boolean granted) {
    }
}
