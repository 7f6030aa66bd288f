/*
 * Loads every tapped link in the same WebView; returning true stops the default handling.
 */
package com.zalretro.book.giaotieptiengduc.listener;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class LinkWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}
