package com.zalretro.book.giaotieptiengduc.listener;

import android.view.View;

/**
 * All three phases pass current position, limit position and distance changed.
 */
public interface ScrollListener {
    void onScrollStart(View view, int currentPos, int limitPos, int changedDist);
    void onScrollUpdate(View view, int currentPos, int limitPos, int changedDist);
    void onScrollEnd(View view, int currentPos, int limitPos, int changedDist);
}
