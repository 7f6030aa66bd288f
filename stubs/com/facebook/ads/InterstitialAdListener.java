package com.facebook.ads;

/** Stand-in for Audience Network's interstitial callbacks (the served 5.1.0 classes cannot run under Robolectric). */
public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
