package com.zalretro.book.giaotieptiengduc.listener;

/**
 * Single no-argument callback, invoked once some operation completes.
 */
public interface DoneCallback {
    void onDone();
}
