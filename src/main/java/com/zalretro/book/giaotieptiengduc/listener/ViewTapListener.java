package com.zalretro.book.giaotieptiengduc.listener;

import android.view.View;

public interface ViewTapListener {
    /**
     * Tap on a quiz question's audio button, with the question's position.
     */
    void onAudioClick(View view, int position);
}
