/*
 * Shows a paged list of German phrases in three modes chosen from a horizontal menu, and reads
 * each phrase aloud from a bundled audio clip or, failing that, through German text to speech.
 * Pages of 30 rows come from DatabaseManager into the phrases list, which the adapter also holds.
 * While more pages may exist the list ends with a null placeholder, and LoadMoreTask swaps that
 * placeholder for the next page. Row buttons call back into this fragment through
 * ViewEventListener, and playingIndex, autoPlay, mediaPlayer and tts hold the playback state that
 * onPlayClick, playNext, clearSpeakingState and toggleAutoPlay share. A dictionary dialog shows
 * the decrypted phrase on lookup sites in a WebView, and broadcast receivers handle phrase edits
 * from the detail screen and ad removal. setModeListener and setParentListener must be called
 * before the view is created and first paused, because reloadPhrases and onPause call them without
 * a null check.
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
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalretro.book.giaotieptiengduc.adapter.AdRecyclerAdapter;
import com.zalretro.book.giaotieptiengduc.data.DatabaseManager;
import com.zalretro.book.giaotieptiengduc.model.entity.Phrase;
import com.zalretro.book.giaotieptiengduc.viewholder.RowViewHolder;
import com.zalretro.book.giaotieptiengduc.listener.DoneCallback;
import com.zalretro.book.giaotieptiengduc.listener.FragmentCallback;
import com.zalretro.book.giaotieptiengduc.listener.ItemListener;
import com.zalretro.book.giaotieptiengduc.listener.LinkWebViewClient;
import com.zalretro.book.giaotieptiengduc.listener.PageListener;
import com.zalretro.book.giaotieptiengduc.listener.ViewEventListener;
import com.zalretro.book.giaotieptiengduc.secu.AESCrypt;
import com.zalretro.book.giaotieptiengduc.utils.TranslateUtils;
import com.darwindeveloper.horizontalscrollmenulibrary.custom_views.HorizontalScrollMenuView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.swipe.touch.RecyclerTouchListener;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PhraseListFragment extends Fragment implements ViewEventListener, PageListener {
    // Adapter
    AdRecyclerAdapter adapter;
    // View
    LinearLayout emptyView;
    /**
     * Used by findVisibleTagPosition to find the first visible row and by the auto play scroller
     * in onPlayClick.
     */
    LinearLayoutManager layoutManager;
    RecyclerView recyclerView;
    // Data
    ArrayList<Phrase> phrases;
    /**
     * Zero-based page read by loadPhrases; reloadPhrases resets it to 0 and
     * LoadMoreTask.onPreExecute advances it by one before each extra page.
     */
    int pageIndex = 0;
    /**
     * True when the last page read held exactly 30 rows, the signal that another page may exist;
     * it also decides whether a null load-more placeholder ends phrases.
     */
    boolean hasMore;
    // Advertise
    private AdView bannerAd;
    // Receiver
    IntentFilter phraseFilter, adFilter;
    // Other
    /**
     * 0-list
     * 1-random
     * 2-my list
     */
    private int currentMode;
    /**
     * -1 means no topic, so mode 0 reads the unfiltered pages; setCategory stores a category id
     * here and modes 1 and 2 reset it to -1 when they load.
     */
    int topicId = -1;
    /**
     * Receives mode changes, load counts, removals, edit requests and auto play state; it is
     * called without a null check, so it must be set before onCreateView runs reloadPhrases.
     */
    ItemListener modeListener;
    /**
     * Told in onPause that this fragment was left; it must be set before the first pause.
     */
    FragmentCallback parentListener;
    /**
     * Swipe helper for the update and delete backgrounds of a row; it is attached to recyclerView
     * only while currentMode is 2.
     */
    private RecyclerTouchListener swipeHelper;
    /**
     * While true, the end of one phrase schedules the next, and a tap on the playing row restarts
     * it instead of stopping it.
     */
    boolean autoPlay;
    /**
     * Index into phrases of the phrase being played, or -1 when nothing plays; initState sets -1
     * and the stop paths reset it.
     */
    private int playingIndex;
    // Text to Speech
    private TextToSpeech tts;
    /**
     * Results from the text to speech init callback; onPlayClick speaks only when the first equals
     * SUCCESS and the second is LANG_AVAILABLE or higher.
     */
    public int ttsLanguageStatus, ttsInitStatus;
    // 0-speaking
    int ttsState;
    // Parent layout
    private View rootView;
    /**
     * Holds the clip for the current phrase; onPlayClick releases the previous player before
     * creating a new one, and stopPlayback and onDestroy release it and set the field to null.
     */
    MediaPlayer mediaPlayer;
    // Auto play
    private ScheduledFuture autoPlayTask;
    /**
     * Runs on the scheduler thread started by playNext and hands onPlayClick back to the UI thread.
     * Playback may have been stopped or auto play switched off during the one-second wait. The
     * playingIndex and autoPlay checks make the step a no-op then.
     */
    Runnable autoPlayRunnable = new Runnable() {
        public void run() {
            if (playingIndex < 0)
                return;
            final int nextIndex = playingIndex + 1;
            if (autoPlay && nextIndex < phrases.size()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPlayClick(null, nextIndex);
                    }
                });
            }
        }
    };
    // Swipe refresh
    private SwipeRefreshLayout swipeRefresh;
    // Menu
    private HorizontalScrollMenuView menuView, dictMenuView;

    /**
     * Asks the menu to redraw its items; the null check covers calls made before setupMenu has
     * run.
     */
    public void refreshMenu() {
        if (menuView != null) menuView.refreshItems();
    }

    /**
     * Load phrases by swipe and on scrolling
     */
    private List<Phrase> loadPhrases(int pageIndex) {
        // Mode 0 pages all phrases or one topic, mode 1 reads a random page, and any other mode
        // reads by category with the id 30; each call asks for 30 rows of page pageIndex.
        List<Phrase> result = null;
        if (currentMode == 0) {
            if (topicId == -1) {
                result = DatabaseManager.getPhrasesPage(getContext(), pageIndex, 30);
            } else {
                result = DatabaseManager.getPhrasesByCategory(getContext(), topicId, pageIndex, 30);
            }
        } else if (currentMode == 1) {
            topicId = -1;
            result = DatabaseManager.getRandomPhrasesExcluding(getContext(), topicId, pageIndex, 30, null);
        } else {
            topicId = -1;
            result = DatabaseManager.getPhrasesByCategory(getContext(), 30, pageIndex, 30);
        }
        return result;
    }

    /**
     * The inflated layout is kept in rootView, so when the view is created again the same layout,
     * list and adapter come back and initState and setupViews are not run a second time.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_list, container, false);
            initState();
            setupViews();
        }
        return rootView;
    }

    /**
     * Closes any open swipe background first; only after it reports closed is the row at this
     * phrases index redrawn, mapped to its adapter position so ad rows are counted.
     * RecyclerView.NO_POSITION skips the redraw.
     */
    public void setSwipeDeletePosition(int currentScrollingPosition) {
        // Refresh swipe helper
        swipeHelper.closeVisibleBG(new RecyclerTouchListener.OnSwipeListener() {
            @Override
            public void onSwipeOptionsClosed() {
                // Refresh row
                if (currentScrollingPosition != RecyclerView.NO_POSITION) {
                    adapter.notifyItemChanged(getAdapterPosition(currentScrollingPosition));
                }
            }

            @Override
            public void onSwipeOptionsOpened() {
            }
        });
    }

    /**
     * Pairs with onPause, which removes the swipe helper that mode 2 adds here. In mode 0 the list
     * reloads when the application marks it stale. The phrase receiver registered by onDetailClick
     * is removed on every resume, so it listens from that tap until the return.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Add swipe if current position is correct
        if (currentMode == 2) {
            recyclerView.addOnItemTouchListener(swipeHelper);
        } else {
            // Load when return back
            if (currentMode == 0 && MyApplication.getInstance().isPhraseListStale()) {
                reloadPhrases();
            }
        }
        unregisterPhraseReceiver();
    }

    /**
     * Registers the receiver for phrase edit broadcasts once createPhraseFilter has built the
     * filter; the empty catch swallows any failure so the caller carries on.
     */
    public void registerPhraseReceiver() {
        try {
            if (phraseFilter != null) {
                getActivity().registerReceiver(phraseUpdateReceiver, phraseFilter);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException; the catch
     * absorbs it, which matters because onResume calls this on every resume, including the first.
     */
    public void unregisterPhraseReceiver() {
        try {
            if (phraseFilter != null) {
                getActivity().unregisterReceiver(phraseUpdateReceiver);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Registers for the ad removal broadcast; it does nothing until createAdFilter has built
     * adFilter, and nothing after unregisterAdReceiver has cleared it.
     */
    public void registerAdReceiver() {
        try {
            if (adFilter != null) {
                getActivity().registerReceiver(adRemoveReceiver, adFilter);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Besides unregistering, clears adFilter and adRemoveReceiver, so no further removal broadcast
     * reaches this fragment through that receiver.
     */
    public void unregisterAdReceiver() {
        try {
            if (adFilter != null) {
                getActivity().unregisterReceiver(adRemoveReceiver);
                // Clear receiver
                adFilter = null;
                adRemoveReceiver = null;
            }
        } catch (Exception e) {
        }
    }

    // Method of fragment
    @Override
    public void onPause() {
        // In mode 2 the swipe helper added in onResume or by the menu is removed here; the parent
        // is then told this fragment was left.
        super.onPause();
        if (currentMode == 2) {
            recyclerView.removeOnItemTouchListener(swipeHelper);
        }
        parentListener.onFragmentLeft(this);
    }

    /**
     * The utterance listener is cleared before the engine is stopped and shut down, so no onDone
     * reaches playNext for a destroyed fragment. The media player is stopped and released, both
     * fields are nulled, and after super.onDestroy the fragment is handed to the application's
     * RefWatcher.
     */
    @Override
    public void onDestroy() {
        if (tts != null) {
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

    /**
     * Sets mode 0, dictionary index 0 and playingIndex -1 before setupViews reads them; it runs
     * only with a fresh rootView.
     */
    public void initState() {
        // Default selected menu
        currentMode = 0;
        // Dictionary selected
        selectedDictionary = 0;
        playingIndex = -1;
    }

    /**
     * Picking a topic always shows it in mode 0: if another mode was selected, the menu and
     * modeListener are switched back first, and the list is then reloaded from page 0 for the new
     * topic.
     */
    public void setCategory(int categoryId) {
        topicId = categoryId;
        if (currentMode != 0) {
            currentMode = 0;
            menuView.setItemSelected(0);
            modeListener.onModeSelected(currentMode, menuView);
        }
        reloadPhrases();
    }

    /**
     * Rebuilds the list from page 0 in place, so the adapter keeps the same list object. Example:
     * 30 rows set hasMore and give 31 entries, the last a null placeholder; 12 rows give 12
     * entries and no placeholder; 0 rows hide the list and show the empty view. modeListener gets
     * the row count without the placeholder.
     */
    public void reloadPhrases() {
        pageIndex = 0;
        List<Phrase> loadedPhrases = loadPhrases(pageIndex);
        if (loadedPhrases.size() == 30) {
            hasMore = true;
        } else {
            hasMore = false;
        }
        phrases.clear();
        phrases.addAll(loadedPhrases);
        addLoadMoreItem();
        adapter.notifyDataSetChanged();
        if (loadedPhrases.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        // In mode 0 a set state flag 0 is cleared once the list has been reloaded.
        if (currentMode == 0 && TranslateUtils.getStateFlag(0)) {
            TranslateUtils.setStateFlag(0, false);
        }
        modeListener.onItemsLoaded(loadedPhrases.size(), menuView);
    }

    /**
     * Used after a language change: rebinds the rows, renames the menu items in place and rewrites
     * the empty-state title.
     */
    public void refreshAll() {
        if (adapter != null) adapter.notifyDataSetChanged();
        setupMenu();
        updateEmptyTitle();
    }

    /**
     * Appends null as the load-more placeholder when another page may exist; LoadMoreTask later
     * removes it, so code walking phrases must expect a null last entry.
     */
    private void addLoadMoreItem() {
        if (hasMore) phrases.add(null);
    }

    // Setup the controls
    public void setupMenu() {
        // Menu titles come from localized string resources chosen by the selected language index.
        int currentLanguageIndex = MyApplication.getInstance().getSelectedLanguage();
        String mode0 = getContext().getString(TranslateUtils.getStringResourceId(getContext(), "title_list", currentLanguageIndex));
        String mode1 = getContext().getString(TranslateUtils.getStringResourceId(getContext(), "title_random", currentLanguageIndex));
        String mode2 = getContext().getString(TranslateUtils.getStringResourceId(getContext(), "title_mylist", currentLanguageIndex));
        menuView = (HorizontalScrollMenuView) rootView.findViewById(R.id.horizontal_menu_list);
        // The first call finds no items and builds the three entries and the click listener; later
        // calls, as from refreshAll, only rename them, so the listener is attached once.
        if (menuView.menuItems.size() > 0) {
            menuView.editItem(0, mode0, false, 0);
            menuView.editItem(1, mode1, false, 0);
            menuView.editItem(2, mode2, false, 0);
        } else {
            menuView.addItem(mode0, true);
            menuView.addItem(mode1);
            menuView.addItem(mode2);
            menuView.showItems();
            menuView.setItemSelected(currentMode);
            menuView.setOnHSMenuClickListener(new HorizontalScrollMenuView.OnHSMenuClickListener() {
                @Override
                public void onHSMClick(com.darwindeveloper.horizontalscrollmenulibrary.extras.MenuItem viewModel, int position) {
                    // A tap on the selected mode does nothing. A change selects the item, notifies
                    // modeListener, shows row actions and the swipe helper only in mode 2, stops
                    // auto play, which resets playingIndex before the list is replaced, and
                    // reloads from page 0.
                    if (currentMode != position) {
                        currentMode = position;
                        menuView.setItemSelected(currentMode);
                        modeListener.onModeSelected(position, menuView);
                        // Update the swipe helper
                        if (currentMode == 2) {
                            adapter.setShowActions(true);
                            recyclerView.addOnItemTouchListener(swipeHelper);
                        } else {
                            adapter.setShowActions(false);
                            recyclerView.removeOnItemTouchListener(swipeHelper);
                        }
                        // Stop auto play
                        if (autoPlay) {
                            toggleAutoPlay();
                        }
                        reloadPhrases();
                    }
                }
            });
        }
    }

    /**
     * Order matters: setupMenu runs first so menuView exists when reloadPhrases passes it to
     * modeListener, and the adapter, layout manager and emptyView are all set before that reload.
     * The phrases list built here is the one the adapter holds for the fragment's lifetime.
     */
    public void setupViews() {

        setupMenu();

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.Recycler_List);

        recyclerView.setHasFixedSize(true);
        recyclerView.setVerticalScrollBarEnabled(true);

        // Get phrases
        phrases = new ArrayList<>();
        // Load next page
        phrases.addAll(loadPhrases(pageIndex));
        // This first page is replaced by the reloadPhrases call below, which also sets hasMore
        // from the page size and adds the placeholder.
        if (phrases.size() > 0) {
            hasMore = true;
        }
        // Attach adapter
        adapter = new AdRecyclerAdapter(getContext(), phrases);
        adapter.setClickListener(this);
        adapter.setStatusListener(this);
        // Attach adapter to recycler
        recyclerView.setAdapter(adapter);
        // Refresh layout
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            // Reloads synchronously from page 0, then stops the spinner one second later through a
            // Handler on the main thread.
            @Override
            public void onRefresh() {
                reloadPhrases();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // cancel animating of loader
                        swipeRefresh.setRefreshing(false);
                    }
                }, 1000);
            }
        });
        // Load more callback
        adapter.setLoadingListener(new DoneCallback() {
            // Called by the adapter to request the next page; LoadMoreTask calls
            // adapter.resetLoading when the page has been merged.
            @Override
            public void onLoadMore() {
                new LoadMoreTask().execute(30);
            }
        });

        // Layout manager
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // Swipe helper
        // Setup swipe to dismiss the item
        swipeHelper = new RecyclerTouchListener(getActivity(), recyclerView);
        // The click, long-click and option callbacks are empty; the helper supplies the swipe
        // gesture that slides rowFG over rowBG to show the update and delete backgrounds.
        swipeHelper.setClickable(new RecyclerTouchListener.OnRowClickListener() {
            @Override
            public void onRowClicked(int position) {

            }

            @Override
            public void onViewClicked(int viewId, int position) {

            }
        }).setLongClickable(true, new RecyclerTouchListener.OnRowLongClickListener() {
            @Override
            public void onRowLongClicked(int position) {
            }
        }).setSwipeOptionViews(new Integer[]{R.id.btnUpdate_BG, R.id.btnDelete_BG}).setSwipeable(R.id.rowFG, R.id.rowBG, new RecyclerTouchListener.OnSwipeOptionsClickListener() {
            @Override
            public void onSwipeOptionClicked(int viewId, int position) {
            }
        });

        // Empty Layout
        emptyView = (LinearLayout) rootView.findViewById(R.id.emptyView);
        // Set empty title
        updateEmptyTitle();
        // Load phrases
        reloadPhrases();

        // Text to speech
        initTts();
        // Load ads unless the app is ad free
        if (!MyApplication.getInstance().isRecordingEnabled()) {
            adapter.loadFacebookAds();
        }
    }

    /**
     * Looks up the empty-state title for the selected language and writes it into the empty view.
     */
    public void updateEmptyTitle() {
        int currentLanguageIndex = MyApplication.getInstance().getSelectedLanguage();
        String noData = getString(TranslateUtils.getStringResourceId(getContext(), "title_no_data", currentLanguageIndex));
        ((TextView) rootView.findViewById(R.id.emptyView_Title)).setText(noData);
    }

    /**
     * Maps an index in phrases to an adapter position, with gaps when the adapter shows ads.
     */
    private int getAdapterPosition(int position) {
        return TranslateUtils.addGaps(position, adapter.hasAnyAds());
    }

    /**
     * Must be set before onCreateView, since reloadPhrases calls the listener without a null
     * check.
     */
    public void setModeListener(ItemListener modeListener) {
        this.modeListener = modeListener;
    }

    // Button events
    @Override
    public void onRowClick(View v, int position, int adapterPosition) {
        // position indexes phrases and adapterPosition the adapter row; the two differ once ad
        // rows are inserted. A tap sets studyCount to 1 when it was 0 and to 0 for any other
        // value, then redraws that row.
        Phrase phrase = phrases.get(position);
        if (phrase.studyCount == 0) {
            phrase.studyCount = 1;
        } else {
            phrase.studyCount = 0;
        }
        adapter.notifyItemChanged(adapterPosition);
    }

    /**
     * Walks forward from the first visible position to the first row holder. It returns the
     * integer stored as the tag of that row's audio button, which toggleAutoPlay uses as an index
     * into phrases, or 0 when no row holder follows.
     */
    private int findVisibleTagPosition() {
        int position = layoutManager.findFirstVisibleItemPosition();
        int tag = 0;
        boolean found = false;
        do {
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
            if (holder instanceof RowViewHolder) {
                View btn = ((RowViewHolder) holder).audioButton;
                // The loop stops at the first row holder; ad or placeholder holders are passed
                // over by moving on to the next adapter position.
                tag = Integer.parseInt(btn.getTag().toString());
                found = true;
            }
            position++;
        } while (!found && position < adapter.getItemCount());
        return tag;
    }

    /**
     * Called after a clip or utterance ends, or when playback fails. Without auto play it clears
     * the highlight and resets playingIndex. With auto play it schedules autoPlayRunnable one
     * second later when another entry follows, or after the last one clears the highlight and
     * turns auto play off.
     */
    private void playNext(View btn) {
        if (!autoPlay) {
            if (playingIndex >= 0) {
                clearSpeakingState(btn);
                playingIndex = -1;
            }
        } else {
            if (playingIndex >= 0) {
                // Before a new step is scheduled the earlier task is cancelled, which keeps at
                // most one auto play step pending.
                if (playingIndex + 1 < phrases.size()) {
                    // Cancel task if current is running
                    if (autoPlayTask != null) autoPlayTask.cancel(true);
                    ScheduledExecutorService scheduler =
                            Executors.newScheduledThreadPool(1);
                    // Schedule new task
                    autoPlayTask = scheduler.schedule(autoPlayRunnable, 1000, TimeUnit.MILLISECONDS);
                    // A one-thread scheduler is made per step; shutting it down right after
                    // scheduling still runs the delayed task, because ScheduledThreadPoolExecutor
                    // keeps delayed tasks after shutdown by default, and the thread ends once that
                    // task has run.
                    scheduler.shutdown();
                } else {
                    // At the end of the list the highlight is cleared, then auto play is turned
                    // off, which also runs stopPlayback to release the player.
                    clearSpeakingState(btn);
                    // Stop auto play if all phrases were read
                    toggleAutoPlay();
                    playingIndex = -1;
                }
            }
        }
    }

    // Read phrase aloud
    @Override
    public void onPlayClick(final View btn, int position) {
        // Clear state before change the position
        if (playingIndex >= 0 && phrases.size() > 0 && playingIndex < phrases.size()) {
            // Check clear state condition
            clearSpeakingState(btn);
            // Outside auto play, tapping the row that is playing works as stop: the clip or speech
            // halts, the player is released and playingIndex goes back to -1. In auto play the tap
            // falls through and playback restarts from the tapped row.
            if (!autoPlay && position == playingIndex) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                if (tts != null && tts.isSpeaking()) {
                    tts.stop();
                }
                if (mediaPlayer != null) mediaPlayer.release();
                mediaPlayer = null;
                ttsState = -1;
                playingIndex = -1;
                return;
            }
        }
        // Update current position
        playingIndex = position;
        // Get selected phrase from adapter
        final Phrase phrase = phrases.get(playingIndex);
        // The bundled clip is tried first, then German text to speech when it is ready, otherwise
        // the install dialog is shown. In both playback paths auto play scrolls the row to the top
        // and writes no history, while a manual play records history.
        boolean haveVoice = false;
        // getIdentifier returns 0 when no raw resource has that name, which is not passed to
        // MediaPlayer.create (it would throw), and create returns null when it cannot open the clip. haveVoice is therefore true only for a
        // playable file.
        if (null != phrase.voice && phrase.voice.length() > 0) {
            Context context = getContext();
            String soundName = TranslateUtils.addFemaleSuffix(phrase.voice);
            // Check voice file
            int resId = context.getResources().getIdentifier(soundName,
                    "raw", context.getPackageName());
            if (mediaPlayer != null) mediaPlayer.release();
            mediaPlayer = resId != 0 ? MediaPlayer.create(this.getContext(), resId) : null;
            // Check if can play media
            if (mediaPlayer != null) haveVoice = true;
        }
        if (haveVoice == true) {
            playingIndex = position;
            if (autoPlay) {
                // Move to new positon
                final int adapterPosition = getAdapterPosition(playingIndex);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
                            @Override
                            protected int getVerticalSnapPreference() {
                                return SNAP_TO_START;
                            }
                        };
                        smoothScroller.setTargetPosition(adapterPosition);
                        layoutManager.startSmoothScroll(smoothScroller);
                    }
                });
                // Update UI
                phrase.studyState = 1;
                // With no button, as when autoPlayRunnable calls with null, the row is redrawn
                // through the adapter instead of changing an icon directly.
                if (btn != null) {
                    ImageButton btnActual = (ImageButton) btn;
                    Drawable icon = ContextCompat.getDrawable(btnActual.getContext(), R.drawable.speak_small_on);
                    btnActual.setImageDrawable(icon);
                } else {
                    adapter.notifyItemChanged(adapterPosition);
                }
            } else {
                // Update UI
                phrase.studyState = 1;
                if (btn != null) {
                    ImageButton btnActual = (ImageButton) btn;
                    Drawable icon = ContextCompat.getDrawable(btnActual.getContext(), R.drawable.speak_small_on);
                    btnActual.setImageDrawable(icon);
                } else {
                    adapter.notifyItemChanged(getAdapterPosition(playingIndex));
                }
                // Add to history
                long historyId = DatabaseManager.setHistory(getContext(), phrase, 1);
                if (historyId >= 0) {
                    phrase.history = 1;
                }
                // Get resume state data
                TranslateUtils.applyStateFlags(0, 0);
            }

            // The clip name and id are resolved again here; the player created above is released
            // and a new one is created from the same id before playback starts.
            Context context = getContext();
            String soundName = TranslateUtils.addFemaleSuffix(phrase.voice);
            // Check voice file
            int resId = context.getResources().getIdentifier(soundName,
                    "raw", context.getPackageName());
            // Stop text to speech
            if (tts != null && tts.isSpeaking()) {
                // A running utterance is stopped so clip and speech do not overlap, and ttsState
                // -1 marks that nothing is being spoken.
                tts.stop();
                ttsState = -1;
            }
            try {
                mediaPlayer.release();
                mediaPlayer = MediaPlayer.create(this.getContext(), resId);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // Manual play loops when the repeat setting is on; a looping player does not call
                // its completion listener, so the row stays highlighted until tapped again. Auto
                // play does not loop, because the completion listener drives the next step.
                if (!autoPlay) {
                    if (MyApplication.getInstance().isRepeatEnabled()) {
                        // Loop forever
                        mediaPlayer.setLooping(true);
                    } else {
                        mediaPlayer.setLooping(false);
                    }
                } else {
                    // Set loop to false and handle via auto play task
                    mediaPlayer.setLooping(false);
                }
                mediaPlayer.start();
                // Completion stops the player and hands on to playNext with the same button, so
                // auto play continues with the next phrase.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        if (null != PhraseListFragment.this.mediaPlayer) {
                            PhraseListFragment.this.mediaPlayer.stop();
                        }
                        playNext(btn);
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        if (null != PhraseListFragment.this.mediaPlayer) {
                            PhraseListFragment.this.mediaPlayer.stop();
                        }
                        playNext(btn);
                        // Returning true marks the error as handled, so the completion listener is
                        // not also called for it; playNext then moves on past the failed clip.
                        return true;
                    }
                });
            } catch (IllegalArgumentException e) {
                // A failure while creating or starting the player also goes to playNext, so auto
                // play moves on and manual play clears the highlight.
                Log.d("IllegarArgument", e.getMessage());
                playNext(btn);
                e.printStackTrace();
            } catch (SecurityException e) {
                playNext(btn);
                e.printStackTrace();
            } catch (IllegalStateException e) {
                playNext(btn);
                e.printStackTrace();
            }
        } else if (ttsInitStatus == TextToSpeech.SUCCESS
                && ttsLanguageStatus >= TextToSpeech.LANG_AVAILABLE) {
            // The speech path repeats the clip path's scrolling, highlight and history steps
            // before speaking.
            playingIndex = position;
            if (autoPlay) {
                // Move to new positon
                final int adapterPosition = getAdapterPosition(playingIndex);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
                            @Override
                            protected int getVerticalSnapPreference() {
                                return SNAP_TO_START;
                            }
                        };
                        smoothScroller.setTargetPosition(adapterPosition);
                        layoutManager.startSmoothScroll(smoothScroller);
                    }
                });
                // Update UI
                phrase.studyState = 1;
                if (btn != null) {
                    ImageButton btnActual = (ImageButton) btn;
                    Drawable icon = ContextCompat.getDrawable(btnActual.getContext(), R.drawable.speak_small_on);
                    btnActual.setImageDrawable(icon);
                } else {
                    adapter.notifyItemChanged(adapterPosition);
                }
            } else {
                // Update UI
                phrase.studyState = 1;
                if (btn != null) {
                    ImageButton btnActual = (ImageButton) btn;
                    Drawable icon = ContextCompat.getDrawable(btnActual.getContext(), R.drawable.speak_small_on);
                    btnActual.setImageDrawable(icon);
                } else {
                    adapter.notifyItemChanged(getAdapterPosition(playingIndex));
                }
                // Add to history
                long historyId = DatabaseManager.setHistory(getContext(), phrase, 1);
                if (historyId >= 0) {
                    phrase.history = 1;
                }
                // Get resume state data
                TranslateUtils.applyStateFlags(0, 0);
            }
            // Reset Text to speech state
            ttsState = 0;
            // An utterance still running is stopped and any playing clip halted, so only the new
            // phrase is heard.
            if (tts != null && tts.isSpeaking()) {
                tts.stop();
                ttsState = -1;
            }
            // Check media player
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            speakText(TranslateUtils.decryptString(phrase.german));
        } else {
            // Text to speech is not ready for German
            showTtsSetupDialog();
        }

    }

    /**
     * Flips favorite between 0 and 1 and stores it; only a non-negative id from setFavorite
     * updates the model, swaps the icon and calls applyStateFlags(0, 1). On failure the row is
     * left as it was.
     */
    @Override
    public void onFavoriteClick(View btn, int position) {
        Phrase phrase = phrases.get(position);
        int updateStatus = phrase.favorite == 0 ? 1 : 0;
        long favoriteId = DatabaseManager.setFavorite(getContext(), phrase, updateStatus);
        if (favoriteId >= 0) {
            phrase.favorite = updateStatus;
            int drawId = phrase.favorite == 1 ?
                    R.drawable.favorite_small_on : R.drawable.favorite_small_off;
            ImageButton btnActual = (ImageButton) btn;
            Drawable icon = ContextCompat.getDrawable(btnActual.getContext(), drawId);
            btnActual.setImageDrawable(icon);
            TranslateUtils.applyStateFlags(0, 1);
        }
    }

    // Open detail
    @Override
    public void onDetailClick(View b, int position) {
        // The detail screen receives the tapped index as a string and the whole phrases list,
        // including the null placeholder when one is present. The phrase receiver is registered
        // afterwards so edits made there can be broadcast back; onResume removes it.
        Intent intent = new Intent(getActivity(), DetailPhraseActivity.class);
        // Pass the arguments to other activity
        Bundle bundle = new Bundle();
        // Index of selected item
        bundle.putString("INDEX_ITEM_KEY", String.valueOf(position));
        // Pass whole array phrase
        bundle.putSerializable("ARRAY_PHRASE_KEY", phrases);
        intent.putExtra("EXTRA_KEY", bundle);
        startActivity(intent);
        // Add phrase update receiver
        createPhraseFilter();
        registerPhraseReceiver();
    }

    @Override
    public void onWriteClick(View btn, int position) {
        // Passes the single phrase and its phrases index to the writing screen; no receiver is
        // registered here.
        Phrase phrase = phrases.get(position);
        Intent intent = new Intent(getActivity(), WritePhraseActivity.class);
        Bundle bundle = new Bundle();
        // Pass index data
        bundle.putString("INDEX_ITEM_KEY", String.valueOf(position));
        // Pass phrase data
        bundle.putSerializable("PHRASE_KEY", phrase);
        intent.putExtra("EXTRA_KEY", bundle);
        startActivity(intent);
    }

    @Override
    public void onCopyClick(View v, int position) {
        // Copies the decrypted German text, then shows a toast made of the localized copied title
        // followed by the text in single quotes.
        Phrase phrase = phrases.get(position);
        String text = TranslateUtils.decryptString(phrase.german);
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", text);
        clipboard.setPrimaryClip(clip);
        int currentLanguageIndex = MyApplication.getInstance().getSelectedLanguage();
        String msg = getString(TranslateUtils.getStringResourceId(getContext(), "title_copied", currentLanguageIndex));
        Toast.makeText(getContext(), msg + " '" + text + "'", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDeleteClick(View v, int position) {
        // Only a non-negative id from deletePhrase removes the entry, after which the whole list
        // is rebound. modeListener gets the remaining size whether or not the delete succeeded.
        Phrase phrase = phrases.get(position);
        long deleteId = DatabaseManager.deletePhrase(getContext(), phrase);
        if (deleteId >= 0) {
            // Remove from array
            phrases.remove(position);
            adapter.notifyDataSetChanged();
            // Hide recycler view and show empty state
            if (phrases.size() == 0) {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
        modeListener.onItemRemoved(phrases.size(), menuView);
    }

    @Override
    public void onEditClick(View v, int position) {
        // Editing is handed to modeListener with the phrases index, the menu and the phrase.
        Phrase phrase = phrases.get(position);
        modeListener.onEditPhrase(position, menuView, phrase);
    }

    // Dictionary popup
    @Override
    public void onTranslateClick(View v, int position) {
        // The dialog, its site menu and its WebView are built on the first tap and reused. Later
        // taps return to the translator saved in the application and resize the WebView only when
        // the root width has changed, as after a rotation.
        final int savedDictIndex = MyApplication.getInstance().getTranslatorIndex();
        AlertDialog.Builder builder;
        if (dictDialog == null) {
            selectedDictionary = savedDictIndex;

            // Inflate custom layout
            View popupView = getActivity().getLayoutInflater().inflate(
                    R.layout.popupwindow_translate, null);

            // Each entry is a map read for NAME_KEY as the menu title and LINK_KEY as the url
            // prefix.
            if (dictionaries == null) {
                dictionaries = TranslateUtils.getTranslatorLinks();
            }

            dictMenuView = (HorizontalScrollMenuView) popupView.findViewById(R.id.horizontal_menu_dic_pop);
            int len = dictionaries.size();
            for (int i = 0; i < len; i++) {
                String name = (String) dictionaries.get(i).get("NAME_KEY");
                // Names are padded with six spaces on each side, so "Abc" becomes "      Abc
                // ".
                name = "      " + name + "      ";
                if (i == 0) {
                    dictMenuView.addItem(name, true);
                } else {
                    dictMenuView.addItem(name);
                }
            }
            // Animations
            dictMenuView.showItems();
            dictMenuView.setItemSelected(selectedDictionary);

            // Add callback
            dictMenuView.setOnHSMenuClickListener(new HorizontalScrollMenuView.OnHSMenuClickListener() {
                @Override
                public void onHSMClick(com.darwindeveloper.horizontalscrollmenulibrary.extras.MenuItem viewModel, int position) {
                    // Picking another site reloads the stored dictionaryTerm there, so the phrase
                    // being looked up stays the same across site changes.
                    selectedDictionary = position;
                    dictMenuView.setItemSelected(selectedDictionary);
                    openDictionaryUrl(dictionaryTerm);
                }
            });

            closeButton = (ImageButton) popupView.findViewById(R.id.btn_close_popup);
            // Clicking other buttons
            closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (v == closeButton) {
                        dictDialog.dismiss();
                    }
                }
            });

            dictWebView = (WebView) popupView.findViewById(R.id.webView_dic_pop);
            dictWebView.getSettings().setJavaScriptEnabled(true);
            dictWebView.setWebViewClient(new LinkWebViewClient());

            // The WebView fills the root width and the root height less 50 dp, measured from
            // rootView at this tap. Example: a 1000 px tall root at density 2 gives 1000 - 100 =
            // 900 px.
            int parentHeight = rootView.getHeight();
            int parentWidth = rootView.getWidth();

            // Set layout as percentage of parent
            int subHeight = parentHeight -
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());

            // Update size for webview
            ViewGroup.LayoutParams webViewLp = dictWebView.getLayoutParams();
            webViewLp.width = parentWidth;
            webViewLp.height = subHeight;

            // Create popup
            builder = new AlertDialog.Builder(getContext());
            dictDialog = builder.create();

            // Remove border
            dictDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            // Attach popup content layout
            dictDialog.setView(popupView);
        } else {
            // A choice made in the dialog menu is not saved, so each reopen resets
            // selectedDictionary and the menu to the translator index saved in the application.
            if (selectedDictionary != savedDictIndex) {
                selectedDictionary = savedDictIndex;
                dictMenuView.setItemSelected(selectedDictionary);
            }
            // Update size
            int currentWidth = rootView.getWidth();
            // Update size for webview
            ViewGroup.LayoutParams webViewLp = dictWebView.getLayoutParams();
            if (webViewLp.width != currentWidth) {
                webViewLp.width = currentWidth;
                // Set layout as percentage of parent
                int subHeight = rootView.getHeight() -
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
                webViewLp.height = subHeight;
            }
        }
        // AESCrypt.decrypt is used here; if it throws, the term stays empty and openDictionaryUrl
        // loads the site's base url.
        Phrase phrase = phrases.get(position);
        String german = "";
        try {
            // Add selected data to url
            german = AESCrypt.decrypt(phrase.german);
        } catch (Exception ex) {
        }
        dictionaryTerm = german;
        openDictionaryUrl(german);
        dictDialog.show();
    }

    /**
     * A non-empty term is lowercased, URL-decoded and appended to the dictionary's LINK_KEY. UTF-8
     * is always supported, so the catch branch is not expected to run. Without a term, and in that
     * branch, the url is cut by TranslateUtils.getBaseUrl.
     */
    private void openDictionaryUrl(String term) {
        // Example: the term "Guten Tag" becomes "guten tag", is unchanged by decoding and is
        // appended to the link as is; a '+' in the term would decode to a space.
        String url = (String) dictionaries.get(selectedDictionary).get("LINK_KEY");

        if (term.length() > 0) {
            String lowerTerm = term.toLowerCase();
            try {
                String decodedTerm = URLDecoder.decode(lowerTerm, "UTF-8");
                // Add data to url for different sites
                url = url + decodedTerm;
            } catch (UnsupportedEncodingException e) {
                url = TranslateUtils.getBaseUrl(url);
            }
        } else {
            url = TranslateUtils.getBaseUrl(url);
        }
        // Load the site
        dictWebView.loadUrl(url);
        dictWebView.requestFocus();
    }

    /**
     * onPreExecute runs on the UI thread: it advances pageIndex and records where the load-more
     * placeholder sits. The page is then read off the UI thread. The result is merged on the UI
     * thread, and adapter.resetLoading re-arms the next load-more trigger.
     */
    private class LoadMoreTask extends AsyncTask<Integer, Void, List<Phrase>> {
        /**
         * Index in phrases of the placeholder to remove, set in onPreExecute.
         */
        private int insertPosition = 0;

        /**
         * Runs off the UI thread and calls loadPhrases, which reads hasMore, pageIndex,
         * currentMode and topicId from the fragment.
         */
        protected List<Phrase> doInBackground(Integer... intParam) {
            return fetchPhrases(intParam);
        }

        /**
         * Returns null when no further page is expected.
         */
        protected List<Phrase> fetchPhrases(Integer... intParam) {
            List<Phrase> phrases = null;
            if (hasMore) {
                // Load next page
                phrases = loadPhrases(pageIndex);
            }
            return phrases;
        }

        /**
         * Example: phrases holds 31 entries with a null at index 30, so insertPosition is 30 and
         * pageIndex goes from 0 to 1 before the background read.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only remove item if has more phrase
            if (hasMore) {
                pageIndex += 1;
                // Get last item to remove loading more
                insertPosition = phrases.size() - 1;
            }
        }

        @Override
        protected void onPostExecute(List<Phrase> result) {
            showLoaded(result);
        }

        /**
         * Continuing the example: the placeholder at 30 is removed, a full page of 30 is appended
         * and a new placeholder added, giving 61 entries; a short page of 8 gives 38 entries and
         * hasMore false. In auto play the new rows get studyCount 1 like the rest.
         */
        protected void showLoaded(List<Phrase> result) {
            super.onPostExecute(result);
            // Only remove item if has more phrase
            if (hasMore) {
                // Remove loading more item
                if (phrases.size() >= 1) phrases.remove(insertPosition);
                adapter.notifyDataSetChanged();
            }

            // hasMore is reset from this page's size before the append, so addLoadMoreItem below
            // adds a placeholder only after a full page.
            if (result.size() == 30) {
                hasMore = true;
            } else {
                hasMore = false;
            }

            if (result != null && !result.isEmpty()) {
                if (autoPlay) {
                    int len = result.size();
                    for (int i = 0; i < len; i++) {
                        result.get(i).studyCount = 1;
                    }
                }
                phrases.addAll(result);
                // Add to view more if still has more
                addLoadMoreItem();
                adapter.notifyDataSetChanged();
            }
            // Reset flag
            adapter.resetLoading();
        }
    }

    // Broadcast
    public BroadcastReceiver phraseUpdateReceiver = new BroadcastReceiver() {
        // Both actions carry EXTRA_KEY holding INDEX_ITEM_KEY, a phrases index as a string, and
        // PHRASE_KEY. The phrase at that index is replaced and its adapter row redrawn; a bundle
        // missing either key is ignored.
        @Override
        public void onReceive(Context c, Intent i) {
            if (i.getAction().equals("UPDATE_PHRASE_BROADCAST_KEY")
                    || i.getAction().equals("UPDATE_FAVORITE_PHRASE_BROADCAST_KEY")) {
                Bundle bundle = i.getBundleExtra("EXTRA_KEY");
                if (bundle.containsKey("PHRASE_KEY") && bundle.containsKey("INDEX_ITEM_KEY")) {
                    // Get index first
                    int itemPosition = Integer.parseInt(bundle.getString("INDEX_ITEM_KEY"));
                    Phrase phrase = (Phrase) bundle.getSerializable("PHRASE_KEY");
                    // Update item
                    phrases.set(itemPosition, phrase);
                    // Update phrase in adapter
                    itemPosition = getAdapterPosition(itemPosition);
                    adapter.notifyItemChanged(itemPosition);
                }
            }
        }
    };

    /**
     * If clearAdsIfLoaded returns true, the receiver is removed at once. Otherwise the banner
     * view, when present, is hidden and dropped and the receiver removed, and in that branch
     * StartApp auto interstitials and the splash are turned off whether or not a banner existed.
     */
    public BroadcastReceiver adRemoveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            if (i.getAction().equals("REMOVE_ADS_BROADCAST_KEY")) {
                if (adapter.clearAdsIfLoaded() == true) {
                    // Check stop receiving ad
                    unregisterAdReceiver();
                } else {
                    if (bannerAd != null) {
                        bannerAd.setVisibility(AdView.GONE);
                        bannerAd = null;
                        // Check stop receiving ad
                        unregisterAdReceiver();
                    }
                    // Disable startapp ad
                    StartAppAd.disableAutoInterstitial();
                    StartAppAd.disableSplash();
                }
            }
        }
    };
    // Dictionary
    ImageButton closeButton;
    /**
     * Built once by onTranslateClick and reused; closeButton dismisses it.
     */
    AlertDialog dictDialog;
    /**
     * WebView inside the dictionary dialog, loaded by openDictionaryUrl.
     */
    WebView dictWebView;
    /**
     * Index into dictionaries of the site in use; reset from the application's saved translator
     * index whenever the dialog is reopened.
     */
    private int selectedDictionary;
    /**
     * Last term looked up, reused when another site is picked in the dialog menu.
     */
    private String dictionaryTerm;
    /**
     * Site list from TranslateUtils.getTranslatorLinks, read on the first dictionary tap.
     */
    ArrayList<Map> dictionaries;

    // Text to speech
    public void initTts() {
        // Bound to the Google text to speech engine package. The init status and language status
        // are kept for onPlayClick to check before it speaks.
        tts = new TextToSpeech(getContext(),
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        // Get current status
                        ttsInitStatus = status;
                        // Text to speech was turned on
                        if (status == TextToSpeech.SUCCESS) {
                            if (null != tts) {
                                Locale german = new Locale("de", "DE");
                                // Init for the first time
                                ttsLanguageStatus = tts.isLanguageAvailable(german);
                                // LANG_AVAILABLE is 0 and the country and variant levels are
                                // above it, so this check and the one in onPlayClick accept the
                                // same results. The listener is installed only when it passes.
                                if (ttsLanguageStatus >= TextToSpeech.LANG_AVAILABLE) {
                                    tts.setLanguage(german);
                                    //Setting speech Listener
                                    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                                        @Override
                                        public void onDone(String utteranceId) {
                                            // onDone arrives on a text to speech thread, so
                                            // playNext is posted to the UI thread, where it may
                                            // change views and the adapter.
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    playNext(null);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onError(String utteranceId) {
                                        }

                                        @Override
                                        public void onStart(String utteranceId) {
                                        }
                                    });
                                }
                            }
                        }
                    }
                }, "com.google.android.tts"
        );
    }

    /**
     * Non-cancelable dialog with a localized message and buttons; Install opens the store page for
     * the text to speech engine and Later only dismisses it.
     */
    private void showTtsSetupDialog() {
        int currentLanguageIndex = MyApplication.getInstance().getSelectedLanguage();
        String title = getString(TranslateUtils.getStringResourceId(getContext(), "alert_setup_tts", currentLanguageIndex));
        String install = getString(TranslateUtils.getStringResourceId(getContext(), "title_install", currentLanguageIndex));
        String later = getString(TranslateUtils.getStringResourceId(getContext(), "title_later", currentLanguageIndex));

        // Build Dialog
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setMessage(title)
                .setCancelable(false)
                .setPositiveButton(install, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openTtsInstall();
                    }
                })
                .setNegativeButton(later, null);

        // Create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // Show it
        alertDialog.show();
    }

    /**
     * Tries the market url first; if no app handles it, ActivityNotFoundException falls back to
     * the store web url for the same package.
     */
    private void openTtsInstall() {
        try {
            String packageName = "com.google.android.tts";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(TranslateUtils.getMarketUrl(packageName)));
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            String packageName = "com.google.android.tts";
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(TranslateUtils.getPlayStoreUrl(packageName)));
            startActivity(intent);
        }
    }

    /**
     * Uses the deprecated HashMap overload of speak. The utterance id is what makes the engine
     * report onDone for this text, and QUEUE_FLUSH drops anything still queued.
     */
    @SuppressWarnings("deprecation")
    private void speakText(String words) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "smsmessage");
        tts.speak(words, TextToSpeech.QUEUE_FLUSH, params);
    }

    /**
     * A playingIndex of -1 or past the end leaves the UI alone; otherwise the phrase's studyState
     * goes to 0 and its button shows the off icon, either directly or by redrawing the row through
     * the adapter.
     */
    public void clearSpeakingState(View btn) {
        if (playingIndex < 0 || playingIndex >= phrases.size()) return;
        // Update UI
        Phrase phrase = phrases.get(playingIndex);
        phrase.studyState = 0;
        if (btn != null) {
            ImageButton btnActual = (ImageButton) btn;
            Drawable icon = ContextCompat.getDrawable(btnActual.getContext(), R.drawable.speak_small_off);
            btnActual.setImageDrawable(icon);
        } else {
            // Get adapter position and update data
            int updatePosition = getAdapterPosition(playingIndex);
            adapter.notifyItemChanged(updatePosition);
        }
    }

    /**
     * With auto play on, this routes through toggleAutoPlay, which clears autoPlay and calls back
     * here, so the second call takes the else branch. That branch halts clip and speech, releases
     * the player and resets ttsState and playingIndex.
     */
    public void stopPlayback() {
        if (autoPlay) {
            // Turn off auto play mode
            toggleAutoPlay();
        } else {
            if (playingIndex < 0) return;
            clearSpeakingState(null);
            if (null != mediaPlayer && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            if (tts != null && tts.isSpeaking()) {
                tts.stop();
            }
            if (mediaPlayer != null) mediaPlayer.release();
            mediaPlayer = null;
            ttsState = -1;
            playingIndex = -1;
        }
    }

    /**
     * Lets modeListener update its auto play icon.
     */
    public void notifyAutoPlayChanged() {
        // Change icon
        modeListener.onAutoPlayChanged(autoPlay);
    }

    public void toggleAutoPlay() {
        // When starting, the first visible row's phrases index is found before
        // notifyDataSetChanged rebinds the holders.
        if (!autoPlay) {
            // Set all to true
            int visibleItem = findVisibleTagPosition();
            int len = phrases.size();
            for (int i = 0; i < len; i++) {
                // instanceof is false for the null placeholder, so only real phrases get
                // studyCount 1.
                if (phrases.get(i) instanceof Phrase) {
                    phrases.get(i).studyCount = 1;
                }
            }
            // Update in recycler view state and start timer
            adapter.notifyDataSetChanged();
            // The flag is set before onPlayClick so that call takes the auto play branch. That branch
            // scrolls to the row, highlights it through the adapter and writes no history entry.
            autoPlay = !autoPlay;
            // Start from the first visible item
            if (visibleItem < phrases.size()) {
                onPlayClick(null, visibleItem);
            }
        } else {
            // Turn off auto play mode
            autoPlay = !autoPlay;
            // autoPlay is already false here, so stopPlayback takes its stop branch instead of
            // calling back into this method.
            stopPlayback();
        }
        // Change icon
        notifyAutoPlayChanged();
    }

    /**
     * Filters
     */
    private void createPhraseFilter() {
        // Built once; both actions are handled by phraseUpdateReceiver.
        if (phraseFilter == null) {
            phraseFilter = new IntentFilter();
            phraseFilter.addAction("UPDATE_PHRASE_BROADCAST_KEY");
            phraseFilter.addAction("UPDATE_FAVORITE_PHRASE_BROADCAST_KEY");
        }
    }

    /**
     * Built once; unregisterAdReceiver sets it back to null.
     */
    private void createAdFilter() {
        if (adFilter == null) {
            adFilter = new IntentFilter();
            adFilter.addAction("REMOVE_ADS_BROADCAST_KEY");
        }
    }

    /**
     * Must be set before the first onPause, which calls it without a null check.
     */
    public void setParentListener(FragmentCallback parentListener) {
        this.parentListener = parentListener;
    }

    /**
     * Shows the layout's Google Mobile Ads banner; a loaded banner is made visible and registers
     * for the removal broadcast, while a failed one is hidden.
     */
    private void loadBanner() {
        // Find the Ad View and attach it to the activity
        bannerAd = (AdView) rootView.findViewById(R.id.banner_container_admob);

        AdRequest request = new AdRequest.Builder().build();

        bannerAd.loadAd(request);

        bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                bannerAd.setVisibility(AdView.VISIBLE);
                // Create filter to receive broadcast action
                createAdFilter();
                registerAdReceiver();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                bannerAd.setVisibility(AdView.GONE);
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

    /**
     * Registers for the ad removal broadcast so ads reported ready can be cleared later by
     * adRemoveReceiver.
     */
    @Override
    public void onAdsReady(int network) {
        // Create filter to receive broadcast action
        createAdFilter();
        registerAdReceiver();
    }

    /**
     * Each failure state moves to another ad source: 1 clears the adapter's first source and loads
     * StartApp ads, 2 clears StartApp and loads the adapter's banner ads, and 0 clears those and
     * loads the layout banner through loadBanner. Other values are ignored.
     */
    @Override
    public void onAdsFailed(int state) {
        if (state == 1) {
            adapter.clearFacebookAds();
            adapter.loadStartAppAds();
        } else if (state == 2) {
            adapter.clearStartAppAds();
            adapter.loadBannerAds();
        } else if (state == 0) {
            // Enable extended ads
            adapter.clearBannerAds();
            loadBanner();
        }
    }
}
