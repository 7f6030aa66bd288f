package com.facebook.ads;

/** Stand-in for Audience Network's ad callbacks (the served 5.1.0 classes cannot run under Robolectric). */
public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
