/*
 * Shows the user's favorite or history phrases in a sticky-header list grouped into date sections,
 * and handles each row's actions: audio playback, favorite toggling, deletion, copying, the detail
 * and write screens, and a web dictionary popup. Phrases load from DatabaseManager in pages of 30
 * into the flat phrases list. groupByDate then fills the parallel sectionDates and sectionItems
 * structures, which buildSectionData hands to CollapsibleSectionAdapter. Adapter callbacks pass
 * back flat indexes, and locatePosition turns them into a section and item. Playback prefers a
 * bundled raw clip through MediaPlayer and falls back to a German TextToSpeech voice, with
 * speakingIndex marking the lit row.
 */
package com.zalretro.book.giaotieptiengduc;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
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
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalretro.book.giaotieptiengduc.adapter.CollapsibleSectionAdapter;
import com.zalretro.book.giaotieptiengduc.data.DatabaseManager;
import com.zalretro.book.giaotieptiengduc.model.entity.Phrase;
import com.zalretro.book.giaotieptiengduc.listener.DoneCallback;
import com.zalretro.book.giaotieptiengduc.listener.ItemListener;
import com.zalretro.book.giaotieptiengduc.listener.LinkWebViewClient;
import com.zalretro.book.giaotieptiengduc.listener.ViewEventListener;
import com.zalretro.book.giaotieptiengduc.secu.AESCrypt;
import com.zalretro.book.giaotieptiengduc.utils.TranslateUtils;
import com.darwindeveloper.horizontalscrollmenulibrary.custom_views.HorizontalScrollMenuView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.ads.banner.BannerListener;
import com.swipe.touch.ActivityTouchListener;
import com.swipe.touch.RecyclerTouchListener;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.zakariya.stickyheaders.StickyHeaderLayoutManager;

public class HistoryFragment extends Fragment implements ViewEventListener
{
    /**
     * Result of isLanguageAvailable for the German locale, set in initTts; onPlayClick only speaks
     * when it is at least LANG_AVAILABLE.
     */
    public int ttsLanguageStatus;
    /**
     * Section titles in display order; each title is also the key of its phrase list in
     * sectionItems.
     */
    ArrayList<String> sectionDates;
    ItemListener countListener;
    /**
     * Zero-based number of the last page requested; reloadData resets it to 0 and LoadMoreTask
     * advances it by one per extra page.
     */
    int pageIndex = 0;
    /**
     * Status passed to the TextToSpeech init callback, checked against SUCCESS before the speech
     * fallback is used.
     */
    int ttsInitStatus;
    LinearLayout emptyView;
    MediaPlayer player;
    ImageButton closeButton;
    WebView dictWebView;
    AlertDialog popupDialog;
    /**
     * Every loaded phrase in load order; the index the adapter reports for a row is an index into
     * this list.
     */
    List<Phrase> phrases = new ArrayList<Phrase>();
    /**
     * Maps a section title to its phrases; while more pages exist, the last section's list ends
     * with a null load marker.
     */
    Map<String, ArrayList> sectionItems;
    /**
     * Filled on the first translate click from TranslateUtils; each map holds a NAME_KEY menu
     * title and a LINK_KEY base URL.
     */
    ArrayList<Map> dictionaries;
    RecyclerView recyclerView;
    CollapsibleSectionAdapter historyAdapter;
    private Banner startAppBanner;
    private AdView adView;
    private HorizontalScrollMenuView favoriteMenu, dictMenu;
    private TextToSpeech tts;
    private View rootView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * selectedTab is 0 for favorites and anything else for history; selectedDict is the index of
     * the active entry in dictionaries.
     */
    private int selectedTab, selectedDict;
    /**
     * Text of the last lookup, kept so that picking another dictionary tab can reload the same
     * word.
     */
    private String dictText;
    private RecyclerTouchListener swipeTouchHelper;
    IntentFilter phraseFilter;
    IntentFilter adFilter;
    private ActivityTouchListener touchListener;
    /**
     * True when the last page came back full (30 rows), meaning another page may exist.
     */
    boolean hasMorePages;
    /**
     * Index in phrases of the row whose speaker icon is lit, or -1 when nothing is playing.
     */
    private int speakingIndex;

    public void resetFavoriteMenu()
    {
        // The menu is null until setupMenu has run, so this is a no-op before the view exists.
        if (favoriteMenu != null)
            favoriteMenu.refreshItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view is inflated once and cached, so when the fragment is shown again it returns the
        // same views and loaded data instead of rebuilding them.
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.fragment_history, container, false);
            resetData();
            setupViews();
        }
        return rootView;
    }

    public void resetData()
    {
        // On later calls the same list and map objects are cleared rather than replaced. Only
        // speakingIndex is reset here; player and tts keep running.
        if (sectionDates == null)
        {
            sectionDates = new ArrayList<String>();
            sectionItems = new HashMap<String, ArrayList>();
        }
        else
        {
            sectionDates.clear();
            sectionItems.clear();
        }
        speakingIndex = -1;
    }

    public void setupMenu()
    {
        // Tab titles come from string resources picked for the app's selected interface language.
        int lang = MyApplication.getInstance().getSelectedLanguage();

        String titleFavorite = getContext().getString(TranslateUtils.getStringResourceId(getContext(), "title_favorite", lang));
        String titleHistory = getContext().getString(TranslateUtils.getStringResourceId(getContext(), "title_history", lang));

        favoriteMenu = (HorizontalScrollMenuView) rootView.findViewById(R.id.horizontal_menu_history);

        // On a repeat call, such as refresh after a language change, only the two existing tabs
        // are relabelled, so the click listener is never registered twice.
        if (favoriteMenu.menuItems.size() > 0)
        {
            favoriteMenu.editItem(0, titleFavorite, false, 0);
            favoriteMenu.editItem(1, titleHistory, false, 0);
        }
        else
        {
            favoriteMenu.addItem(titleFavorite, true);
            favoriteMenu.addItem(titleHistory);

            favoriteMenu.showItems();
            favoriteMenu.setItemSelected(selectedTab);

            favoriteMenu.setOnHSMenuClickListener(new HorizontalScrollMenuView.OnHSMenuClickListener()
            {
                @Override
                public void onHSMClick(com.darwindeveloper.horizontalscrollmenulibrary.extras.MenuItem menu, int position)
                {
                    // Tapping the tab that is already selected does nothing; otherwise the
                    // listener is told about the new mode before the list is reloaded for it.
                    if (selectedTab != position)
                    {
                        selectedTab = position;
                        favoriteMenu.setItemSelected(selectedTab);

                        countListener.onModeSelected(position, favoriteMenu);

                        reloadData();
                    }
                }
            });
        }
    }

    public void setupViews()
    {
        // setupMenu comes first because reloadData reads selectedTab and passes favoriteMenu to
        // countListener, which must already be set by setCountListener.
        setupMenu();

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);

        /**
         * History
         */
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView_history);
        recyclerView.setLayoutManager(new StickyHeaderLayoutManager());

        emptyView = (LinearLayout) rootView.findViewById(R.id.emptyView);
        updateEmptyTitle();

        /**
         * Sticky header view
         */
        reloadData();
        initTts();

        ArrayList sectionData = buildSectionData();
        ArrayList dateTitles = (ArrayList) sectionData.get(0);
        ArrayList phraseLists = (ArrayList) sectionData.get(1);

        historyAdapter = new CollapsibleSectionAdapter(dateTitles, phraseLists, getContext());
        historyAdapter.setListener(HistoryFragment.this);
        recyclerView.setAdapter(historyAdapter);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // The reload runs synchronously on the UI thread; the spinner is only hidden after
                // a fixed delay of 1000 ms.
                reloadData();

                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        swipeRefresh.setRefreshing(false);
                    }
                }, 1000);
            }
        });

        historyAdapter.setLoadMoreListener(new DoneCallback()
        {
            @Override
            public void onLoadMore()
            {
                // Each load-more request starts a new LoadMoreTask; the page size actually used is
                // the 30 inside loadPhrases.
                new LoadMoreTask().execute(new Integer[] {30});
            }
        });

        // The swipe helper is attached in onResume and detached in onPause. Rows only react to
        // swipes, which reveal the btnDelete_BG view beneath the row foreground.
        swipeTouchHelper = new RecyclerTouchListener(getActivity(), recyclerView);

        swipeTouchHelper
                .setClickable(new RecyclerTouchListener.OnRowClickListener()
                {
                    @Override
                    public void onRowClicked(int position)
                    {
                    }

                    @Override
                    public void onViewClicked(int viewId, int position)
                    {
                    }
                })
                .setLongClickable(true, new RecyclerTouchListener.OnRowLongClickListener()
                {
                    @Override
                    public void onRowLongClicked(final int position)
                    {
                    }
                })
                .setSwipeOptionViews(new Integer[] {R.id.btnDelete_BG})
                .setSwipeable(R.id.rowFG, R.id.rowBG, new RecyclerTouchListener.OnSwipeOptionsClickListener()
                {
                    @Override
                    public void onSwipeOptionClicked(int viewId, int position)
                    {
                        String action = "";
                        switch (viewId)
                        {
                            case R.id.btnDelete_BG:
                                action += "Edit";
                                break;
                        }
                        action += " clicked for row " + (position + 1);
                    }
                });

        RelativeLayout fullContainerAds = (RelativeLayout) rootView.findViewById(R.id.full_container_ads);
        // While recording is enabled the whole ad area is hidden; otherwise the StartApp banner is
        // tried first and AdMob is used only when it fails.
        if (MyApplication.getInstance().isRecordingEnabled())
            fullContainerAds.setVisibility(View.GONE);
        else
            setupStartAppBanner();
    }

    private List<Phrase> loadPhrases(int page)
    {
        // Loads one page of 30 rows from the tab's table; the page number is passed straight
        // through, so page 1 holds rows 31 to 60 if the database pages by offset.
        if (selectedTab == 0)
            return DatabaseManager.getFavoritePhrases(getContext(), page, 30);
        else
            return DatabaseManager.getHistoryPhrases(getContext(), page, 30);
    }

    private ArrayList buildSectionData()
    {
        // Returns a two-element list: index 0 holds section titles and index 1 holds their phrase
        // lists, aligned by position. The inner lists are the same objects stored in sectionItems.
        ArrayList data = new ArrayList();
        ArrayList dateTitles = new ArrayList<String>();
        ArrayList<ArrayList> phraseLists = new ArrayList<ArrayList>();

        for (int i = 0; i < sectionDates.size(); i++)
        {
            String key = sectionDates.get(i);
            dateTitles.add(key);
            phraseLists.add(sectionItems.get(key));
        }

        data.add(dateTitles);
        data.add(phraseLists);

        return data;
    }

    /**
     * Reload phrases of the selected tab
     */
    public void reloadData()
    {
        // Starts again from page 0 for the current tab and rebuilds the flat list, the sections
        // and the adapter data in one pass.
        resetData();
        pageIndex = 0;
        List<Phrase> loadedPhrases = loadPhrases(pageIndex);

        // A full page means more rows may follow. For example, 30 rows set hasMorePages to true
        // and 12 rows set it to false. Exactly 30 stored rows therefore cause one later load that
        // returns nothing.
        if (loadedPhrases.size() == 30)
            hasMorePages = true;
        else
            hasMorePages = false;

        phrases.clear();
        phrases.addAll(loadedPhrases);
        // groupByDate appends the load marker, which is why hasMorePages must be set before this
        // call.
        groupByDate(loadedPhrases);

        // historyAdapter is null during the first call from setupViews.
        if (historyAdapter != null)
        {
            ArrayList sectionData = buildSectionData();
            ArrayList dateTitles = (ArrayList) sectionData.get(0);
            ArrayList phraseLists = (ArrayList) sectionData.get(1);

            historyAdapter.setData(dateTitles, phraseLists);
            historyAdapter.notifyAllSectionsDataSetChanged();
        }

        if (loadedPhrases.size() > 0)
        {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        else
        {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

        // Check update mode
        if (TranslateUtils.getStateFlag(3) == true)
            TranslateUtils.setStateFlag(3, false);

        // Reports the size of the first page only, not the total stored count.
        countListener.onItemsLoaded(loadedPhrases.size(), favoriteMenu);
    }

    private int indexOfSection(ArrayList<String> values, String title)
    {
        // Linear search by string equality; returns -1 when no section has that title.
        for (int i = 0; i < values.size(); i++)
        {
            if (values.get(i).equals(title))
                return i;
        }
        return -1;
    }

    /**
     * Group information
     *
     * @param phrases
     */
    private void groupByDate(List<Phrase> phrases)
    {
        // Appends phrases to sections in the order given. A title seen before joins its existing
        // section instead of opening a new one, so phrases from a later page can land in an
        // earlier section. Any exception for one phrase, such as a date that fails to parse, skips
        // only that phrase's grouping.
        int count = phrases.size();

        for (int i = 0; i < count; i++)
        {
            try
            {
                Phrase phrase = phrases.get(i);

                String groupTitle = "No title";
                Date groupDate;

                // Favorites are grouped by the time they were favorited, history by the time they
                // were last played.
                if (selectedTab == 0)
                    groupDate = TranslateUtils.parseLocalDate(phrase.favoriteTime);
                else
                    groupDate = TranslateUtils.parseLocalDate(phrase.historyTime);

                // Today and yesterday get localized titles; every other day uses
                // TranslateUtils.formatDate, so each date string becomes its own section.
                if (TranslateUtils.isToday(groupDate))
                {
                    int lang = MyApplication.getInstance().getSelectedLanguage();
                    groupTitle = getString(TranslateUtils.getStringResourceId(getContext(), "today", lang));
                }
                else if (TranslateUtils.isYesterday(groupDate))
                {
                    int lang = MyApplication.getInstance().getSelectedLanguage();
                    groupTitle = getString(TranslateUtils.getStringResourceId(getContext(), "yesterday", lang));
                }
                else
                {
                    groupTitle = TranslateUtils.formatDate(groupDate);
                }

                int position = indexOfSection(sectionDates, groupTitle);

                if (position  == -1)
                {
                    sectionDates.add(groupTitle);

                    ArrayList<Phrase> groupPhrases = new ArrayList<>();
                    groupPhrases.add(phrase);

                    sectionItems.put(groupTitle, groupPhrases);
                }
                else
                {
                    ArrayList<Phrase> groupPhrases = sectionItems.get(groupTitle);
                    groupPhrases.add(phrase);
                }
            }
            catch (Exception e)
            {
            }
        }
        // Runs after every grouping pass, including each appended page in LoadMoreTask.
        addLoadMarker();
    }

    private void addLoadMarker()
    {
        // Add load marker
        if (hasMorePages)
        {
            // The marker is a null entry at the end of the last section; LoadMoreTask removes it
            // before appending the next page.
            int lastIndex = sectionDates.size() - 1;
            String lastDate = sectionDates.get(lastIndex);
            ArrayList lastPhrases = sectionItems.get(lastDate);
            lastPhrases.add(null);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The swipe listener is re-attached on every resume to pair with its removal in onPause.
        recyclerView.addOnItemTouchListener(swipeTouchHelper);

        // The application flags the history as stale when other screens change it; the list is
        // reloaded only then.
        if (MyApplication.getInstance().isHistoryStale())
        {
            reloadData();
        }
        // Ends the receiver registration made in onDetailClick, so phrase updates are only picked
        // up while the detail screen was on top. The call swallows the error when nothing was
        // registered.
        unregisterPhraseReceiver();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        recyclerView.removeOnItemTouchListener(swipeTouchHelper);
    }

    @Override
    public void onDestroy()
    {
        // The progress listener is detached before shutdown, so onDone cannot call into a
        // destroyed fragment.
        if (tts != null)
        {
            tts.setOnUtteranceProgressListener(null);
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        if (player != null)
        {
            player.stop();
            player.release();
            player = null;
        }
        super.onDestroy();
        // Hands the fragment to the application's leak watcher after destruction.
        MyApplication.getRefWatcher(getActivity()).watch(this);
    }

    /**
     * Touch listener
     */
    public void dispatchTouch(MotionEvent event)
    {
        // Forwards touch events from the hosting activity to the swipe helper's activity-level
        // listener when one has been set.
        if (touchListener != null)
            touchListener.handleTouchEvent(event);
    }

    public void setTouchListener(ActivityTouchListener listener)
    {
        this.touchListener = listener;
    }

    public void setCountListener(ItemListener countListener)
    {
        this.countListener = countListener;
    }

    /**
     * Event click on recycler view item
     */
    @Override
    public void onRowClick(View view, int index, int position)
    {
        // Toggles studyCount between 0 and 1 on the in-memory phrase only; no database call is
        // made here.
        Phrase phrase = phrases.get(index);

        // Mark study state
        if (phrase.studyCount == 0)
            phrase.studyCount = 1;
        else
            phrase.studyCount = 0;

        // Update item
        Map<String, String> info = historyAdapter.locatePosition(index);
        int section = Integer.parseInt(info.get("sectionIndex"));
        int item = Integer.parseInt(info.get("itemIndex"));

        historyAdapter.notifySectionItemChanged(section, item);
    }

    /**
     * Event click on recycler view item
     */
    @Override
    public void onPlayClick(final View view, int index)
    {
        // If a valid row is already lit, its icon is cleared first, before deciding whether to
        // stop or switch.
        if (speakingIndex >= 0 && phrases.size() > 0 && speakingIndex  < phrases.size())
        {
            resetSpeakingIcon(view);

            // Tapping the item that is playing stops it
            if (index == speakingIndex)
            {
                if (player != null && player.isPlaying())
                    player.stop();
                if (tts != null && tts.isSpeaking())
                    tts.stop();
                if (player != null)
                    player.release();

                player = null;
                speakingIndex = -1;

                return;
            }
        }

        speakingIndex = index;

        /**
         * Get basic information
         */
        final Phrase phrase = phrases.get(speakingIndex);

        boolean foundVoiceClip = false;
        final Context ctx = getContext();

        /**
         * Detect if there is a voice clip
         */
        if (phrase.voice != null && phrase.voice.length() > 0)
        {
            String rawName = TranslateUtils.addFemaleSuffix(phrase.voice);
            int resourceID = ctx.getResources().getIdentifier(rawName, "raw", ctx.getPackageName());
            if (player != null)
                player.release();
            player = resourceID != 0 ? MediaPlayer.create(ctx, resourceID) : null;

            if (player != null)
                foundVoiceClip = true;
        }

        /**
         * Check to use player or TextToSpeech
         */
        if (foundVoiceClip)
        {
            speakingIndex = index;
            phrase.studyState = 1;

            // With a button view the icon is set directly; without one, such as a call from code,
            // the adapter redraws that row.
            if (view != null)
            {
                ImageButton speakingButton = (ImageButton) view;
                speakingButton.setImageDrawable(ContextCompat.getDrawable(speakingButton.getContext(), R.drawable.speak_small_on));
            }
            else
            {
                Map<String, String> info = historyAdapter.locatePosition(speakingIndex);
                int section = Integer.parseInt(info.get("sectionIndex"));
                int item = Integer.parseInt(info.get("itemIndex"));

                historyAdapter.notifySectionItemChanged(section, item);
            }

            /**
             * Update history
             */
            if (selectedTab == 0)
            {
                long rowId = DatabaseManager.setHistory(getContext(), phrase, 1);
                if (rowId >= 0)
                    phrase.history = 1;
            }

            String rawName = TranslateUtils.addFemaleSuffix(phrase.voice);
            int resourceID = ctx.getResources().getIdentifier(rawName, "raw", ctx.getPackageName());

            // Speech is stopped so the two engines never talk over each other, and the player from
            // the probe above is replaced by a fresh one.
            if (tts != null && tts.isSpeaking())
                tts.stop();

            player.release();
            player = MediaPlayer.create(getContext(), resourceID);

            // With repeat on, the clip loops and the completion callback never fires, so the icon
            // stays lit until the row is tapped again or stopSpeech runs.
            if (MyApplication.getInstance().isRepeatEnabled())
                player.setLooping(true);
            else
                player.setLooping(false);

            player.start();

            /**
             * On finish play
             */
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    resetSpeaking(view);
                }
            });

            // Returning false makes MediaPlayer call the completion listener after an error, which
            // resets the icon.
            player.setOnErrorListener(new MediaPlayer.OnErrorListener()
            {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra)
                {
                    return false;
                }
            });

            // State flag 3 is set with value 0 after playback starts.
            TranslateUtils.applyStateFlags(3, 0);
        }
        else if (ttsInitStatus == TextToSpeech.SUCCESS && ttsLanguageStatus >= TextToSpeech.LANG_AVAILABLE)
        {
            speakingIndex = index;
            phrase.studyState = 1;

            if (view != null)
            {
                ImageButton speakingButton = (ImageButton) view;
                speakingButton.setImageDrawable(ContextCompat.getDrawable(speakingButton.getContext(), R.drawable.speak_small_on));
            }
            else
            {
                Map<String, String> info = historyAdapter.locatePosition(speakingIndex);
                int section = Integer.parseInt(info.get("sectionIndex"));
                int item = Integer.parseInt(info.get("itemIndex"));

                historyAdapter.notifySectionItemChanged(section, item);
            }

            /**
             * Update history
             */
            long rowId = DatabaseManager.setHistory(getContext(), phrase, 1);
            if (rowId >= 0)
                phrase.history = 1;

            if (tts != null && tts.isSpeaking())
                tts.stop();

            if (player != null && player.isPlaying())
                player.stop();

            // Phrase text is stored encrypted and is decrypted just before speaking.
            speakText(TranslateUtils.decryptString(phrase.german));

            TranslateUtils.applyStateFlags(3, 0);
        }
        else
        {
            showTtsSetupDialog();
        }
    }

    /**
     * Event long click on recycler view item
     */
    @Override
    public void onFavoriteClick(View view, int index)
    {
        /**
         * Reset speaking index
         */
        if (selectedTab == 0 && speakingIndex >= 0)
        {
            resetSpeakingIcon(null);
            stopSpeech();
        }

        Phrase phrase = phrases.get(index);

        // In the favorites tab the click unfavorites and removes the row; in the history tab it
        // toggles the flag and swaps the icon in place.
        if (selectedTab == 0)
        {
            long count = DatabaseManager.setFavorite(getContext(), phrase, 0);

            if (count >= 0)
            {
                // The position is looked up before the removal, while the flat index still matches
                // the adapter's rows.
                Map<String, String> info = historyAdapter.locatePosition(index);
                int section = Integer.parseInt(info.get("sectionIndex"));
                int item = Integer.parseInt(info.get("itemIndex"));

                // The phrase is removed from both the flat list and its section list, keeping flat
                // indexes and section contents aligned.
                phrases.remove(index);

                String sectionDate = sectionDates.get(section);
                ArrayList sectionPhrases = sectionItems.get(sectionDate);
                sectionPhrases.remove(item);

                // An emptied section is dropped from the titles, the map and the adapter; when no
                // sections remain, the empty view replaces the list.
                if (sectionPhrases.size() == 0)
                {
                    sectionItems.remove(sectionDate);
                    sectionDates.remove(section);
                    historyAdapter.removeSection(section);
                    historyAdapter.notifyAllSectionsDataSetChanged();

                    if (sectionDates.size() == 0)
                    {
                        recyclerView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    historyAdapter.notifyAllSectionsDataSetChanged();
                }
            }

            // Reports the new flat count, including when the database update failed and nothing
            // was removed.
            countListener.onItemRemoved(phrases.size(), favoriteMenu);
        }
        else
        {
            // Flips the flag: 0 becomes 1 and anything else becomes 0. The in-memory value and
            // icon change only when the database call succeeds.
            int isFavorite = 0;
            if (phrase.favorite == 0)
                isFavorite = 1;

            long rowId = DatabaseManager.setFavorite(getContext(), phrase, isFavorite);

            if (rowId >= 0)
            {
                phrase.favorite = isFavorite;

                int icon = phrase.favorite == 1 ? R.drawable.favorite_small_on : R.drawable.favorite_small_off;

                ImageButton favoriteButton = (ImageButton) view;
                favoriteButton.setImageDrawable(ContextCompat.getDrawable(favoriteButton.getContext(), icon));

                // State flag 3 is set with value 1 after a favorite change in the history tab.
                TranslateUtils.applyStateFlags(3, 1);
            }
        }
    }

    @Override
    public void onDetailClick(View view, int index)
    {
        // The detail screen gets the whole flat list and the tapped index as a string, so it can
        // page through the same phrases.
        Intent intent = new Intent(getActivity(), DetailPhraseActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("INDEX_ITEM_KEY", String.valueOf(index));
        bundle.putSerializable("ARRAY_PHRASE_KEY", (ArrayList<Phrase>) phrases);

        intent.putExtra("EXTRA_KEY", bundle);
        startActivity(intent);

        /**
         * Register update phrase broadcast receiver
         */
        createPhraseFilter();
        registerPhraseReceiver();
    }

    private void createPhraseFilter()
    {
        // Built once and reused; both the phrase-update and favorite-update actions lead to the
        // same handling.
        if (phraseFilter == null)
        {
            phraseFilter = new IntentFilter();
            phraseFilter.addAction("UPDATE_PHRASE_BROADCAST_KEY");
            phraseFilter.addAction("UPDATE_FAVORITE_PHRASE_BROADCAST_KEY");
        }
    }

    public void registerPhraseReceiver()
    {
        try
        {
            // Without a filter nothing has been registered; any exception from registration is
            // ignored.
            if (phraseFilter != null)
                getActivity().registerReceiver(phraseReceiver, phraseFilter);
        }
        catch (Exception e)
        {
        }
    }

    public void unregisterPhraseReceiver()
    {
        try
        {
            // Exceptions are ignored, which covers unregistering a receiver that isn't currently
            // registered.
            if (phraseFilter != null)
                getActivity().unregisterReceiver(phraseReceiver);
        }
        catch (Exception e)
        {
        }
    }

    public BroadcastReceiver phraseReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Expects a bundle under EXTRA_KEY holding the edited phrase and its flat index as a
            // string, the same keys the detail and write screens are given.
            String action = intent.getAction();
            if ("UPDATE_PHRASE_BROADCAST_KEY".equals(action) || "UPDATE_FAVORITE_PHRASE_BROADCAST_KEY".equals(action))
            {
                try
                {
                    Bundle bundle = intent.getBundleExtra("EXTRA_KEY");
                    if (bundle != null && bundle.containsKey("PHRASE_KEY") && bundle.containsKey("INDEX_ITEM_KEY"))
                    {
                        int index = Integer.parseInt(bundle.getString("INDEX_ITEM_KEY"));
                        Object value = bundle.getSerializable("PHRASE_KEY");
                        // Out-of-range indexes, wrong payload types and a missing adapter are
                        // ignored rather than thrown, because the list may have changed since the
                        // other screen opened.
                        if (index < 0 || index >= phrases.size() || !(value instanceof Phrase) || historyAdapter == null)
                            return;

                        Phrase phrase = (Phrase) value;
                        // Only the flat list entry is replaced, then the matching row is redrawn;
                        // parse errors are swallowed by the catch below.
                        phrases.set(index, phrase);

                        // Update item
                        Map<String, String> info = historyAdapter.locatePosition(index);
                        if (info == null)
                            return;
                        int section = Integer.parseInt(info.get("sectionIndex"));
                        int item = Integer.parseInt(info.get("itemIndex"));

                        historyAdapter.notifySectionItemChanged(section, item);
                    }
                }
                catch (RuntimeException e)
                {
                }
            }
        }
    };

    @Override
    public void onWriteClick(View view, int index)
    {
        Phrase phrase = phrases.get(index);

        // The write screen gets one phrase and its flat index under the same keys the receiver
        // reads.
        Intent intent = new Intent(getActivity(), WritePhraseActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("INDEX_ITEM_KEY", String.valueOf(index));
        bundle.putSerializable("PHRASE_KEY", phrase);

        intent.putExtra("EXTRA_KEY", bundle);
        startActivity(intent);
    }

    @Override
    public void onCopyClick(View view, int index)
    {
        // Copies the decrypted German text as plain text, then toasts the localized "copied" title
        // followed by the text in single quotes.
        String text = TranslateUtils.decryptString(phrases.get(index).german);
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", text);
        clipboard.setPrimaryClip(clip);

            /**
             * Show message notification
             */
        int lang = MyApplication.getInstance().getSelectedLanguage();
        String title = getString(TranslateUtils.getStringResourceId(getContext(), "title_copied", lang));
        String longClickText = title + " '" + text + "'";
        Toast.makeText(getContext(), longClickText, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDeleteClick(View view, int index)
    {
        Phrase phrase = phrases.get(index);
        long count;

        // Deleting in the favorites tab clears the favorite flag; in the history tab it clears the
        // history flag. Removal then follows the same steps as unfavoriting.
        if (selectedTab == 0)
            count = DatabaseManager.setFavorite(getContext(), phrase, 0);
        else
            count = DatabaseManager.setHistory(getContext(), phrase, 0);

        if (count >= 0)
        {
            Map<String, String> info = historyAdapter.locatePosition(index);
            int section = Integer.parseInt(info.get("sectionIndex"));
            int item = Integer.parseInt(info.get("itemIndex"));

            phrases.remove(index);

            String sectionDate = sectionDates.get(section);
            ArrayList sectionPhrases = sectionItems.get(sectionDate);
            sectionPhrases.remove(item);

            if (sectionPhrases.size() == 0)
            {
                sectionItems.remove(sectionDate);
                sectionDates.remove(section);
                historyAdapter.removeSection(section);
                historyAdapter.notifyAllSectionsDataSetChanged();

                if (sectionDates.size() == 0)
                {
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                historyAdapter.notifyAllSectionsDataSetChanged();
            }
        }

        // Called even when the database call failed, reporting the unchanged count.
        countListener.onItemRemoved(phrases.size(), favoriteMenu);
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Translate behavior
    @Override
    public void onEditClick(View view, int index)
    {
        // Only fetches the phrase; no edit action runs.
        Phrase phrase = phrases.get(index);
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Translate behavior
    @Override
    public void onTranslateClick(View view, int index)
    {
        // The app's current translator index decides which dictionary tab opens. The popup and its
        // views are built on the first call and reused afterwards.
        int pos = MyApplication.getInstance().getTranslatorIndex();
        if (popupDialog == null)
        {
            selectedDict = pos;
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View popupView = inflater.inflate(R.layout.popupwindow_translate, null);

            /**
             * Dictionary menu
             */
            if (dictionaries == null)
                dictionaries = TranslateUtils.getTranslatorLinks();

            dictMenu = (HorizontalScrollMenuView) popupView.findViewById(R.id.horizontal_menu_dic_pop);
            int size = dictionaries.size();

            for (int i = 0; i < size; i++)
            {
                String title = (String) dictionaries.get(i).get("NAME_KEY");
                // Six spaces on each side widen each tab.
                title = "      " + title + "      ";

                // The first tab is added as selected, then selection moves to the app's translator
                // index.
                if (i == 0)
                    dictMenu.addItem(title, true);
                else
                    dictMenu.addItem(title);
            }

            dictMenu.showItems();
            dictMenu.setItemSelected(selectedDict);

            dictMenu.setOnHSMenuClickListener(new HorizontalScrollMenuView.OnHSMenuClickListener()
            {
                @Override
                public void onHSMClick(com.darwindeveloper.horizontalscrollmenulibrary.extras.MenuItem menu, int position)
                {
                    // Switching dictionaries reloads the last looked-up text in the new one.
                    selectedDict = position;
                    dictMenu.setItemSelected(selectedDict);
                    loadTranslationPage(dictText);
                }
            });

            closeButton = (ImageButton) popupView.findViewById(R.id.btn_close_popup);
            closeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (view == closeButton)
                    {
                        popupDialog.dismiss();
                    }
                }
            });

            /**
             * Dictionary webView
             */
            dictWebView = (WebView) popupView.findViewById(R.id.webView_dic_pop);
            // JavaScript is enabled for the dictionary sites, and LinkWebViewClient handles link
            // navigation.
            dictWebView.getSettings().setJavaScriptEnabled(true);
            dictWebView.setWebViewClient(new LinkWebViewClient());

            /**
             * Resize webView
             */
            int windowHeight = rootView.getHeight();
            int windowWidth = rootView.getWidth();

            int actionBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
            int webViewHeight = windowHeight - actionBarHeight;

            ViewGroup.LayoutParams params = dictWebView.getLayoutParams();
            params.width = windowWidth;
            params.height = webViewHeight;

            /**
             * Create popup dialog
             */
            popupDialog = (new AlertDialog.Builder(getContext())).create();
            popupDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            popupDialog.setView(popupView);
        }
        else
        {
            // On reuse, the dictionary tab is resynced with the app setting, and the size is
            // recomputed only when the width has changed, as after a rotation.
            if (selectedDict != pos)
            {
                selectedDict = pos;
                dictMenu.setItemSelected(selectedDict);
            }

            int windowWidth = rootView.getWidth();
            ViewGroup.LayoutParams params = dictWebView.getLayoutParams();

            if (params.width != windowWidth)
            {
                int windowHeight = rootView.getHeight();
                int actionBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
                int webViewHeight = windowHeight - actionBarHeight;

                params.width = windowWidth;
                params.height = webViewHeight;
            }
        }

        Phrase phrase = phrases.get(index);
        String german = "";

        // If decryption throws, the text stays empty and loadTranslationPage opens the
        // dictionary's base page instead.
        try
        {
            german = AESCrypt.decrypt(phrase.german);
        }
        catch (Exception e)
        {
        }

        dictText = german;
        loadTranslationPage(german);
        popupDialog.show();
    }

    private void loadTranslationPage(String text)
    {
        // The lower-cased text is URL-decoded and appended to the dictionary link. For example,
        // "Danke" becomes the link followed by "danke"; empty text or a decoding failure loads the
        // base URL from getBaseUrl.
        String url = (String) dictionaries.get(selectedDict).get("LINK_KEY");

        if (text.length() > 0)
        {
            text = text.toLowerCase();
            String subUrl = text;

            try
            {
                subUrl = URLDecoder.decode(subUrl, "UTF-8");
                url = url + subUrl;
            }
            catch (UnsupportedEncodingException e)
            {
                url = TranslateUtils.getBaseUrl(url);
            }
        }
        else
        {
            url = TranslateUtils.getBaseUrl(url);
        }

        dictWebView.loadUrl(url);
        dictWebView.requestFocus();
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Text to speech behavior
    public void initTts()
    {
        // Requests the Google text-to-speech engine by package name; initialization is
        // asynchronous, so the two status fields are only meaningful after onInit runs.
        tts = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener()
        {
            @Override
            public void onInit(int status)
            {
                ttsInitStatus = status;

                if (status == TextToSpeech.SUCCESS && tts != null)
                {
                    // The German-Germany locale is set only when the engine reports it at least
                    // available; the progress listener is attached only in that case.
                    Locale german = new Locale("de", "DE");
                    ttsLanguageStatus = tts.isLanguageAvailable(german);

                    if (ttsLanguageStatus >= TextToSpeech.LANG_AVAILABLE)
                    {
                        tts.setLanguage(german);
                        tts.setOnUtteranceProgressListener(new UtteranceProgressListener()
                        {
                            @Override
                            public void onStart(String utteranceId)
                            {
                                Log.d("", "onStart ( utteranceId :" + utteranceId +" ) ");
                            }

                            @Override
                            public void onError(String utteranceId)
                            {
                                Log.d("", "onError ( utteranceId :" + utteranceId +" ) ");
                            }

                            @Override
                            public void onDone(String utteranceId)
                            {
                                Log.d("", "onDone ( utteranceId :" + utteranceId + " ) ");

                                // onDone arrives on a speech-engine thread, so the icon reset is
                                // posted to the UI thread, where adapter calls must run.
                                getActivity().runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        resetSpeaking(null);
                                    }
                                });
                            }
                        });
                    }
                }
            }
        }, "com.google.android.tts");
    }

    private void showTtsSetupDialog()
    {
        int lang = MyApplication.getInstance().getSelectedLanguage();
        String alert = getString(TranslateUtils.getStringResourceId(getContext(), "alert_setup_tts", lang));
        String install = getString(TranslateUtils.getStringResourceId(getContext(), "title_install", lang));
        String later = getString(TranslateUtils.getStringResourceId(getContext(), "title_later", lang));

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // The dialog can't be dismissed by tapping outside; install opens the store and later just
        // closes it.
        builder.setMessage(alert)
                .setCancelable(false)
                .setPositiveButton(install, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        openTtsInstall();
                    }
                })
                .setNegativeButton(later, null)
                .show();
    }

    /**
     * Open 'Google Text to speech' to install
     */
    private void openTtsInstall()
    {
        // Tries the store app's market link first; if no activity can handle it, the Play Store
        // web URL opens instead.
        String packageName = "com.google.android.tts";

        try
        {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(TranslateUtils.getMarketUrl(packageName))));
        }
        catch (ActivityNotFoundException anfe)
        {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(TranslateUtils.getPlayStoreUrl(packageName))));
        }
    }

    /**
     * Reset speaking
     */
    private void resetSpeaking(View view)
    {
        // Clears the lit icon and marks nothing as playing; doing nothing when no row is active
        // keeps repeated completion callbacks harmless.
        if (speakingIndex >= 0)
        {
            resetSpeakingIcon(view);
            speakingIndex = -1;
        }
    }

    private void speakText(String text) {
        HashMap<String, String> params = new HashMap<>();
        // The framework only reports utterance progress, including onDone, for text spoken with an
        // utterance id, so one is always set.
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "smsmessage");

        // QUEUE_FLUSH drops anything still queued, so a new tap replaces the current speech.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
    }

    public void resetSpeakingIcon(View view)
    {
        // The bounds check protects against speakingIndex going stale after rows were removed or a
        // reload shrank the list.
        if (speakingIndex >= 0 && speakingIndex < phrases.size())
        {
            // studyState 0 is what the adapter draws as the off icon when the row is redrawn
            // without a button view.
            phrases.get(speakingIndex).studyState = 0;

            if (view != null)
            {
                ImageButton speakingButton = (ImageButton) view;
                speakingButton.setImageDrawable(ContextCompat.getDrawable(speakingButton.getContext(), R.drawable.speak_small_off));
            }
            else
            {
                Map<String, String> info = historyAdapter.locatePosition(speakingIndex);
                int section = Integer.parseInt(info.get("sectionIndex"));
                int item = Integer.parseInt(info.get("itemIndex"));

                historyAdapter.notifySectionItemChanged(section, item);
            }
        }
    }

    public void stopSpeech()
    {
        // Does nothing when no row is active; otherwise clears the icon, stops both engines and
        // releases the player, leaving both fields ready for the next play.
        if (speakingIndex >= 0)
        {
            resetSpeakingIcon(null);
            if (player != null && player.isPlaying())
                player.stop();
            if (tts != null && tts.isSpeaking())
                tts.stop();
            if (player != null)
                player.release();

            player = null;
            speakingIndex = -1;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Advertisement
    private void setupStartAppBanner()
    {
        startAppBanner = (Banner) rootView.findViewById(R.id.banner_container_startApp);
        startAppBanner.setBannerListener(new BannerListener()
        {
            @Override
            public void onReceiveAd(View view)
            {
                // Recording mode can be switched on after the ad request was made, so it is
                // checked again when the ad arrives.
                if (MyApplication.getInstance().isRecordingEnabled())
                {
                    startAppBanner.hideBanner();
                }
                else
                {
                    createAdFilter();
                    // The removal receiver is registered only after an ad is actually shown.
                    registerAdReceiver();
                }
            }

            @Override
            public void onFailedToReceiveAd(View view)
            {
                // The AdMob banner is used only after StartApp fails to deliver.
                setupAdMobBanner();
            }

            @Override
            public void onClick(View view)
            {
            }
        });
    }

    private void setupAdMobBanner()
    {
        // The listener is attached after loadAd is called, so the load result still reaches it
        // asynchronously.
        adView = (AdView) rootView.findViewById(R.id.banner_container_admob);
        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);
        adView.setAdListener(new AdListener()
        {

            @Override
            public void onAdLoaded()
            {
                if (MyApplication.getInstance().isRecordingEnabled())
                {
                    adView.setVisibility(View.GONE);
                }
                else
                {
                    adView.setVisibility(View.VISIBLE);
                    createAdFilter();
                    registerAdReceiver();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode)
            {
                // A failed AdMob load hides the slot, leaving no banner.
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdOpened()
            {
            }

            @Override
            public void onAdLeftApplication()
            {
            }

            @Override
            public void onAdClosed()
            {
            }
        });
    }

    public void registerAdReceiver()
    {
        try
        {
            // Without a filter (none created, or already unregistered) registration is skipped.
            if (adFilter != null)
                getActivity().registerReceiver(adReceiver, adFilter);
        }
        catch (Exception e)
        {
        }
    }

    public void unregisterAdReceiver()
    {
        try
        {
            if (adFilter != null)
            {
                // The receiver and filter are cleared after unregistering, so later register calls
                // skip and ads stay off for this fragment.
                getActivity().unregisterReceiver(adReceiver);
                adReceiver = null;
                adFilter = null;
            }
        }
        catch (Exception e)
        {
        }
    }

    public BroadcastReceiver adReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // On the remove-ads broadcast whichever banner is showing is hidden, with AdMob
            // checked first because it only exists after StartApp failed; then the receiver
            // unregisters itself.
            if (intent.getAction().equals("REMOVE_ADS_BROADCAST_KEY"))
            {
                if (adView != null)
                {
                    adView.setVisibility(View.GONE);
                    adView = null;
                    unregisterAdReceiver();
                }
                else if (startAppBanner != null)
                {
                    startAppBanner.setVisibility(View.GONE);
                    startAppBanner = null;
                    unregisterAdReceiver();
                }
            }
        }
    };

    private void createAdFilter()
    {
        // Created once with the single remove-ads action.
        if (adFilter == null)
        {
            adFilter = new IntentFilter();
            adFilter.addAction("REMOVE_ADS_BROADCAST_KEY");
        }
    }

    /**
     * Call order: onPreExecute advances pageIndex on the UI thread, doInBackground queries the
     * database off the UI thread, and onPostExecute passes the rows to onLoaded. For example,
     * after the first load pageIndex is 0, so the first load-more fetches page 1.
     */
    private class LoadMoreTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object[] params)
        {
            return loadPage((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            onLoaded((List) result);
        }

        protected List<Phrase> loadPage(Integer... params)
        {
            // Returns null when no further pages exist; onLoaded then skips its append block
            // because hasMorePages is still false.
            if (hasMorePages)
                return loadPhrases(pageIndex);
            else
                return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // The page number advances only when another page is expected, so a request after the
            // last page doesn't skip ahead.
            if (hasMorePages)
                pageIndex ++;
        }

        protected void onLoaded(final List<Phrase> phrases)
        {
            super.onPostExecute(phrases);

            // If is not update append new item
            if (hasMorePages)
            {
                // Reset loading marker
                if (phrases.size() == 30)
                    hasMorePages = true;
                else
                    hasMorePages = false;

                // Remove loading marker
                final int lastSection = sectionDates.size() - 1;
                final String key = sectionDates.get(lastSection);
                final ArrayList items = sectionItems.get(key);

                final int lastItem = items.size() - 1;
                Object value = items.get(lastItem);

                // The marker is removed only if the last entry really is null, so a real phrase is
                // never dropped.
                if (value == null)
                {
                    items.remove(lastItem);

                    // The removal notice is posted to run later on the UI thread rather than
                    // inside this callback.
                    final Handler handler = new Handler();
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            historyAdapter.notifySectionItemRemoved(lastSection, lastItem);
                        }
                    });
                }

                // Append phrases
                if (phrases != null && !phrases.isEmpty())
                {
                    // New rows are added to the flat list first, so adapter indexes stay
                    // continuous; groupByDate may put them into the existing last section and adds
                    // a new marker if more pages remain.
                    HistoryFragment.this.phrases.addAll(phrases);
                    groupByDate(phrases);

                    final Handler handler = new Handler();
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The section data is rebuilt from the updated structures and the
                            // whole adapter is refreshed.
                            ArrayList sectionData = buildSectionData();
                            historyAdapter.setData((ArrayList) sectionData.get(0), (ArrayList) sectionData.get(1));
                            historyAdapter.notifyAllSectionsDataSetChanged();
                        }
                    });
                }
            }

            // The adapter's loading state is cleared in every case, so a further load-more can be
            // triggered.
            historyAdapter.resetLoading();
        }
    }

    public void updateEmptyTitle()
    {
        // Sets the empty-state title in the app's selected language.
        int lang = MyApplication.getInstance().getSelectedLanguage();
        String noData = getString(TranslateUtils.getStringResourceId(getContext(), "title_no_data", lang));

        TextView textView = (TextView)rootView.findViewById(R.id.emptyView_Title);
        textView.setText(noData);
    }

    public void refresh()
    {
        // Before the view exists there is nothing to update. Afterwards it relabels texts in the
        // current language and reloads the list once the adapter exists.
        if (rootView != null)
        {
            updateEmptyTitle();
            setupMenu();

            if (historyAdapter != null)
                reloadData();
        }
    }
}
