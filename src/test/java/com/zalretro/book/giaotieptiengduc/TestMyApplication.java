package com.zalretro.book.giaotieptiengduc;

import com.squareup.leakcanary.internal.LeakCanaryInternals;

/**
 * Robolectric makes a new application for every test in one process, while LeakCanary installs
 * once per process: forget the previous test's install before the app's own onCreate runs.
 */
public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
        LeakCanaryInternals.installedRefWatcher = null;
        super.onCreate();
    }
}
