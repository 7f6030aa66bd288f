package com.swipe.touch;

import android.view.MotionEvent;

/** Stand-in for the swipe-row helper's hook: the Activity forwards its touches here. */
public interface ActivityTouchListener {
    void handleTouchEvent(MotionEvent event);
}
