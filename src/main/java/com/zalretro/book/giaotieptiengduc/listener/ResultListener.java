/*
 * Delivers either a text message or a raw, untyped list of items.
 */
package com.zalretro.book.giaotieptiengduc.listener;

import java.util.List;

public interface ResultListener {
    void onMessage(String message);
    void onItems(List items);
}
