package com.zalretro.book.giaotieptiengduc.listener;

import android.view.View;

public interface ViewTapListener {
    /**
     * Single tap callback carrying the tapped view and its position.
     */
    void onItemTap(View view, int position);
}
