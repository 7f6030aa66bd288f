package com.zalretro.book.giaotieptiengduc.listener;

import android.view.View;

/**
 * Each slide phase comes twice; the Flag variants add a boolean before direction and progress.
 */
public interface SwipeListener {
    void onSlideStartFlag(View view, boolean flag, int direction, int progress);
    void onSlideStart(View view, int direction, int progress);
    void onSlideUpdateFlag(View view, boolean flag, int direction, int progress);
    void onSlideUpdate(View view, int direction, int progress);
    void onSlideEndFlag(View view, boolean flag, int direction, int progress);
    void onSlideEnd(View view, int direction, int progress);
}
