package com.flipkart.chatheads.ui;

import android.content.Context;
import android.widget.ImageView;

import java.io.Serializable;

/** Stand-in for the chat-heads library's bubble view: an image that remembers its key. */
public class ChatHead<T extends Serializable> extends ImageView {
    private final T key;

    public ChatHead(Context context, T key) {
        super(context);
        this.key = key;
    }

    public T getKey() {
        return key;
    }
}
