package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

/** Stand-in for Audience Network's "AdChoices" mark (the served 5.1.0 classes cannot run under Robolectric): a small grey label. */
public class AdChoicesView extends TextView {
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
        setText("AdChoices");
        setTextColor(Color.DKGRAY);
        setTextSize(10);
    }
}
