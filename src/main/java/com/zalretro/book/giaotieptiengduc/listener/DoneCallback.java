package com.zalretro.book.giaotieptiengduc.listener;

/**
 * Asks for the next page of rows, each time a list binds its loading row.
 */
public interface DoneCallback {
    void onLoadMore();
}
