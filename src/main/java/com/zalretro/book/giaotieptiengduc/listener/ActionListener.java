/*
 * Callbacks for a refresh request and for a choice passed by its title.
 */
package com.zalretro.book.giaotieptiengduc.listener;

public interface ActionListener {
    void onRefresh();
    void onSelect(String title);
}
