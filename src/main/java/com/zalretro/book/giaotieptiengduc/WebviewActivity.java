/*
 * Shows a language-dependent Facebook page in a WebView with JavaScript on, and hands link
 * handling to LinkWebViewClient. A banner ad is built after the page load starts and added to a
 * container. A touch listener hides or shows the banner depending on how far the page has been
 * scrolled.
 */
package com.zalretro.book.giaotieptiengduc;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.zalretro.book.giaotieptiengduc.listener.LinkWebViewClient;
import com.zalretro.book.giaotieptiengduc.utils.TranslateUtils;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public class WebviewActivity extends AppCompatActivity {

    WebView webView;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        placeholder();
        setupWebView();
    }

    private void setupWebView() {
        // add back button listener
        ImageButton btnBack = (ImageButton) findViewById(R.id.backButton);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        webView = (WebView) findViewById(R.id.webView_custom);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new LinkWebViewClient());

        // Captured once; the touch listener compares the scroll position against this fixed value.
        final int windowHeight = TranslateUtils.getWindowHeight(this);

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // adView is set only in setupBannerAd, so a touch before then skips the toggle.
                if(adView != null) {
                    // The ad shows only after the page is scrolled more than one window height.
                    // With a height of 1920, a scrollY of 2000 shows it and a scrollY of 500 hides
                    // it.
                    adView.setVisibility(webView.getScrollY() > windowHeight ? View.VISIBLE : View.GONE);
                }
                // Returning false leaves the touch to the WebView, so scrolling and taps still
                // work.
                return false;
            }
        });

        loadHomeUrl();
        setupBannerAd();
    }

    private void loadHomeUrl() {
        int selectedLanguage = MyApplication.getInstance().getSelectedLanguage();
        // Language index 0 loads the English page; any other index loads the Vietnamese one.
        String homeUrl = (selectedLanguage == 0) ? "https://www.facebook.com/ExamplePageEn/" : "https://www.facebook.com/ExamplePageVi/";
        webView.loadUrl(homeUrl);
        webView.requestFocus();
    }

    private void setupBannerAd() {
        String appId = "" + getString(R.string.facebook_app_banner);
        adView = new AdView(this, appId, AdSize.BANNER_HEIGHT_50);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }
        });
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container_facebook);
        // The view is added to the container before loadAd, so it has a place in the layout before
        // loading starts.
        adContainer.addView(adView);
        adView.loadAd();

    }

    private void placeholder() {

    }
}
