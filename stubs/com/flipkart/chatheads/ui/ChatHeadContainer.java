package com.flipkart.chatheads.ui;

import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the chat-heads library's container: where the manager puts the bubbles and the
 * page, and where it hears the user's bubble taps and close requests.
 */
public interface ChatHeadContainer {

    interface Callback {
        void onBubbleTapped();

        /** Back or Home while the page shows. */
        void onCloseRequested();

        /** The bubble was dropped on the close target. */
        void onBubbleDismissed();
    }

    void setCallback(Callback callback);

    void addBubble(View head);

    void removeBubble(View head);

    /** The match_parent group that holds the pages. */
    ViewGroup getPageParent();

    void showPage();

    void hidePage();
}
