package com.zalretro.book.giaotieptiengduc.listener;

/**
 * Ad load outcome of an ad network (0 banner, 1 Facebook, 2 StartApp): ready or failed.
 */
public interface PageListener {
    void onAdsReady(int network);
    void onAdsFailed(int network);
}
