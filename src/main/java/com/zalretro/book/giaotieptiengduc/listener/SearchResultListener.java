package com.zalretro.book.giaotieptiengduc.listener;

import com.zalretro.book.giaotieptiengduc.model.entity.Phrase;

/**
 * Callbacks from the dictionary popup: a result chosen, a word to add as a phrase, the word of
 * its copy button (onQueryChanged) and its dismissal (onClear).
 */
public interface SearchResultListener {
    void onResultClick(Phrase phrase);
    void onAddPhrase(Phrase phrase);
    void onQueryChanged(String value);
    void onClear();
}
