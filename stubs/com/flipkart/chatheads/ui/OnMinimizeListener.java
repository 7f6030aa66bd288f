package com.flipkart.chatheads.ui;

/** Callback the app adds to the chat-heads stand-in: told whenever the expanded page is hidden. */
public interface OnMinimizeListener {
    void onMinimize();
}
