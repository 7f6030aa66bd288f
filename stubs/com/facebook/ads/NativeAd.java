package com.facebook.ads;

import android.view.View;

import java.util.List;

/** Stand-in for one Audience Network native ad (the served 5.1.0 classes cannot run under Robolectric): placeholder texts numbered by the manager. */
public class NativeAd implements Ad {
    private final int number;

    NativeAd(int number) {
        this.number = number;
    }

    public String getAdvertiserName() {
        return "Sample ad " + number;
    }

    public String getAdBodyText() {
        return "Placeholder ad text";
    }

    public String getAdSocialContext() {
        return "";
    }

    public String getSponsoredTranslation() {
        return "Sponsored";
    }

    public String getAdCallToAction() {
        return "Open";
    }

    public boolean hasCallToAction() {
        return true;
    }

    public void registerViewForInteraction(View view, MediaView mediaView, MediaView iconView, List<View> clickableViews) {
    }
}
