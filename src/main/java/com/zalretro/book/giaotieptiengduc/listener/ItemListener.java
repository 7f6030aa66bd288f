package com.zalretro.book.giaotieptiengduc.listener;

import android.view.View;

import com.zalretro.book.giaotieptiengduc.model.entity.Phrase;

public interface ItemListener {
    /**
     * Calls from a list tab, passing its mode menu view: a mode chosen, the edit button of a
     * phrase, auto play switched, the list's item count after a load and after a removal.
     */
    void onModeSelected(int mode, View menuView);
    void onEditPhrase(int position, View menuView, Phrase phrase);
    void onAutoPlayChanged(boolean autoPlay);
    void onItemsLoaded(int count, View menuView);
    void onItemRemoved(int count, View menuView);
}
