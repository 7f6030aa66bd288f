package com.zalretro.book.giaotieptiengduc.listener;

public interface FragmentCallback {
    /**
     * Single callback that hands the attached fragment to the implementer.
     */
    void onFragmentAttached(android.support.v4.app.Fragment fragment);
}
