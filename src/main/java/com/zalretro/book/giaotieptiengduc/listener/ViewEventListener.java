package com.zalretro.book.giaotieptiengduc.listener;

import android.view.View;

/**
 * Item interaction callbacks keyed by position; onItemRangeClick gives a start and end position
 * instead of one.
 */
public interface ViewEventListener {
    void onItemClick(View view, int itemPosition);
    void onItemRangeClick(View view, int rangeStart, int rangeEnd);
    void onItemLongClick(View view, int itemPosition);
    void onItemTouch(View view, int itemPosition);
    void onItemDrag(View view, int itemPosition);
    void onItemHold(View view, int itemPosition);
    void onItemSwipe(View view, int itemPosition);
    void onItemExpand(View view, int itemPosition);
    void onItemCollapse(View view, int itemPosition);
}
