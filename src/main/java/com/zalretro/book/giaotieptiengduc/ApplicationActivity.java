/*
 * Lists either suggested apps or native ads, chosen by an integer passed in the launching intent's
 * bundle. onCreate reads that type, and initViews then builds the RecyclerView with its
 * ApplicationAdapter, sets the empty-view text and starts one of two loads. Type 3 fetches a
 * result list through the Retrofit TranslateService and orders it with sortApplications; any other
 * value requests StartApp native ads, which adListener handles. Both load paths finish by hiding
 * the progress bar and showing either the list or the empty view. Item clicks open a store page
 * only in app-list mode.
 */
package com.zalretro.book.giaotieptiengduc;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalretro.book.giaotieptiengduc.config.Config;
import com.zalretro.book.giaotieptiengduc.adapter.ApplicationAdapter;
import com.zalretro.book.giaotieptiengduc.api.DropboxApi;
import com.zalretro.book.giaotieptiengduc.api.TranslateService;
import com.zalretro.book.giaotieptiengduc.data.AppResult;
import com.zalretro.book.giaotieptiengduc.data.ResultsResponse;
import com.zalretro.book.giaotieptiengduc.listener.ViewMoveListener;
import com.zalretro.book.giaotieptiengduc.utils.TranslateUtils;
import com.startapp.android.publish.ads.nativead.NativeAdDetails;
import com.startapp.android.publish.ads.nativead.NativeAdPreferences;
import com.startapp.android.publish.ads.nativead.StartAppNativeAd;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

public class ApplicationActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    LinearLayout emptyView;
    ProgressBar progressBar;
    ApplicationAdapter adapter;
    /**
     * Replaced by the sorted list on each successful response in loadApplications.
     */
    ArrayList<AppResult> applications;
    ArrayList<NativeAdDetails> adDetails;
    /**
     * Stays 0 when the extra lacks the key, which selects the native-ad path.
     */
    int adsType;
    private StartAppNativeAd nativeAd;

    /**
     * Callback for loadNativeAd. It reads nativeAd and appends to adDetails, so it relies on
     * loadNativeAd assigning nativeAd before loadAd and on initViews having created adDetails (any
     * type other than 3).
     */
    private AdEventListener adListener = new AdEventListener() {

        @Override
        public void onReceiveAd(Ad ad) {

            adLoaded = true;
            // An empty batch is handled like a failure: the empty view is shown instead of the
            // list.
            if(nativeAd.getNativeAds().size() > 0) {
                adDetails.addAll(nativeAd.getNativeAds());
                adapter.setNativeAds(adDetails);
                adapter.notifyDataSetChanged();
                recyclerView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            } else {
                recyclerView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onFailedToReceiveAd(Ad ad) {

            adLoaded = false;
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Set true by onReceiveAd and false by onFailedToReceiveAd.
     */
    public boolean adLoaded = false;
    private List<NativeAdDetails> nativeAdList = new ArrayList<NativeAdDetails>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_application);
        // The type must be read before initViews, because initViews uses it to choose which list
        // to create and which load to start.
        readAdsType();
        initViews();
    }

    private void readAdsType() {
        // Reads the value stored under ADS_TYPE_KEY inside the bundle held at EXTRA_KEY; if that
        // key is absent, adsType keeps its default of 0.
        Bundle bundle = getIntent().getBundleExtra("EXTRA_KEY");
        if (bundle.containsKey("ADS_TYPE_KEY")) {
            adsType = bundle.getInt("ADS_TYPE_KEY");
        }
    }

    private void initViews() {
        android.widget.ImageButton backButton = (android.widget.ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    finish();
                } catch (Exception _e) {
                    _e.printStackTrace();
                }
            }
        });
        TextView title = (TextView) findViewById(R.id.textView_title_detail);
        title.setText(getString(TranslateUtils.getStringResourceId(this, "title_application", MyApplication.getInstance().getSelectedLanguage())));

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView_application);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only one list is allocated per mode, so the adapter receives the other one as null.
        if (adsType == 3)
            applications = new ArrayList<>();
        else
            adDetails = new ArrayList<>();
        adapter = new ApplicationAdapter(this, applications, adDetails);
        adapter.setListener(new ViewMoveListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Clicks do nothing in ad mode. In app mode the position indexes applications, the
                // same list handed to the adapter by setApplications.
                if (adsType == 3) {
                    AppResult app = applications.get(position);
                    openStoreLink(app.getBundleId());
                }
            }
        });
        recyclerView.setAdapter(adapter);
        progressBar = (ProgressBar) findViewById(R.id.application_progress);
        emptyView = (LinearLayout) findViewById(R.id.emptyView);
        // Only sets the empty-view message. Which view is visible is decided later by the load
        // callbacks.
        showEmptyState();
        if (adsType == 3)
            loadApplications();
        else
            loadNativeAd();
    }

    /**
     * Tries the market URL first. If no activity can handle that intent, it starts a second view
     * intent with the Play Store web URL.
     */
    private void openStoreLink(String bundleId) {
        try {
            startActivity(new android.content.Intent("android.intent.action.VIEW",
                    android.net.Uri.parse(TranslateUtils.getMarketUrl(bundleId))));
        } catch (ActivityNotFoundException e) {
            startActivity(new android.content.Intent("android.intent.action.VIEW",
                    android.net.Uri.parse(TranslateUtils.getPlayStoreUrl(bundleId))));
        }
    }

    /**
     * Returns a new list built in four passes. First it drops entries whose bundle id is null or
     * equals this package. Then it moves to the front each app whose lowercase name does not
     * contain TranslateUtils.removeVietnameseAccents of itself. Next it pulls keyword matches
     * forward in keyword order. Finally it moves whole-name keyword matches to index 0.
     */
    public ArrayList sortApplications(List<AppResult> applications) {
        ArrayList listApps = new ArrayList();
        String packageName = getPackageName();
        for (int i = 0; i < applications.size(); i++) {
            AppResult app = applications.get(i);
            if (app.getBundleId() != null && !app.getBundleId().equals(packageName)) {
                listApps.add(app);
            }
        }
        // A hit is removed and reinserted at 0. Items before i shift right by one, so index i+1
        // still holds the next unvisited item.
        for (int i = 0; i < listApps.size(); i++) {
            AppResult app = (AppResult) listApps.get(i);
            String appName = app.getTrackName().toLowerCase();
            if (!appName.contains(TranslateUtils.removeVietnameseAccents(appName))) {
                listApps.remove(i);
                listApps.add(0, app);
            }
        }
        int count = 0;
        int counter = 0;
        // Fixed here; the later passes only move items, so the size never changes.
        int listViewSize = listApps.size();
        String[] arr = {"Bible", "Toeic", "English Listening", "English Quote", "English words", "Learn English", "Lock", "German", "English - German", "German - English"};
        String[] arrVn = {"Tiếng Anh giao tiếp", "Ngữ pháp tiếng anh", "Tiếng anh", "Lock", "German", "Tiếng Đức", "Anh - Đức", "Đức - Anh"};
        int selectedLanguage = MyApplication.getInstance().getSelectedLanguage();
        // Any language index other than 0 switches to the second keyword list.
        if (selectedLanguage != 0) {
            arr = arrVn;
        }
        // move apps whose name matches a preferred keyword to the front, in keyword order
        for (int keywordIndex = 0; keywordIndex < arr.length; keywordIndex++) {
            String keyword = arr[keywordIndex].toLowerCase();
            // count marks the end of the already-placed prefix, and each match is inserted at
            // count, so apps matched by an earlier keyword stay ahead. Example: keywords [A, B]
            // and list [x, b1, a1]. Keyword A moves a1 to 0, giving [a1, x, b1]. Keyword B then
            // moves b1 to 1, giving [a1, b1, x].
            for (counter = 0; counter < listViewSize; counter++) {
                AppResult app = (AppResult) listApps.get(counter);
                String appName = app.getTrackName().toLowerCase();
                // The selected flag stops an app that matches several keywords from moving again.
                // The flag stays set on the returned objects.
                if (appName.contains(keyword) && !app.isSelected()) {
                    listApps.remove(counter);
                    listApps.add(count, app);
                    app.setSelected(true);
                    count++;
                }
            }
        }
        // Only names equal to a keyword, ignoring case, are moved. Each goes to index 0, so the
        // last such match in the scan ends up first.
        for (int appIndex = 0; appIndex < listViewSize; appIndex++) {
            AppResult app = (AppResult) listApps.get(appIndex);
            for (String element : arr) {
                String keyword = element.toLowerCase();
                if (app.getTrackName().toLowerCase().equalsIgnoreCase(keyword)) {
                    listApps.remove(appIndex);
                    listApps.add(0, app);
                    break;
                }
            }
        }
        return listApps;
    }

    private void loadApplications() {
        // On success the sorted list replaces applications and the adapter is refreshed. A reply
        // without a body (an error status) counts as an empty list; a failed request shows the
        // empty view.
        DropboxApi.getDropboxRetrofit().create(TranslateService.class).getSuggestions().enqueue(new Callback<ResultsResponse>() {
            @Override
            public void onResponse(Call<ResultsResponse> call, Response<ResultsResponse> response) {
                List<AppResult> listApp = response.body() != null ? response.body().getResults() : new ArrayList<AppResult>();
                // sortApplications also removes this app's own package, so a response listing only
                // this app shows the empty view.
                applications = sortApplications(listApp);
                if(applications.size() > 0) {
                    adapter.setApplications(applications);
                    adapter.notifyDataSetChanged();
                    recyclerView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    recyclerView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
                System.out.println("Zo roi");
            }

            @Override
            public void onFailure(Call<ResultsResponse> call, Throwable t) {
                System.out.println("Loi roi");
                recyclerView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Asks StartApp for Config.maxItems ads with bitmap download enabled. The outcome arrives in
     * adListener.
     */
    public void loadNativeAd() {
        nativeAd = new StartAppNativeAd(this);
        nativeAd.loadAd(new NativeAdPreferences()
                        .setAdsNumber(Config.maxItems)
                        .setAutoBitmapDownload(true)
                        .setPrimaryImageSize(2),
                adListener);
    }

    /**
     * Sets the empty-view title from the title_no_data string for the current language; it does
     * not change visibility.
     */
    public void showEmptyState() {
        TextView emptyTextView = (TextView) findViewById(R.id.emptyView_Title);
        int selectedLanguage = MyApplication.getInstance().getSelectedLanguage();
        String title = getString(TranslateUtils.getStringResourceId(this, "title_no_data", selectedLanguage));
        emptyTextView.setText(title);
    }
}
