package com.zalretro.book.giaotieptiengduc.listener;

public interface FragmentCallback {
    /**
     * Tells the host that a fragment was paused or its tab was left, so it stops that fragment's
     * playback or voice input.
     */
    void onFragmentLeft(android.support.v4.app.Fragment fragment);
}
