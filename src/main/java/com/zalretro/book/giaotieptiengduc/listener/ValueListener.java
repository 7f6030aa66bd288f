package com.zalretro.book.giaotieptiengduc.listener;

public interface ValueListener {
    /**
     * Reports a tapped result row: its flat index, its section and its index in that section.
     */
    void onRowClick(int flatIndex, int sectionIndex, int itemIndex);
}
