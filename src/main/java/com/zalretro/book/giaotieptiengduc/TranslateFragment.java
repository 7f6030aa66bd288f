/*
 * Shows a set of online translator pages in an embedded WebView, one page per entry of a
 * horizontal tab menu, with a search field whose text is appended to the selected entry's link.
 * The view is inflated once and cached in rootView. loadItems fills the entry list and resets the
 * selection; setupViews wires the activity's search controls, the menu and the WebView, then loads
 * the first page. Searching, switching tabs and refreshLanguage all end in loadSearchPage, which
 * rebuilds the URL from the selected entry and the current field text.
 */
package com.zalretro.book.giaotieptiengduc;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatEditText;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalretro.book.giaotieptiengduc.utils.TranslateUtils;
import com.darwindeveloper.horizontalscrollmenulibrary.extras.MenuItem;
import com.darwindeveloper.horizontalscrollmenulibrary.custom_views.HorizontalScrollMenuView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;

public class TranslateFragment extends Fragment {

    /**
     * Each map holds a page link under LINK_KEY and a menu label under NAME_KEY; selectedIndex
     * indexes this list.
     */
    ArrayList<Map> items;
    AppCompatEditText searchField;
    private HorizontalScrollMenuView menuView;
    private WebView webView;
    ProgressBar progressBar;
    FrameLayout frameLayout;
    private View rootView;
    private int selectedIndex;

    public TranslateFragment() {
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Hands the destroyed fragment to the application's reference watcher so it is tracked
        // after destruction.
        MyApplication.getRefWatcher(getActivity()).watch(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept across calls, so returning to this fragment reuses the same
        // views and page instead of rebuilding them. Items are loaded before setupViews because
        // setupViews ends by loading a page from them.
        if (rootView == null) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_translate, container, false);
            loadItems();
            setupViews();
        }

        return rootView;
    }

    public void loadItems() {
        selectedIndex = 0;
        items = TranslateUtils.getTranslatorLinks();
    }
    public void search(){
        TranslateUtils.hideKeyboard(searchField, getActivity());
        searchField.clearFocus();
        loadSearchPage();
    }
    public void setupViews(){

        ((ImageButton) getActivity().findViewById(R.id.searchButton_translate)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        ((ImageButton) getActivity().findViewById(R.id.clearButton_translate)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchField.setText("");
            }
        });
        searchField = (AppCompatEditText) getActivity().findViewById(R.id.tf_search_translate);
        // Only the keyboard's search action runs a search; returning false leaves every other
        // action to default handling.
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar_webview);
        frameLayout = (FrameLayout) rootView.findViewById(R.id.frameLayout_webview);

        //Setup Menu
        setupMenu();

        webView = (WebView) rootView.findViewById(R.id.webView1);
        webView.setVerticalScrollBarEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new TranslateWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {

                // The progress overlay is shown on every update and hidden once progress reaches
                // 100, so each new load makes it reappear.
                frameLayout.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
                if(progress == 100)
                    frameLayout.setVisibility(View.GONE);
                super.onProgressChanged(view, progress);
            }
        });
        // searchField must already be assigned here, because loadSearchPage reads its text.
        loadSearchPage();

    }

    private void loadSearchPage() {

        String currentUrl = (String)items.get(selectedIndex).get("LINK_KEY");
        String path = currentUrl;
        String search_key = searchField.getText().toString();
        // A non-empty key is lowercased, URL-decoded and appended to the link, so Guten+Tag
        // becomes guten tag. An empty key, or one that fails to decode such as 50% with its
        // incomplete escape, loads the link's base URL instead.
        if(search_key.length() > 0){
            search_key = search_key.toLowerCase();
            try {
                String decodedKey = URLDecoder.decode(search_key,"UTF-8");
                path += decodedKey;
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                path = TranslateUtils.getBaseUrl(currentUrl);
            }
        }else
            path = TranslateUtils.getBaseUrl(currentUrl);
        webView.loadUrl(path);
        webView.requestFocus();
    }

    public void refreshLanguage(){
        // Does nothing before the view exists, since searchField and the menu are only set up in
        // setupViews.
        if(rootView != null) {
            int languageCode = MyApplication.getInstance().getSelectedLanguage();
            String hint = getString(TranslateUtils.getStringResourceId(getContext(), "title_search_here", languageCode));
            searchField.setHint(hint);

            //Setup Menu
            loadItems();
            // loadItems resets the selection to the first entry, so the menu is relabelled with
            // that entry marked and its page is reloaded.
            setupMenu();

            loadSearchPage();
        }
    }

    public void setupMenu(){
        menuView = (HorizontalScrollMenuView)rootView.findViewById(R.id.horizontal_menu);
        if (menuView.menuItems.size() > 0){
            // Menu already filled: relabel the existing items and re-mark the selected item
            for(int i=0; i < items.size(); i++){

                String nameKey = "      "+items.get(i).get("NAME_KEY")+"      ";
                menuView.editItem(i, nameKey, false, 0);
            }
            menuView.setItemSelected(selectedIndex);
        }else{
            // On the first fill, each label is padded with six spaces on each side. The click
            // listener is registered only here, so later refreshes keep the same listener.
            for(int i=0; i < items.size(); i++){

                String nameKey = "      "+items.get(i).get("NAME_KEY")+"      ";
                if (i == 0){
                    menuView.addItem(nameKey, true);
                }else
                    menuView.addItem(nameKey);
            }
            menuView.showItems();
            menuView.setItemSelected(selectedIndex);
            menuView.setOnHSMenuClickListener(new HorizontalScrollMenuView.OnHSMenuClickListener() {
                @Override
                public void onHSMClick(MenuItem buttonItem, int buttonPos) {
                    // Tapping the tab that is already selected does nothing, so the current page
                    // is not reloaded.
                    if(selectedIndex != buttonPos) {
                        selectedIndex = buttonPos;
                        menuView.setItemSelected(selectedIndex);
                        loadSearchPage();
                    }
                }
            });
        }
    }

    // Keeps navigation inside the WebView
    private class TranslateWebViewClient extends WebViewClient {
        private boolean navigated;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            navigated = true;
            return false;
        }
    }
}
