package com.facebook.ads;

/** Stand-in for Audience Network's ad type (its 5.1.0 classes fail the JVM's bytecode check, so they cannot run under Robolectric). */
public interface Ad {
}
