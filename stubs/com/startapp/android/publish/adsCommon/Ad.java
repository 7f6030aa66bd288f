package com.startapp.android.publish.adsCommon;

/** Stand-in for StartApp's ad base class (ads are not rebuilt). */
public class Ad {
}
