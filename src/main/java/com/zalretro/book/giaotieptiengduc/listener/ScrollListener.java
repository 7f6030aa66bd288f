package com.zalretro.book.giaotieptiengduc.listener;

import android.view.View;

/**
 * Row, play and write taps on a learning row; each passes the section index, the item index
 * within that section and the index in the flat list.
 */
public interface ScrollListener {
    void onRowClick(View view, int sectionIndex, int itemIndex, int index);
    void onPlayClick(View view, int sectionIndex, int itemIndex, int index);
    void onWriteClick(View view, int sectionIndex, int itemIndex, int index);
}
