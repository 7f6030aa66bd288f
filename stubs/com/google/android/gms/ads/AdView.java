/*
 * The bar is always banner-sized whatever size is set, and loadAd skips the real AdView's
 * requirement that the size and unit id be set first.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/** Stand-in for Google Mobile Ads' banner view (ads are not rebuilt): a plain grey bar saying "Ad"; every load is reported as loaded. */
public class AdView extends FrameLayout {
    private AdListener adListener;
    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextView label = new TextView(context);
        label.setText("Ad");
        label.setTextColor(Color.BLACK);
        label.setBackgroundColor(Color.LTGRAY);
        label.setGravity(Gravity.CENTER);
        float density = context.getResources().getDisplayMetrics().density;
        addView(label, new LayoutParams((int) (AdSize.BANNER.getWidth() * density),
                (int) (AdSize.BANNER.getHeight() * density), Gravity.CENTER));
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }
}
