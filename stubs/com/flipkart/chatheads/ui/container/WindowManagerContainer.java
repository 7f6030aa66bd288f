package com.flipkart.chatheads.ui.container;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.flipkart.chatheads.ui.ChatHeadContainer;

/**
 * Stand-in for the chat-heads library's window container: the bubbles live in a small, draggable,
 * not-focusable overlay window (dropping it at the bottom edge dismisses it; a tap toggles the
 * page); the page lives in a full-screen focusable overlay window that Back or Home closes.
 */
public class WindowManagerContainer implements ChatHeadContainer {
    private final Context context;
    private final WindowManager windowManager;
    private final FrameLayout bubbleFrame;
    private final WindowManager.LayoutParams bubbleParams;
    private final FrameLayout pageRoot;
    private final FrameLayout pageParent;
    private final WindowManager.LayoutParams pageParams;
    private boolean bubbleShown, pageShown;
    private int collapsedX, collapsedY;
    private Callback callback;

    private final BroadcastReceiver homeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (callback != null) {
                callback.onCloseRequested();
            }
        }
    };

    public WindowManagerContainer(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        int size = (int) (56 * context.getResources().getDisplayMetrics().density);

        bubbleFrame = new FrameLayout(context);
        bubbleParams = new WindowManager.LayoutParams(size, size, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        bubbleParams.gravity = Gravity.TOP | Gravity.START;
        bubbleParams.y = 2 * size;
        bubbleFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onBubbleTapped();
                }
            }
        });
        bubbleFrame.setOnTouchListener(new DragListener());

        pageRoot = new FrameLayout(context) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP && callback != null) {
                        callback.onCloseRequested();
                    }
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }
        };
        pageRoot.setBackgroundColor(Color.argb(160, 0, 0, 0));
        pageParent = new FrameLayout(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.topMargin = size;
        pageRoot.addView(pageParent, lp);
        pageParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                type, 0, PixelFormat.TRANSLUCENT);
        pageParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void addBubble(View head) {
        bubbleFrame.addView(head, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (!bubbleShown) {
            windowManager.addView(bubbleFrame, bubbleParams);
            bubbleShown = true;
        }
    }

    @Override
    public void removeBubble(View head) {
        bubbleFrame.removeView(head);
        if (bubbleShown && bubbleFrame.getChildCount() == 0) {
            windowManager.removeViewImmediate(bubbleFrame);
            bubbleShown = false;
        }
    }

    @Override
    public ViewGroup getPageParent() {
        return pageParent;
    }

    @Override
    public void showPage() {
        if (pageShown) {
            return;
        }
        windowManager.addView(pageRoot, pageParams);
        pageShown = true;
        context.registerReceiver(homeReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        // the bubble moves to the top corner, above the page window
        collapsedX = bubbleParams.x;
        collapsedY = bubbleParams.y;
        bubbleParams.x = 0;
        bubbleParams.y = 0;
        if (bubbleShown) {
            windowManager.removeViewImmediate(bubbleFrame);
            windowManager.addView(bubbleFrame, bubbleParams);
        }
    }

    @Override
    public void hidePage() {
        if (!pageShown) {
            return;
        }
        context.unregisterReceiver(homeReceiver);
        windowManager.removeViewImmediate(pageRoot);
        pageShown = false;
        bubbleParams.x = collapsedX;
        bubbleParams.y = collapsedY;
        if (bubbleShown) {
            windowManager.updateViewLayout(bubbleFrame, bubbleParams);
        }
    }

    public void destroy() {
        hidePage();
        if (bubbleShown) {
            windowManager.removeViewImmediate(bubbleFrame);
            bubbleShown = false;
        }
    }

    /** Drags the bubble window; a drop near the bottom edge dismisses the bubble, a tap clicks it. */
    private class DragListener implements View.OnTouchListener {
        private float downX, downY;
        private int startX, startY;
        private boolean dragging;

        /**
         * Unlike the library, which moves heads with spring animations and shows a close button
         * while dragging, this stub moves the window straight with the finger and, with no close
         * target shown, dismisses on release below 85% of the screen height.
         */
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = e.getRawX();
                    downY = e.getRawY();
                    startX = bubbleParams.x;
                    startY = bubbleParams.y;
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = e.getRawX() - downX, dy = e.getRawY() - downY;
                    if (!dragging && Math.hypot(dx, dy) > ViewConfiguration.get(context).getScaledTouchSlop()) {
                        dragging = true;
                    }
                    if (dragging) {
                        bubbleParams.x = startX + (int) dx;
                        bubbleParams.y = startY + (int) dy;
                        windowManager.updateViewLayout(bubbleFrame, bubbleParams);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (!dragging) {
                        v.performClick();
                    } else if (e.getRawY() > context.getResources().getDisplayMetrics().heightPixels * 0.85f && callback != null) {
                        callback.onBubbleDismissed();
                    }
                    return true;
                default:
                    return true;
            }
        }
    }
}
