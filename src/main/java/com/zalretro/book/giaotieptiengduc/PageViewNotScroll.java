/*
 * ViewPager whose user swiping can be turned off with setCanScroll(false); it starts enabled.
 */
package com.zalretro.book.giaotieptiengduc;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class PageViewNotScroll extends ViewPager {
    private boolean scrollEnabled = true;

    public PageViewNotScroll(Context context) {
        super(context);
    }

    public PageViewNotScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanScroll(boolean enabled) {
        this.scrollEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When disabled, && short-circuits, so super never sees the event and false is returned.
        return this.scrollEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return this.scrollEnabled && super.onInterceptTouchEvent(event);
    }
}
