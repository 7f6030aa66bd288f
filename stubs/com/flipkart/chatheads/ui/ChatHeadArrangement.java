package com.flipkart.chatheads.ui;

/** Stand-in for the chat-heads library's arrangement type: marks collapsed or expanded. */
public abstract class ChatHeadArrangement {
}
