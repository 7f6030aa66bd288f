package com.zalretro.book.giaotieptiengduc.listener;

import android.view.View;

public interface ViewMoveListener {
    /**
     * Reports a tapped row's view together with its position.
     */
    void onItemClick(View view, int position);
}
