package com.zalretro.book.giaotieptiengduc;

import java.lang.reflect.Field;

/**
 * LeakCanary may be installed once per JVM, but Robolectric creates MyApplication (which installs
 * it) for every test: tests call this in @After so the next test's onCreate can install it again.
 */
public final class LeakCanaryReset {
    public static void reset() throws Exception {
        Field field = Class.forName("com.squareup.leakcanary.internal.LeakCanaryInternals").getDeclaredField("installedRefWatcher");
        field.setAccessible(true);
        field.set(null, null);
    }
}
