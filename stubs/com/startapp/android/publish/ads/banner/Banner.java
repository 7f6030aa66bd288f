/*
 * onReceiveAd is posted on every setBannerListener call, and onFailedToReceiveAd and onClick never
 * run.
 */
package com.startapp.android.publish.ads.banner;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/** Stand-in for StartApp's banner view (ads are not rebuilt): a plain grey bar saying "Ad", reported as received once a listener is set. */
public class Banner extends FrameLayout {
    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextView label = new TextView(context);
        label.setText("Ad");
        label.setTextColor(Color.BLACK);
        label.setBackgroundColor(Color.LTGRAY);
        label.setGravity(Gravity.CENTER);
        float density = context.getResources().getDisplayMetrics().density;
        addView(label, new LayoutParams((int) (320 * density), (int) (50 * density), Gravity.CENTER));
    }

    public void setBannerListener(final BannerListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onReceiveAd(Banner.this);
            }
        });
    }

    public void hideBanner() {
        setVisibility(GONE);
    }
}
