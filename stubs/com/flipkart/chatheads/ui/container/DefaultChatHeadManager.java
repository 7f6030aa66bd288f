package com.flipkart.chatheads.ui.container;

import android.content.Context;
import android.os.Bundle;

import com.flipkart.chatheads.ui.ChatHead;
import com.flipkart.chatheads.ui.ChatHeadArrangement;
import com.flipkart.chatheads.ui.ChatHeadContainer;
import com.flipkart.chatheads.ui.ChatHeadViewAdapter;
import com.flipkart.chatheads.ui.MaximizedArrangement;
import com.flipkart.chatheads.ui.OnMinimizeListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the chat-heads library's manager: keeps the heads by key in a container, shows
 * the front head's page when expanded (tap on the bubble) and hides it when collapsed, driving
 * the adapter's attach/detach/remove callbacks so that each page is attached at most once.
 */
public class DefaultChatHeadManager<T extends Serializable> {
    private final Context context;
    private final ChatHeadContainer container;
    private final Map<T, ChatHead<T>> heads = new LinkedHashMap<>();
    private ChatHeadViewAdapter<T> adapter;
    private OnMinimizeListener minimizeListener;
    private ChatHead<T> front;
    private ChatHead<T> attached;
    private boolean expanded;

    public DefaultChatHeadManager(Context context, ChatHeadContainer container) {
        this.context = context;
        this.container = container;
        container.setCallback(new ChatHeadContainer.Callback() {
            @Override
            public void onBubbleTapped() {
                if (expanded) {
                    collapse();
                } else {
                    expand();
                }
            }

            @Override
            public void onCloseRequested() {
                collapse();
            }

            @Override
            public void onBubbleDismissed() {
                if (front != null) {
                    removeChatHead(front);
                }
            }
        });
    }

    public void setViewAdapter(ChatHeadViewAdapter<T> adapter) {
        this.adapter = adapter;
    }

    public void setOnMinimizeListener(OnMinimizeListener listener) {
        minimizeListener = listener;
    }

    /**
     * This stub ignores isSticky and animated and stacks every bubble in one overlay window,
     * unlike the library, which animates heads into place and can lay several out.
     */
    public ChatHead<T> addChatHead(T key, boolean isSticky, boolean animated) {
        ChatHead<T> head = heads.get(key);
        if (head == null) {
            head = new ChatHead<>(context, key);
            head.setImageDrawable(adapter.getChatHeadDrawable(key));
            heads.put(key, head);
            container.addBubble(head);
            if (front == null) {
                front = head;
            } else {
                front.bringToFront();
            }
        }
        return head;
    }

    public ChatHead<T> findChatHeadByKey(T key) {
        return heads.get(key);
    }

    public void bringToFront(ChatHead<T> head) {
        if (head == null) {
            return;
        }
        front = head;
        head.bringToFront();
        if (expanded) {
            showPageOf(head);
        }
    }

    public void selectChatHead(T key) {
        ChatHead<T> head = heads.get(key);
        if (expanded && head != null) {
            front = head;
            head.bringToFront();
            showPageOf(head);
        }
    }

    /**
     * Unlike the library, which lays the heads out by the given arrangement with animation, this
     * stub only expands for MaximizedArrangement or a subclass and collapses for any other,
     * ignoring extras.
     */
    public void setArrangement(Class<? extends ChatHeadArrangement> arrangement, Bundle extras) {
        if (MaximizedArrangement.class.isAssignableFrom(arrangement)) {
            expand();
        } else {
            collapse();
        }
    }

    public void removeAllChatHeads(boolean userTriggered) {
        collapse();
        for (ChatHead<T> head : new ArrayList<>(heads.values())) {
            removeChatHead(head);
        }
    }

    private void removeChatHead(ChatHead<T> head) {
        if (head == attached) {
            detach();
        }
        adapter.removeView(head.getKey(), head, container.getPageParent());
        container.removeBubble(head);
        heads.remove(head.getKey());
        if (front == head) {
            front = heads.isEmpty() ? null : heads.values().iterator().next();
        }
        if (front == null) {
            collapse();
        } else if (expanded) {
            showPageOf(front);
        }
    }

    private void expand() {
        if (expanded || front == null) {
            return;
        }
        expanded = true;
        container.showPage();
        showPageOf(front);
    }

    private void collapse() {
        if (!expanded) {
            return;
        }
        expanded = false;
        detach();
        container.hidePage();
        if (minimizeListener != null) {
            minimizeListener.onMinimize();
        }
    }

    private void showPageOf(ChatHead<T> head) {
        if (attached == head) {
            return;
        }
        detach();
        adapter.attachView(head.getKey(), head, container.getPageParent());
        attached = head;
    }

    private void detach() {
        if (attached != null) {
            adapter.detachView(attached.getKey(), attached, container.getPageParent());
            attached = null;
        }
    }
}
