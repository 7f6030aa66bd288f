package com.zalretro.book.giaotieptiengduc.listener;

public interface ValueListener {
    /**
     * Reports a range as start and end together with the total count.
     */
    void onRangeChanged(int start, int end, int total);
}
