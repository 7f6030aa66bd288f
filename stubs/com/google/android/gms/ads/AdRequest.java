package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' ad request (ads are not rebuilt): a plain value. */
public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
