package com.zalretro.book.giaotieptiengduc.listener;

/**
 * Page selection reports an index; scrolling reports only the position.
 */
public interface PageListener {
    void onPageSelected(int i);
    void onPageScrolled(int position);
}
