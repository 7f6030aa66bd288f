package com.zalretro.book.giaotieptiengduc.views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.zalretro.book.giaotieptiengduc.listener.ResultListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

/**
 * Loads several banner ads and reports once, after every request has either loaded or failed.
 */
public class AdLoaderView extends View {

    public ArrayList<AdView> adViews;
    int adCount;
    int responseCount;
    boolean finished;
    ResultListener callback;
    private Context context;

    public AdLoaderView(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * The listener fires once per call, when responseCount reaches adCount. With adCount 0 no request
     * is made and the listener is never called.
     */
    public void loadAds(int adCount, String unitId, ResultListener listener) {
        this.callback = listener;
        this.adViews = new ArrayList<>();
        this.adCount = adCount;
        this.responseCount = 0;
        this.finished = false;
        for (int i = 0; i < adCount; i++) {
            final AdView adView = new AdView(context);
            adView.setBackgroundColor(Color.BLACK);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(unitId);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Once finished is set, late callbacks are ignored, so the listener fires only
                    // once.
                    if (!finished) {
                        adViews.add(adView);
                        checkAllLoaded();
                    }
                }

                /**
                 * Callback method to be invoked when a request for an ad has failed.
                 *
                 * @param errorCode The error code for the failure.
                 */
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // A failure counts toward adCount but adds no view. For example, 3 requests
                    // with 1 failure deliver 2 views.
                    if (!finished) {
                        checkAllLoaded();
                    }
                }

                @Override
                public void onAdOpened() {

                }

                @Override
                public void onAdLeftApplication() {

                }

                @Override
                public void onAdClosed() {

                }
            });
        }
    }

    private void checkAllLoaded() {
        responseCount++;
        if (responseCount == adCount) {
            finished = true;
            // onMessage("Error") is sent only when every request failed.
            if (adViews.size() > 0){
                callback.onItems(adViews);
            } else {
                callback.onMessage("Error");
            }
        }
    }
}
