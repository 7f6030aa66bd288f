package com.facebook.ads;

/** Stand-in for Audience Network's banner sizes (the served 5.1.0 classes cannot run under Robolectric). */
public class AdSize {
    public static final AdSize BANNER_HEIGHT_50 = new AdSize(50);

    final int height;

    private AdSize(int height) {
        this.height = height;
    }
}
