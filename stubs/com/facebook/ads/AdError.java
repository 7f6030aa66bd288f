package com.facebook.ads;

/** Stand-in for Audience Network's load error (the served 5.1.0 classes cannot run under Robolectric); the stand-in ads never fail. */
public class AdError {
}
