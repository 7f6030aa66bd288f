package com.zalretro.book.giaotieptiengduc.listener;

import com.zalretro.book.giaotieptiengduc.model.entity.Phrase;

/**
 * Callbacks for adding or removing a Phrase, query changes and clearing.
 */
public interface SearchResultListener {
    void onItemAdded(Phrase phrase);
    void onItemRemoved(Phrase phrase);
    void onQueryChanged(String value);
    void onClear();
}
