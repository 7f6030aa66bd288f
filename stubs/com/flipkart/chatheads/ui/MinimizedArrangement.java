package com.flipkart.chatheads.ui;

/** Stand-in for the chat-heads library's collapsed arrangement: only the bubble shows. */
public class MinimizedArrangement extends ChatHeadArrangement {
}
