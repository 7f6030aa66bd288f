/*
 * Shows the user's learning history as German phrases grouped into date sections under sticky
 * headers. Rows are loaded from the database in pages of 30, and the user can play a phrase, open
 * its detail or writing screen, or start a test. refreshList and LoadPhrasesTask keep three
 * structures filled together: the flat phrases list, sectionKeys and sectionItems, whose order
 * must match the adapter's sections. Playback tries a bundled raw audio file first and falls back
 * to German text-to-speech. Broadcasts from the detail and writing screens copy changed entries
 * back into the list, and another broadcast hides the banner ad.
 */
package com.zalretro.book.giaotieptiengduc;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalretro.book.giaotieptiengduc.adapter.SectionedLearningAdapter;
import com.zalretro.book.giaotieptiengduc.data.DatabaseManager;
import com.zalretro.book.giaotieptiengduc.model.entity.LearningData;
import com.zalretro.book.giaotieptiengduc.model.entity.Phrase;
import com.zalretro.book.giaotieptiengduc.listener.DoneCallback;
import com.zalretro.book.giaotieptiengduc.listener.ScrollListener;
import com.zalretro.book.giaotieptiengduc.utils.TranslateUtils;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.zakariya.stickyheaders.StickyHeaderLayoutManager;

/**
 * The adapter reports row, play and write clicks through the ScrollListener methods, with the
 * section, item and flat indexes of the row.
 */
public class LearningFragment extends android.support.v4.app.Fragment implements ScrollListener {
    RecyclerView recyclerView;
    SectionedLearningAdapter adapter;
    /**
     * Section labels in the order each one was first seen by groupByDate; index i here is adapter
     * section i.
     */
    ArrayList<String> sectionKeys;
    /**
     * Maps each section label to its LearningData rows; the last section may end with a null entry
     * that stands for the load-more row.
     */
    Map<String, ArrayList> sectionItems;
    IntentFilter updateFilter, adsFilter;
    MediaPlayer mediaPlayer;
    /**
     * Zero-based page passed to getLearningHistory; refreshList resets it to 0 and LoadPhrasesTask
     * advances it by one per load.
     */
    int page = 0;
    /**
     * True when the last page loaded held exactly 30 rows, meaning another page may exist.
     */
    boolean hasMore = false;
    int numLearning = 0;
    /**
     * Flat list of every loaded row in load order; the idx argument of the click callbacks and the
     * broadcast index both point into this list.
     */
    ArrayList<LearningData> phrases = new ArrayList<>();
    private View rootView;
    private TextToSpeech tts;
    private int ttsLanguageStatus;
    /**
     * Both TTS status fields are written only by the TextToSpeech init callback and are read by
     * onPlayClick.
     */
    int ttsStatus;
    LinearLayout emptyView;
    private com.facebook.ads.AdView facebookAd;
    private AdView admobAd;

    public LearningFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            // rootView is kept, so the database step and view setup run once per fragment instance
            // and later calls return the same view.
            rootView = inflater.inflate(R.layout.fragment_learning, container, false);
            initDatabase();
            setupViews();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // numLearning is fetched only while it is still 0. Once set, it is never refreshed.
        if (numLearning == 0)
            numLearning = MyApplication.getInstance().getLearningCount();
        // Removes the update receiver registered when the detail or writing screen was opened, so
        // broadcasts are handled only while that screen is in front; if nothing is registered the
        // exception is swallowed.
        unregisterUpdateReceiver();
    }

    @Override
    public void onDestroy() {
        if (tts != null) {
            // The progress listener is detached before stopping so no onDone callback reaches this
            // fragment after shutdown.
            tts.setOnUtteranceProgressListener(null);
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
        MyApplication.getRefWatcher(getActivity()).watch(this);
    }

    public void initLists() {
        // Fresh containers are created on each refresh, so lists previously handed to the adapter
        // are replaced rather than emptied.
        sectionKeys = new ArrayList<>();
        sectionItems = new HashMap<>();
    }

    public void setupViews() {
        // The test button is looked up in the activity's layout, not in rootView, so the host
        // activity must contain it.
        ImageButton testButton = (ImageButton) getActivity().findViewById(R.id.testButton_learning);
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TestPhraseActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("ARRAY_LEARNING_KEY", phrases);
                intent.putExtra("EXTRA_KEY", bundle);
                startActivity(intent);
            }
        });
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView_learning);
        StickyHeaderLayoutManager stickyHeaderLayoutManager = new StickyHeaderLayoutManager();
        recyclerView.setLayoutManager(stickyHeaderLayoutManager);
        emptyView = (LinearLayout) rootView.findViewById(R.id.emptyView);
        updateEmptyTitle();
        // At this point adapter is still null, so refreshList only fills sectionKeys and
        // sectionItems and sets visibility; the adapter is then built from them below.
        refreshList();
        ArrayList<String> keys = new ArrayList<>();
        ArrayList<ArrayList> items = new ArrayList<>();
        // Keys and item lists are handed over in sectionKeys order, so adapter section i is
        // sectionKeys.get(i). onWriteClick and updateReceiver rely on this. The lists passed are
        // the same objects held in sectionItems.
        for (int i = 0; i < sectionKeys.size(); i++) {
            String key = sectionKeys.get(i);
            keys.add(key);
            ArrayList value = sectionItems.get(key);
            items.add(value);
        }
        adapter = new SectionedLearningAdapter(keys, items, getContext());
        recyclerView.setAdapter(adapter);


        adapter.setLoadMoreListener(new DoneCallback() {
            @Override
            public void onLoadMore() {
                // The argument 30 is not read by loadPage; the page size comes from loadPhrases.
                new LoadPhrasesTask().execute(new Integer[]{Integer.valueOf(30)});
            }
        });
        adapter.setItemListener(this);
        initTts();
        // Banner ads are only requested when isRecordingEnabled reports false.
        if (!MyApplication.getInstance().isRecordingEnabled()) {
            loadFacebookAd();
        }
    }

    public void initDatabase() {
        if (numLearning == 0)
            numLearning = MyApplication.getInstance().getLearningCount();
        // Asks DatabaseManager to generate today's learning entries for numLearning, which is
        // fetched first if it is still 0.
        DatabaseManager.generateDailyLearning(getContext(), numLearning);
    }

    private List<LearningData> loadPhrases(int page) {
        // Fixed page size; the same value 30 is what refreshList and handlePage compare against to
        // decide hasMore.
        int amount = 30;
        List<LearningData> result = DatabaseManager.getLearningHistory(getContext(), page, amount);
        return result;
    }

    public void refreshList() {
        initLists();
        page = 0;
        List<LearningData> loadedPhrases = loadPhrases(page);
        // Exactly 30 rows means another page may exist. With 60 stored rows, page 0 and page 1
        // each return 30 and keep hasMore true, then page 2 returns 0 and clears it.
        if (loadedPhrases.size() == 30)
            hasMore = true;
        else
            hasMore = false;
        // phrases is filled in the same order groupByDate walks, so a row's flat position matches
        // the idx the adapter reports.
        phrases.clear();
        phrases.addAll(loadedPhrases);
        groupByDate(loadedPhrases);
        // On later refreshes the adapter receives new key and item lists built in sectionKeys
        // order, then redraws every section.
        if (adapter != null) {
            ArrayList<String> keys = new ArrayList<>();
            ArrayList<ArrayList> items = new ArrayList<>();
            for (int i = 0; i < sectionKeys.size(); i++) {
                String key = sectionKeys.get(i);
                keys.add(key);
                ArrayList value = sectionItems.get(key);
                items.add(value);
            }
            adapter.setData(keys, items);
            adapter.notifyAllSectionsDataSetChanged();
        }
        // Shows the list when the first page has rows, otherwise the empty-state view.
        if (loadedPhrases.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Linear search by equals; returns -1 when the label is not yet a section.
     */
    private int indexOfSection(ArrayList<String> keys, String key) {
        int idx = -1;
        for (int i = 0; i < keys.size(); i++) {
            if (keys.get(i).equals(key)) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    /**
     * Labels each row by its creation date: the localized today or yesterday string for the
     * selected language, otherwise TranslateUtils.formatDate. Rows go into existing sections when
     * the label matches. For example, rows from today, today, then an older date give two sections
     * holding 2 and 1 rows. A row whose date parsing or label lookup throws is left out of the
     * sections.
     */
    private void groupByDate(List<LearningData> phrases) {
        int size = phrases.size();
        for (int i = 0; i < size; i++) {
            LearningData phrase = phrases.get(i);
            String sectionKey = "";
            try {
                Date currentDate = new Date();
                Date date = TranslateUtils.parseLocalDate(phrase.createdLearningTime);
                if (TranslateUtils.isToday(date)) {
                    int language = MyApplication.getInstance().getSelectedLanguage();
                    String str = "today";
                    int resourceId = TranslateUtils.getStringResourceId(getContext(), str, language);
                    sectionKey = getString(resourceId);
                } else if (TranslateUtils.isYesterday(date)) {
                    int language = MyApplication.getInstance().getSelectedLanguage();
                    String str = "yesterday";
                    int resourceId = TranslateUtils.getStringResourceId(getContext(), str, language);
                    sectionKey = getString(resourceId);
                } else {
                    sectionKey = TranslateUtils.formatDate(date);
                }
                int idx = indexOfSection(sectionKeys, sectionKey);
                if (idx == -1) {
                    sectionKeys.add(sectionKey);
                    ArrayList<LearningData> items = new ArrayList<>();
                    items.add(phrase);
                    sectionItems.put(sectionKey, items);
                } else {
                    ArrayList<LearningData> value = sectionItems.get(sectionKey);
                    value.add(phrase);
                }
            } catch (Exception e) {

            }
        }
        // Runs after every grouping pass, including pages appended by LoadPhrasesTask, so the
        // placeholder always sits at the end of the last section.
        addLoadMorePlaceholder();
    }

    private void addLoadMorePlaceholder() {
        // The null item in the last section marks the load-more row; it needs at least one section
        // to exist whenever hasMore is true.
        if (hasMore) {
            int size = sectionKeys.size();
            String key = sectionKeys.get(size - 1);
            ArrayList lastSection = sectionItems.get(key);
            lastSection.add(null);
        }
    }

    @Override
    public void onRowClick(View view, int sectionIndex, int itemIndex, int idx) {
        Intent intent = new Intent(getActivity(), DetailPhraseActivity.class);
        Bundle bundle = new Bundle();
        // The detail screen receives the flat index as a string and the whole phrases list.
        bundle.putString("INDEX_ITEM_KEY", String.valueOf(idx));
        bundle.putSerializable("ARRAY_LEARNING_KEY", phrases);
        intent.putExtra("EXTRA_KEY", bundle);
        startActivity(intent);
        // The receiver stays registered until onResume unregisters it, so changes the detail
        // screen broadcasts are applied here.
        createUpdateFilter();
        registerUpdateReceiver();
    }

    @Override
    public void onPlayClick(View view, int sectionIndex, int itemIndex, int idx) {
        // idx indexes the flat phrases list, not the section.
        LearningData learning = phrases.get(idx);
        Context context = getContext();
        boolean isPlayed = false;
        // The voice name gets a female suffix and is looked up by name as a raw resource in the
        // app's package.
        if (learning.phrase.voice != null && learning.phrase.voice.length() > 0) {
            String voice = TranslateUtils.addFemaleSuffix(learning.phrase.voice);
            int resourceId = context.getResources().getIdentifier(voice, "raw", context.getPackageName());
            // This player only tests that the raw resource exists. A missing name gives identifier
            // 0, which is not passed to MediaPlayer.create (it would throw), and create returns
            // null on failure. A new player is created below for
            // the actual playback. The previous player is stopped and released first.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
            mediaPlayer = resourceId != 0 ? MediaPlayer.create(context, resourceId) : null;
            if (mediaPlayer != null)
                isPlayed = true;
        }
        // Both playback branches mark the phrase as studied and record history. isListen is
        // persisted and the row is redrawn only on its first change from 0 to 1, and history is
        // set to 1 only when setHistory returns a non-negative value.
        if (isPlayed == true) {
            Phrase currentPhrase = learning.phrase;
            currentPhrase.studyState = 1;
            boolean hasChange = false;
            if (learning.isListen == 0) {
                hasChange = true;
                learning.isListen = 1;
                DatabaseManager.updateLearningListened(getContext(), learning);
            }
            long n = DatabaseManager.setHistory(getContext(), currentPhrase, 1);
            if (n >= 0) {
                currentPhrase.history = 1;
                TranslateUtils.applyStateFlags(2, 0);
            }
            if (hasChange == true) {
                adapter.notifySectionItemChanged(sectionIndex, itemIndex);
            }
            String voice = TranslateUtils.addFemaleSuffix(currentPhrase.voice);
            int resourceId = context.getResources().getIdentifier(voice, "raw", context.getPackageName());
            if (tts != null) {
                if (tts.isSpeaking())
                    tts.stop();
            }
            // The probe player is released and a new one is created from the same voice name, so
            // the identifier resolves just as it did for the probe.
            mediaPlayer.release();
            mediaPlayer = MediaPlayer.create(getContext(), resourceId);
            mediaPlayer.setLooping(false);
            mediaPlayer.start();
            // On completion the player calls onSpeechDone, which currently does nothing.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    onSpeechDone(view);
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning false from onError makes MediaPlayer call the completion listener
                    // afterwards.
                    return false;
                }
            });
            TranslateUtils.applyStateFlags(2, 0);
        } else {
            // The fallback uses the TTS engine only when initialisation succeeded and German
            // reports LANG_AVAILABLE or better (country or variant available). In every other
            // case the install dialog is shown instead.
            if (ttsStatus == TextToSpeech.SUCCESS && ttsLanguageStatus >= TextToSpeech.LANG_AVAILABLE) {
                Phrase currentPhrase = learning.phrase;
                currentPhrase.studyState = 1;
                boolean hasChange = false;
                if (learning.isListen == 0) {
                    hasChange = true;
                    learning.isListen = 1;
                    DatabaseManager.updateLearningListened(getContext(), learning);
                }
                long n = DatabaseManager.setHistory(getContext(), currentPhrase, 1);
                if (n >= 0) {
                    currentPhrase.history = 1;
                    TranslateUtils.applyStateFlags(2, 0);
                }
                if (hasChange == true) {
                    adapter.notifySectionItemChanged(sectionIndex, itemIndex);
                }
                if (tts != null) {
                    if (tts.isSpeaking())
                        tts.stop();
                }
                // Any playing audio file is stopped so the spoken text does not overlap it.
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying())
                        mediaPlayer.stop();
                }
                // The German text is passed through TranslateUtils.decryptString before it is
                // spoken.
                speak(TranslateUtils.decryptString(currentPhrase.german));
                TranslateUtils.applyStateFlags(2, 0);
            } else {
                // Shown when init failed or German is not available; it offers to install the
                // Google TTS engine.
                showTtsSetupDialog();
            }
        }
    }

    /**
     * Completion hook for both the audio file and TTS; it has no body.
     */
    private void onSpeechDone(View view) {
    }

    @Override
    public void onWriteClick(View view, int sectionIndex, int itemIndex, int idx) {
        // idx is the index into the flat phrases list.
        String sectionKey = sectionKeys.get(sectionIndex);
        // The write screen gets the LearningData found through the section and item indexes, plus
        // the flat idx, so its broadcast can name the position in phrases.
        ArrayList<LearningData> section = sectionItems.get(sectionKey);
        LearningData learning = section.get(itemIndex);
        Intent intent = new Intent(getActivity(), WritePhraseActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("INDEX_ITEM_KEY", String.valueOf(idx));
        bundle.putSerializable("LEARNING_KEY", learning);
        intent.putExtra("EXTRA_KEY", bundle);
        startActivity(intent);
        createUpdateFilter();
        registerUpdateReceiver();
    }

    /**
     * onPreExecute runs first on the UI thread and advances page, so the first load after
     * refreshList fetches page 1. doInBackground then reads that page off the UI thread, and
     * onPostExecute merges it on the UI thread.
     */
    private class LoadPhrasesTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return loadPage((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            List<LearningData> data = (List<LearningData>) result;
            handlePage(data);
        }

        /**
         * Returns null when no further page exists; handlePage then only resets the adapter's
         * loading state.
         */
        protected List<LearningData> loadPage(Integer... params) {
            if (hasMore) {
                return loadPhrases(page);
            } else {
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // page is only advanced while more rows are expected, so repeated calls after the last
            // page keep it unchanged.
            if (hasMore)
                page++;
        }

        protected void handlePage(List<LearningData> data) {
            super.onPostExecute(data);
            if (hasMore) {
                // Same rule as refreshList: a full page of 30 keeps loading enabled, any shorter
                // page ends it.
                if (data.size() == 30) {
                    hasMore = true;
                } else {
                    hasMore = false;
                }
                final int lastSection = sectionKeys.size() - 1;
                final String lastSectionKey = sectionKeys.get(lastSection);
                ArrayList lastSectionItems = sectionItems.get(lastSectionKey);
                final int lastItem = lastSectionItems.size() - 1;
                // Removes the trailing null placeholder before new rows are grouped; the adapter
                // removal notice is posted to the main thread's queue using the captured section
                // and item positions.
                if (lastSectionItems.get(lastItem) == null) {
                    lastSectionItems.remove(lastItem);
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifySectionItemRemoved(lastSection, lastItem);
                        }
                    });
                }
                // New rows are appended to phrases first and then grouped, so they join the last
                // section when labels match or open new ones. groupByDate adds a new placeholder
                // if hasMore is still true, and the adapter then receives a copy of the keys with
                // the live item lists.
                if (data != null && data.isEmpty() == false) {
                    phrases.addAll(data);
                    groupByDate(data);
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<ArrayList> items = new ArrayList<>();
                            for (String key : sectionKeys) items.add(sectionItems.get(key));
                            adapter.setData(new ArrayList<>(sectionKeys), items);
                            adapter.notifyAllSectionsDataSetChanged();
                        }
                    });
                }
            }
            // Always reached, so the adapter can request another load after every task.
            adapter.resetLoading();
        }
    }

    public void initTts() {
        // The engine package is fixed; the init callback stores the status and, on success, checks
        // German support.
        tts = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {
            public void onInit(int status) {
                ttsStatus = status;
                if (status == TextToSpeech.SUCCESS) {
                    if (tts != null) {
                        // The engine is fixed to the Google TTS package. The de-DE voice is set
                        // when German is available, with or without the country.
                        Locale locale = new Locale("de", "DE");
                        // Values of LANG_AVAILABLE or above mean the language is supported at some
                        // level; negative values mean missing data or no support.
                        ttsLanguageStatus = tts.isLanguageAvailable(locale);
                        if (ttsLanguageStatus >= TextToSpeech.LANG_AVAILABLE) {
                            tts.setLanguage(locale);
                            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                                @Override
                                public void onStart(String utteranceId) {
                                    Log.d("", "onStart ( utteranceId :" + utteranceId + " ) ");
                                }

                                @Override
                                public void onError(String utteranceId) {
                                    Log.d("", "onError ( utteranceId :" + utteranceId + " ) ");
                                }

                                @Override
                                public void onDone(String utteranceId) {
                                    Log.d("", "onDone ( utteranceId :" + utteranceId + " ) ");
                                    // onDone runs on a TTS thread, so onSpeechDone is posted to
                                    // the UI thread.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            onSpeechDone(null);
                                        }
                                    });
                                }
                            });

                        }
                    }
                }
            }
        }, "com.google.android.tts");
    }

    private void showTtsSetupDialog() {
        // Message and button titles are looked up by resource name for the selected language.
        int res = MyApplication.getInstance().getSelectedLanguage();
        String str = "alert_setup_tts";
        int id = TranslateUtils.getStringResourceId(getContext(), str, res);
        String message = getString(id);
        str = "title_install";
        id = TranslateUtils.getStringResourceId(getContext(), str, res);
        String installTitle = getString(id);
        str = "title_later";
        id = TranslateUtils.getStringResourceId(getContext(), str, res);
        String laterTitle = getString(id);
        // The dialog is not cancelable, so it closes only through install or later; later just
        // dismisses.
        new AlertDialog.Builder(getContext()).setMessage(message)
            .setCancelable(false)
            .setPositiveButton(installTitle,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openTtsInstall();
                    }
                })
            .setNegativeButton(laterTitle, null)
            .show();
    }

    private void openTtsInstall() {
        // Tries the market link first; if no app handles it, ActivityNotFoundException switches to
        // the Play Store web link.
        try {
            String packageName = "com.google.android.tts";
            String url = TranslateUtils.getMarketUrl(packageName);
            Uri uriUrl = Uri.parse(url);
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
            startActivity(launchBrowser);
        } catch (ActivityNotFoundException anfe) {
            String packageName = "com.google.android.tts";
            String url = TranslateUtils.getPlayStoreUrl(packageName);
            Uri uriUrl = Uri.parse(url);
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
            startActivity(launchBrowser);
        }
    }

    private void speak(String content) {
        HashMap<String, String> myHashAlarm = new HashMap();
        // Every request uses the same utterance id, which is what the progress listener callbacks
        // receive.
        myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
            "smsmessage");
        // QUEUE_FLUSH drops anything still queued and speaks this text at once.
        tts.speak(content, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
    }

    /**
     * Applies a changed row sent back by the detail or writing screen. Malformed or out-of-range
     * extras are ignored. The row replaces the entry in phrases, then the adapter maps the flat
     * index to a section and item, and the same slot in sectionItems is replaced and redrawn. For
     * example, index "5" mapping to section "1" and item "2" updates phrases[5] and item 2 of the
     * second section.
     */
    public BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("UPDATE_LEARNING_LISTEN_BROADCAST_KEY".equals(action) ||
                "UPDATE_LEARNING_WRITE_BROADCAST_KEY".equals(action)) {
                int index;
                Object extra;
                try {
                    Bundle bundle = intent.getBundleExtra("EXTRA_KEY");
                    if (bundle == null || bundle.containsKey("LEARNING_KEY") == false ||
                        bundle.containsKey("INDEX_ITEM_KEY") == false) {
                        return;
                    }
                    String str = bundle.getString("INDEX_ITEM_KEY");
                    index = Integer.parseInt(str);
                    extra = bundle.getSerializable("LEARNING_KEY");
                } catch (RuntimeException e) {
                    return;
                }
                if (!(extra instanceof LearningData) || index < 0 || index >= phrases.size()) {
                    return;
                }
                LearningData learning = (LearningData) extra;
                phrases.set(index, learning);
                // Position values come back as strings under the keys sectionIndex and itemIndex;
                // null means the adapter has no position for that index.
                Map<String, String> result = adapter.getPositionInfo(index);
                if (result == null) {
                    return;
                }
                int sectionIndex;
                int itemIndex;
                try {
                    sectionIndex = Integer.parseInt(result.get("sectionIndex"));
                    itemIndex = Integer.parseInt(result.get("itemIndex"));
                } catch (NumberFormatException e) {
                    return;
                }
                if (sectionIndex < 0 || sectionIndex >= sectionKeys.size()) {
                    return;
                }
                String sectionKey = sectionKeys.get(sectionIndex);
                ArrayList sectionItemArrayList = sectionItems.get(sectionKey);
                if (sectionItemArrayList == null || itemIndex < 0 || itemIndex >= sectionItemArrayList.size()) {
                    return;
                }
                sectionItemArrayList.set(itemIndex,learning);
                adapter.notifySectionItemChanged(sectionIndex, itemIndex);
            }
        }
    };

    /**
     * The filter is built once and reused for every later registration.
     */
    private void createUpdateFilter() {
        if (updateFilter == null) {
            updateFilter = new IntentFilter();
            updateFilter.addAction("UPDATE_LEARNING_LISTEN_BROADCAST_KEY");
            updateFilter.addAction("UPDATE_LEARNING_WRITE_BROADCAST_KEY");
        }
    }

    /**
     * Called on every row or write click; failures to register are swallowed.
     */
    public void registerUpdateReceiver() {
        try {
            if (updateFilter != null) {
                getActivity().registerReceiver(updateReceiver, updateFilter);
            }
        } catch (Exception e) {

        }
    }

    /**
     * updateFilter is never cleared, so once created every onResume tries to unregister, and an
     * unregistered receiver's exception is swallowed.
     */
    public void unregisterUpdateReceiver() {
        try {
            if (updateFilter != null) {
                getActivity().unregisterReceiver(updateReceiver);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Loads the Facebook banner into its container. On error it falls back to AdMob, and on
     * success it listens for the ads-removed broadcast.
     */
    private void loadFacebookAd() {
        int res = R.string.facebook_app_banner;
        String bannerId = getString(res);
        facebookAd = new com.facebook.ads.AdView(getContext(), bannerId, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
        facebookAd.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError adError) {
                loadAdmobAd();
            }

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                createAdsFilter();
                registerAdsReceiver();
            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {

            }

            @Override
            public void onLoggingImpression(com.facebook.ads.Ad ad) {

            }
        });
        LinearLayout adContainer = (LinearLayout) rootView.findViewById(R.id.banner_container_facebook);
        adContainer.addView(facebookAd);
        facebookAd.loadAd();
    }

    private void loadAdmobAd() {
        // The AdMob view comes from the layout; it is shown only after a load succeeds and hidden
        // on failure.
        admobAd = (AdView) rootView.findViewById(R.id.banner_container_admob);
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        admobAd.loadAd(adRequest);
        admobAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                admobAd.setVisibility(View.VISIBLE);
                createAdsFilter();
                registerAdsReceiver();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {

                admobAd.setVisibility(View.GONE);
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

    public void registerAdsReceiver() {
        try {
            if (adsFilter != null) {
                // Registers adsRemovedReceiver once a banner has loaded and the filter exists.
                getActivity().registerReceiver(adsRemovedReceiver, adsFilter);
            }
        } catch (Exception e) {

        }
    }

    public void unregisterAdsReceiver() {
        try {
            if (adsFilter != null) {
                getActivity().unregisterReceiver(adsRemovedReceiver);
                // Clearing the filter and the receiver after unregistering means later register or
                // unregister calls do nothing.
                adsFilter = null;
                adsRemovedReceiver = null;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Hides the loaded banner when ads are removed. AdMob is checked first, so one broadcast hides
     * at most one of the two ads, then stops listening.
     */
    public BroadcastReceiver adsRemovedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("REMOVE_ADS_BROADCAST_KEY".equals(action)) {
                if (admobAd != null) {
                    admobAd.setVisibility(View.GONE);
                    admobAd = null;
                    unregisterAdsReceiver();
                } else if (facebookAd != null) {
                    facebookAd.setVisibility(View.GONE);
                    facebookAd = null;
                    unregisterAdsReceiver();
                }
            }
        }
    };

    private void createAdsFilter() {
        if (adsFilter == null) {
            adsFilter = new IntentFilter();
            adsFilter.addAction("REMOVE_ADS_BROADCAST_KEY");
        }
    }

    /**
     * Sets the empty-state title in the selected language; it does nothing before the view exists.
     */
    public void updateEmptyTitle() {
        if (rootView != null) {
            int res = MyApplication.getInstance().getSelectedLanguage();
            String str = "title_no_data";
            int id = TranslateUtils.getStringResourceId(getContext(), str, res);
            String title = getString(id);
            TextView textView = (TextView) rootView.findViewById(R.id.emptyView_Title);
            textView.setText(title);
        }
    }

    /**
     * Reloads the title and the list; the list reload waits until the adapter exists, since
     * refreshList uses the views that setupViews created.
     */
    public void refreshData() {
        if (rootView != null) {
            updateEmptyTitle();
            if (adapter != null) {
                refreshList();
            }
        }
    }
}
