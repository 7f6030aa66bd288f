package com.zalretro.book.giaotieptiengduc.listener;

import android.view.View;

/**
 * Taps on a phrase row and its buttons, keyed by position (onPlayClick is the play button);
 * onRowClick gives a position and a second index instead of one.
 */
public interface ViewEventListener {
    void onPlayClick(View view, int itemPosition);
    void onRowClick(View view, int position, int subPosition);
    void onFavoriteClick(View view, int itemPosition);
    void onDetailClick(View view, int itemPosition);
    void onWriteClick(View view, int itemPosition);
    void onCopyClick(View view, int itemPosition);
    void onDeleteClick(View view, int itemPosition);
    void onEditClick(View view, int itemPosition);
    void onTranslateClick(View view, int itemPosition);
}
