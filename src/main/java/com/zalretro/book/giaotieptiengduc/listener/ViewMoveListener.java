package com.zalretro.book.giaotieptiengduc.listener;

import android.view.View;

public interface ViewMoveListener {
    /**
     * Reports a moved view together with a resource id.
     */
    void onItemMoved(View holder, int resId);
}
