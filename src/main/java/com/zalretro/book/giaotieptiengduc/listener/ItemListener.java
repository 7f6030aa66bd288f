package com.zalretro.book.giaotieptiengduc.listener;

import android.view.View;

import com.zalretro.book.giaotieptiengduc.model.entity.Phrase;

public interface ItemListener {
    /**
     * onBindViewWithAd takes the same position and view plus a Phrase.
     */
    void onBindView(int position, View view);
    void onBindViewWithAd(int position, View view, Phrase phrase);
    void onToggle(boolean query);
    void onRecycleView(int position, View view);
    void onDetachView(int position, View view);
}
