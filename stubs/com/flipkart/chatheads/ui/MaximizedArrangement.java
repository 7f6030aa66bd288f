package com.flipkart.chatheads.ui;

/** Stand-in for the chat-heads library's expanded arrangement: the selected head's page shows. */
public class MaximizedArrangement extends ChatHeadArrangement {
}
