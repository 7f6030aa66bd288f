package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;

/** Stand-in for Audience Network's ad icon view (the served 5.1.0 classes cannot run under Robolectric): a plain grey area. */
public class AdIconView extends MediaView {
    public AdIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
