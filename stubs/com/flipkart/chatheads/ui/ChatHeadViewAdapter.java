package com.flipkart.chatheads.ui;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;

/** Stand-in for the chat-heads library's adapter: supplies each key's bubble image and page view. */
public interface ChatHeadViewAdapter<T> {
    View attachView(T key, ChatHead<? extends Serializable> chatHead, ViewGroup parent);

    void detachView(T key, ChatHead<? extends Serializable> chatHead, ViewGroup parent);

    void removeView(T key, ChatHead<? extends Serializable> chatHead, ViewGroup parent);

    Drawable getChatHeadDrawable(T key);
}
