/*
 * Shows German phrase search results in a RecyclerView and reacts to the actions on each row. The
 * main activity calls onSelect, which runs a background search against the database and refills
 * the list shared with the adapter. Tapping play uses a bundled raw audio file when one exists for
 * the phrase and otherwise falls back to the German text-to-speech engine; playingIndex ties both
 * paths to the state of each row's speaker button. Translate opens a dialog with a dictionary menu
 * and a WebView, built once and reused. Two broadcast receivers patch edited phrases back into the
 * list and hide the banner ad on request.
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
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalretro.book.giaotieptiengduc.adapter.AdRecyclerAdapter;
import com.zalretro.book.giaotieptiengduc.data.DatabaseManager;
import com.zalretro.book.giaotieptiengduc.model.entity.Phrase;
import com.zalretro.book.giaotieptiengduc.listener.ActionListener;
import com.zalretro.book.giaotieptiengduc.listener.FragmentCallback;
import com.zalretro.book.giaotieptiengduc.listener.LinkWebViewClient;
import com.zalretro.book.giaotieptiengduc.listener.ViewEventListener;
import com.zalretro.book.giaotieptiengduc.secu.AESCrypt;
import com.zalretro.book.giaotieptiengduc.utils.TranslateUtils;
import com.darwindeveloper.horizontalscrollmenulibrary.custom_views.HorizontalScrollMenuView;
import com.google.android.gms.ads.AdView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as the row listener handed to the adapter in initViews and as the search listener
 * registered on the main activity, so all list and search callbacks arrive here.
 */
public class SearchFragment extends android.support.v4.app.Fragment implements ActionListener, ViewEventListener {

    RecyclerView recyclerView;
    ProgressBar progressBar;
    LinearLayout emptyView;

    AlertDialog popupDialog;
    private HorizontalScrollMenuView menuView;
    ImageButton closeButton;
    WebView webView;
    /**
     * Each map supplies a menu label under NAME_KEY and a URL prefix under LINK_KEY; the list is
     * loaded on the first translate tap and then kept.
     */
    ArrayList<Map> dictionaries;
    /**
     * Position in dictionaries that the popup shows; reopening the popup resets it to the
     * translator index saved in MyApplication.
     */
    private int selectedDictIndex;
    /**
     * Last phrase text sent to the dictionary, kept so that picking another dictionary in the menu
     * reloads the same word.
     */
    private String dictQuery;

    MediaPlayer mediaPlayer;
    private TextToSpeech tts;
    /**
     * Both statuses are written by the TextToSpeech init callback and read by onPlayClick to
     * decide whether speech can replace a missing audio file.
     */
    public int ttsInitStatus;
    public int ttsLanguageStatus;
    /**
     * Row index whose audio is playing, or -1 when nothing plays; the toggle in onPlayClick and
     * the reset in stopSpeaking both depend on that -1.
     */
    private int playingIndex;

    /**
     * Written by SearchTask on its background thread just before loadPhrases reads it on the same
     * thread.
     */
    String searchQuery;
    private MainActivity mainActivity;
    /**
     * Kept across onCreateView calls so the views, adapter, TTS engine and ads are only set up
     * once per fragment instance.
     */
    private View rootView;

    // Ads
    private AdView adMobView;
    private com.facebook.ads.AdView facebookAd;
    IntentFilter updateFilter;
    IntentFilter adsFilter;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The host must be MainActivity; attaching to any other activity throws ClassCastException
        // here.
        mainActivity = (MainActivity) activity;
    }

    /**
     * The same list object is given to the adapter, so it is only changed in place (clear, addAll,
     * set) and never replaced.
     */
    ArrayList<Phrase> phrases;
    /**
     * Page index passed to loadPhrases; SearchTask sets it back to 0 before each new search.
     */
    int page = 0;
    /**
     * Asks DatabaseManager for one page of up to 30 phrases in the selected language that match
     * searchQuery, with page index and size passed as given.
     */
    private List<Phrase> loadPhrases(int pageIndex){
        int lang = MyApplication.getInstance().getSelectedLanguage();
        return DatabaseManager.searchPhrases(getContext(), lang, pageIndex, 30, searchQuery);
    }

    /**
     * Registered after the detail screen opens; when that screen broadcasts an edited phrase, the
     * phrase at the sent index replaces the one in the list and only that row is redrawn.
     */
    public BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent  intent) {
            String action = intent.getAction();
            if ("UPDATE_PHRASE_BROADCAST_KEY".equals(action) ||
                    "UPDATE_FAVORITE_PHRASE_BROADCAST_KEY".equals(action)){
                int index;
                Object updated;
                // A non-numeric index makes parseInt throw, and a bad extra can make the bundle
                // throw; any such runtime error drops the broadcast without changing the list.
                try {
                    Bundle bundle = intent.getBundleExtra("EXTRA_KEY");
                    if (bundle == null || !bundle.containsKey("PHRASE_KEY") || !bundle.containsKey("INDEX_ITEM_KEY")){
                        return;
                    }
                    index = Integer.parseInt(bundle.getString("INDEX_ITEM_KEY"));
                    updated = bundle.getSerializable("PHRASE_KEY");
                } catch (RuntimeException e) {
                    return;
                }
                // The index comes from the list as it was when the detail screen opened; if a
                // later search shrank the list (say to 5 rows while index 12 arrives), or the
                // extra is not a Phrase, nothing is changed.
                if (updated instanceof Phrase && phrases != null && index >= 0 && index < phrases.size()){
                    Phrase updatedPhrase = (Phrase) updated;
                    phrases.set(index, updatedPhrase);
                    adapter.notifyItemChanged(index);
                }
            }
        }
    };

    FragmentCallback listener;
    /**
     * Hides whichever banner is showing, AdMob first since the Facebook banner is only loaded
     * after AdMob fails, then unregisters itself so later broadcasts are ignored.
     */
    public BroadcastReceiver adsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent  intent) {
            if (intent.getAction().equals("REMOVE_ADS_BROADCAST_KEY")){
                if (adMobView != null) {
                    adMobView.setVisibility(View.GONE);
                    adMobView = null;
                    unregisterAdsReceiver();
                } else if (facebookAd != null) {
                    facebookAd.setVisibility(View.GONE);
                    facebookAd = null;
                    unregisterAdsReceiver();
                }
            }
        }
    };
    AdRecyclerAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On the first call the layout is inflated and wired; later calls return the same view
        // tree with its list contents kept.
        if (rootView == null){
            rootView = inflater.inflate(R.layout.fragment_search, container, false);
            // playingIndex is set to -1 before any row can be tapped, since onPlayClick treats
            // values of 0 or more as a row that is playing.
            resetPlayingIndex();
            initViews();
        }
        return rootView;
    }

    public void resetPlayingIndex() {
        playingIndex = -1;
    }

    /**
     * Wires the list and adapter, sets the empty title, registers this fragment for search events
     * on MainActivity, starts the TTS engine and, unless recording is enabled, starts loading the
     * banner ad.
     */
    public void initViews(){

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView_search);
        recyclerView.setHasFixedSize(true);
        recyclerView.setVerticalScrollBarEnabled(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);

        phrases = new ArrayList<>();
        // The adapter gets this fragment's phrases list and reports row actions back through
        // setClickListener.
        adapter = new AdRecyclerAdapter(getContext(), phrases);
        adapter.setClickListener(this);

        recyclerView.setAdapter(adapter);

        progressBar = (ProgressBar)rootView.findViewById(R.id.search_progress);
        emptyView = (LinearLayout)rootView.findViewById(R.id.emptyView);
        updateEmptyTitle();

        mainActivity.setSuggestionListener(this);
        initTts();

        if (!MyApplication.getInstance().isRecordingEnabled()){
            loadAdMobBanner();
        }
    }

    /**
     * onPreExecute resets page on the UI thread, doInBackground stores the query and loads the
     * first page, and onPostExecute swaps the list contents and shows either the list or the empty
     * view.
     */
    private class SearchTask extends AsyncTask<String, List<Phrase>, List<Phrase>> {
        @Override
        protected List<Phrase> doInBackground(String... search) {
            searchQuery = search[0];
            return loadPhrases(page);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            page = 0;
        }
        @Override
        protected void onPostExecute( List<Phrase> result ) {
            super.onPostExecute(result);
            phrases.clear();
            phrases.addAll(result);
            adapter.notifyDataSetChanged();
            adapter.resetLoading();
            recyclerView.scrollToPosition(0);

            // showLoading(false) makes both the list and the empty view visible; the branch below
            // then hides whichever one does not apply.
            showLoading(false);
            if (phrases.size() > 0) {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            } else {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        unregisterUpdateReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        // setListener must have been called before the fragment first pauses, otherwise listener
        // is null here and this throws.
        listener.onFragmentLeft(this);
    }

    @Override
    public void onDestroy() {
        // The progress listener is cleared before stopping so that no onDone callback posts
        // stopSpeaking while the engine is shut down; the media player is then stopped and
        // released to free its native resources.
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
        // Passes the destroyed fragment to the watcher returned by MyApplication.getRefWatcher.
        MyApplication.getRefWatcher(getActivity()).watch(this);
    }

    /**
     * true shows only the spinner; false shows the list and the empty view together and leaves it
     * to the caller to hide one.
     */
    public void showLoading(boolean visible){
        if (visible) {
            progressBar.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSelect(String query){
        showLoading(true);
        new SearchTask().execute(query);
    }

    /**
     * Looks up the "title_no_data" resource for the selected language through TranslateUtils; does
     * nothing before the view exists.
     */
    public void updateEmptyTitle(){
        if (rootView != null){
            int lang = MyApplication.getInstance().getSelectedLanguage();
            String label = getString(TranslateUtils.getStringResourceId(getContext(), "title_no_data", lang));
            TextView title = (TextView) rootView.findViewById(R.id.emptyView_Title);
            title.setText(label);
        }
    }

    /**
     * Re-reads the localized empty title and rebinds all rows, for example after the app language
     * changes; a no-op before onCreateView.
     */
    public void refreshView() {
        if (rootView != null){
            updateEmptyTitle();
            if (adapter != null){
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onRefresh() {
        phrases.clear();
        adapter.refresh();
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRowClick(View view, int position, int subPosition) {
        Phrase phrase = phrases.get(position);
        if (phrase.studyCount == 0){
            phrase.studyCount = 1;
        } else {
            phrase.studyCount = 0;
        }
        adapter.notifyItemChanged(position);
    }

    @Override
    public void onPlayClick(final View view, int index){
        if (playingIndex >= 0 && phrases.size() > 0 && playingIndex < phrases.size()){
            resetPlayingButton(view);
            if (index == playingIndex){
                if (mediaPlayer !=null && mediaPlayer.isPlaying()){
                    mediaPlayer.stop();
                }
                if (tts != null && tts.isSpeaking()){
                    tts.stop();
                }
                if (mediaPlayer != null){
                    mediaPlayer.release();
                }
                mediaPlayer = null;
                playingIndex = -1;
                return;
            }
        }

        playingIndex = index;
        Phrase phrase = phrases.get(index);
        // Determine if Recorded file exists
        boolean recordedFileExists = false;
        Context context = getContext();
        // The voice name plus the female suffix is looked up as a raw resource; getIdentifier
        // returns 0 when there is none, so no player is made and the code falls through to speech.
        if (phrase.voice !=null && phrase.voice.length() > 0){
            String fileName = TranslateUtils.addFemaleSuffix(phrase.voice);
            int mp3Identifier = context.getResources().getIdentifier(fileName, "raw", context.getPackageName());
            // Any earlier player is stopped and released before being replaced, so at most one
            // player holds audio resources.
            if (mediaPlayer != null){
                mediaPlayer.stop();
                mediaPlayer.release();
            }
            mediaPlayer = mp3Identifier != 0 ? MediaPlayer.create(context, mp3Identifier) : null;
            if (mediaPlayer != null){
                recordedFileExists = true;
            } else {
                recordedFileExists = false;
            }
        }

        // Both play branches mark the row as playing, switch its icon (directly on the tapped
        // button, or by rebinding the row when no view is given) and record history before any
        // sound starts.
        if (recordedFileExists){
            playingIndex = index;
            phrase.studyState = 1;
            if (view != null){
                ImageButton btn_speak = (ImageButton) view;
                btn_speak.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(btn_speak.getContext(), R.drawable.speak_small_on));
            } else {
                adapter.notifyItemChanged(playingIndex);
            }
            long result = DatabaseManager.setHistory(getContext(), phrase, 1);
            // A negative result from setHistory leaves the in-memory history flag unchanged.
            if (result >= 0){
                phrase.history = 1;
            }

            String fileName = TranslateUtils.addFemaleSuffix(phrase.voice);
            int mp3Identifier = context.getResources().getIdentifier(fileName, "raw", context.getPackageName());
            if (tts != null && tts.isSpeaking()){
                tts.stop();
            }

            // the player above only tested that the file exists
            mediaPlayer.release();
            // The probe player was released on the line above, so a fresh player is created from
            // the same resource before looping is set and playback starts.
            mediaPlayer = MediaPlayer.create(getContext(), mp3Identifier);
            // Make mediaPlayer loop
            if (MyApplication.getInstance().isRepeatEnabled()){
                mediaPlayer.setLooping(true);
            } else {
                mediaPlayer.setLooping(false);
            }

            mediaPlayer.start();

            // Without looping, finishing the clip resets the button; with looping on, the player
            // restarts instead of completing, so the button stays on until the row is tapped
            // again.
            mediaPlayer.setOnCompletionListener(new MediaPlayer
                    .OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopSpeaking(view);
                }
            });

            // Returning false makes MediaPlayer call the completion listener after an error, so a
            // failed clip also resets the button through stopSpeaking.
            mediaPlayer.setOnErrorListener(new MediaPlayer
                    .OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    return false;
                }
            });
            TranslateUtils.applyStateFlags(1,0);
        } else if (ttsInitStatus == TextToSpeech.SUCCESS && ttsLanguageStatus >= TextToSpeech.LANG_AVAILABLE){
            playingIndex = index;
            phrase.studyState = 1;
            if (view != null){
                ImageButton btn_speak = (ImageButton) view;
                btn_speak.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(btn_speak.getContext(), R.drawable.speak_small_on));
            } else {
                adapter.notifyItemChanged(playingIndex);
            }
            long result = DatabaseManager.setHistory(getContext(), phrase, 1);
            if (result >= 0){
                phrase.history = 1;
            }

            if (tts != null && tts.isSpeaking()){
                tts.stop();
            }
            // Stops any media player still running so its audio does not overlap the speech.
            if (mediaPlayer != null && mediaPlayer.isPlaying()){
                mediaPlayer.stop();
            }

            // The German text is stored encrypted, so it goes through TranslateUtils.decryptString
            // before it is spoken.
            speak(TranslateUtils.decryptString(phrase.german));
            TranslateUtils.applyStateFlags(1,0);
        } else {
            // With neither an audio file nor a usable German voice, the user is asked to install
            // the speech engine.
            showTtsInstallDialog();
        }
    }

    @Override
    public void onFavoriteClick(View view, int position) {
        Phrase phrase = phrases.get(position);
        int favorite = phrase.favorite == 0 ? 1 : 0;
        long result = DatabaseManager.setFavorite(getContext(), phrase, favorite);
        if (result >= 0){
            phrase.favorite = favorite;
            int drawable_id = phrase.favorite == 1 ? R.drawable.favorite_small_on : R.drawable.favorite_small_off;
            ImageButton btn_favorite = (ImageButton) view;
            btn_favorite.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(btn_favorite.getContext(), drawable_id));

            TranslateUtils.applyStateFlags(0,1);
        }
    }

    @Override
    public void onDetailClick(View view, int position) {
        // The detail screen gets the whole list and the tapped position as a string, the same form
        // updateReceiver parses back; the receiver is registered after starting it so edits made
        // there flow back into this list.
        Intent intent = new Intent(getActivity(), DetailPhraseActivity.class);
        Bundle extras = new Bundle();
        extras.putString("INDEX_ITEM_KEY", String.valueOf(position));
        extras.putSerializable("ARRAY_PHRASE_KEY", phrases);
        intent.putExtra("EXTRA_KEY", extras);
        startActivity(intent);
        buildUpdateFilter();
        registerUpdateReceiver();
    }

    @Override
    public void onWriteClick(View view, int position) {
        Phrase phrase = phrases.get(position);
        // Only the tapped phrase and its position are sent; no receiver is registered for this
        // screen.
        Intent intent = new Intent(getActivity(), WritePhraseActivity.class);
        Bundle extras = new Bundle();
        extras.putString("INDEX_ITEM_KEY", String.valueOf(position));
        extras.putSerializable("PHRASE_KEY", phrase);
        intent.putExtra("EXTRA_KEY", extras);
        startActivity(intent);
    }

    @Override
    public void onCopyClick(View view, int position) {
        // Copies the decrypted German text as plain text and shows a localized "title_copied"
        // toast that quotes the copied text.
        Phrase item = phrases.get(position);
        String content = TranslateUtils.decryptString(item.german);
        ClipboardManager clipboard = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", content);
        clipboard.setPrimaryClip(clip);
        int lang = MyApplication.getInstance().getSelectedLanguage();
        String toastMessage = getString(TranslateUtils.getStringResourceId(getContext(), "title_copied", lang));
        Toast.makeText(getContext(), toastMessage + " '" + content + "'", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDeleteClick(View view, int position) {
        Phrase phrase = phrases.get(position);
    }

    @Override
    public void onEditClick(View view, int position) {
        Phrase phrase = phrases.get(position);
    }

    @Override
    public void onTranslateClick(View itemView, int position) {
        int savedDictIndex = MyApplication.getInstance().getTranslatorIndex();
        if (popupDialog == null){
            selectedDictIndex = savedDictIndex;
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View layout = inflater.inflate(R.layout.popupwindow_translate,	null);
            // Show HSMenu
            if (dictionaries == null){
                dictionaries = TranslateUtils.getTranslatorLinks();
            }

            menuView = (HorizontalScrollMenuView) layout.findViewById(R.id.horizontal_menu_dic_pop);
            int numberOfMenu = dictionaries.size();
            for (int i = 0; i < numberOfMenu; i++) {
                Map dictionary = dictionaries.get(i);
                String name = "      " + dictionary.get("NAME_KEY") + "      ";
                if (i == 0){
                    menuView.addItem(name,true);
                } else {
                    menuView.addItem(name);
                }
            }
            menuView.showItems();
            menuView.setItemSelected(selectedDictIndex);

            menuView.setOnHSMenuClickListener(new HorizontalScrollMenuView.OnHSMenuClickListener() {
                @Override
                public void onHSMClick(com.darwindeveloper.horizontalscrollmenulibrary.extras.MenuItem item, int position)
                {
                    selectedDictIndex = position;
                    menuView.setItemSelected(selectedDictIndex);
                    // Reloads the word from dictQuery in the newly picked dictionary without
                    // closing the dialog.
                    loadWebPage(dictQuery);
                }

            });
            // Finish build HSMenu

            closeButton = (ImageButton) layout.findViewById(R.id.btn_close_popup);

            // Close Popup
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v==closeButton){
                        popupDialog.dismiss();
                    }
                }
            });

            webView = (WebView) layout.findViewById(R.id.webView_dic_pop);
            // JavaScript is turned on for the dictionary pages; LinkWebViewClient handles the
            // links followed inside the WebView.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new LinkWebViewClient());

            // The WebView fills the fragment width and its height minus 50dp; for a 1200px-tall
            // root at density 2, 50dp is 100px, so the WebView gets 1100px.
            int containerHeight = rootView.getHeight();
            int containerWidth = rootView.getWidth();
            int actionBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
            int webViewHeight = containerHeight - actionBarHeight;

            ViewGroup.LayoutParams params = webView.getLayoutParams();
            params.width = containerWidth;
            params.height = webViewHeight;

            popupDialog = new AlertDialog.Builder(getContext()).create();
            popupDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            popupDialog.setView(layout);

        } else {
            // Check selected dictionary index
            if (selectedDictIndex != savedDictIndex){
                selectedDictIndex = savedDictIndex;
                menuView.setItemSelected(selectedDictIndex);
            }

            // Check width of webView
            int containerWidth = rootView.getWidth();
            ViewGroup.LayoutParams params = webView.getLayoutParams();
            // The width differs after the fragment is resized, for example on rotation, so both
            // width and height are recomputed from the current root size.
            if (params.width != containerWidth){
                params.width = containerWidth;
                int containerHeight = rootView.getHeight();
                int actionBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
                params.height = containerHeight - actionBarHeight;
            }
        }

        Phrase phrase = phrases.get(position);
        String query = "";
        // If decryption throws, query stays empty and loadWebPage opens the dictionary's base URL
        // instead of a search.
        try {
            query = AESCrypt.decrypt(phrase.german);
        } catch (Exception e) {
        }
        dictQuery = query;
        loadWebPage(query);
        popupDialog.show();
    }

    /**
     * Builds the URL from the selected dictionary: a non-empty query is lowercased, URL-decoded as
     * UTF-8 and appended to its LINK_KEY prefix, so "Guten Tag" becomes prefix plus "guten tag";
     * an empty query, or a failed decode, gives the base URL from TranslateUtils.
     */
    private void loadWebPage(String query){
        Map dictionary = dictionaries.get(selectedDictIndex);
        String link = (String) dictionary.get("LINK_KEY");
        String url;
        if (query.length() > 0){
            query = query.toLowerCase();
            try{
                String decodedQuery = URLDecoder.decode(query, "UTF-8");
                url = link + decodedQuery;
            } catch(UnsupportedEncodingException ex){
                url = TranslateUtils.getBaseUrl(link);
            }
        } else {
            url = TranslateUtils.getBaseUrl(link);
        }

        webView.loadUrl(url);
        webView.requestFocus();
    }

    //TTS
    public void initTts() {
        // Starts the engine from the package named in the last argument; the callback stores the
        // init status and, on success, stores German availability and selects German only when it
        // is available.
        tts= new TextToSpeech(getContext(),
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        /*ARGS:
                        * 0: SUCCESS
                        * -1: ERROR*/
                        ttsInitStatus = status;
                        if (status == TextToSpeech.SUCCESS) {
                            if (tts != null){
                                Locale locale = new Locale("de", "DE");
                                ttsLanguageStatus = tts.isLanguageAvailable(locale);
                                if (ttsLanguageStatus >= TextToSpeech.LANG_AVAILABLE) {
                                    tts.setLanguage(locale);
                                    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

                                        @Override
                                        public void onStart(String utteranceId) {

                                        }

                                        @Override
                                        public void onDone(String utteranceId) {
                                            // Progress callbacks do not come on the UI thread, so
                                            // stopSpeaking is posted there because it changes the
                                            // adapter and views.
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    stopSpeaking(null);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onError(String utteranceId) {
                                        }
                                    });
                                }
                            }
                        }
                    }
                }, "com.google.android.tts");
    }

    /**
     * Builds a non-cancelable dialog with localized message and button labels; only the install
     * button acts, the later button just closes.
     */
    private void showTtsInstallDialog() {
        int lang = MyApplication.getInstance().getSelectedLanguage();
        String message = getString(TranslateUtils.getStringResourceId(getContext(), "alert_setup_tts", lang));
        String title_install = getString(TranslateUtils.getStringResourceId(getContext(), "title_install", lang));
        String title_later = getString(TranslateUtils.getStringResourceId(getContext(), "title_later", lang));

        new AlertDialog.Builder(getContext())
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(title_install,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                openTtsInstall();
                            }
                        }).setNegativeButton(title_later, null).show();
    }

    /**
     * Tries the store app URL first and falls back to the web store URL when no app handles the
     * first intent.
     */
    private void openTtsInstall() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TranslateUtils.getMarketUrl("com.google.android.tts"))));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TranslateUtils.getPlayStoreUrl("com.google.android.tts"))));
        }
    }

    /**
     * QUEUE_FLUSH drops any speech still queued; the utterance id is set so the engine reports
     * onDone to the progress listener, which resets the button.
     */
    private void speak(String text){
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "smsmessage");
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
    }

    /**
     * Resets the button and clears playingIndex; when nothing is playing (-1) it does nothing, so
     * repeated completion callbacks are harmless.
     */
    private void stopSpeaking(View view){
        if (playingIndex >= 0){
            resetPlayingButton(view);
            playingIndex = -1;
        }
    }

    /**
     * Clears the playing state of the row at playingIndex; with a view it swaps that button's icon
     * directly, and with null, as from the speech callback, it rebinds the row through the
     * adapter.
     */
    public void resetPlayingButton(View view){
        if (playingIndex >= 0 && playingIndex < phrases.size()) {
            Phrase playingPhrase = phrases.get(playingIndex);
            playingPhrase.studyState = 0;
            if (view != null) {
                ImageButton btn_speak = (ImageButton) view;
                btn_speak.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(btn_speak.getContext(), R.drawable.speak_small_off));
            } else {
                adapter.notifyItemChanged(playingIndex);
            }
        }
    }

    public void setListener(FragmentCallback listener) {
        this.listener = listener;
    }

    // Ads
    private void loadFacebookAd(){
        // Called only after the AdMob banner fails; the banner is added to its own container and
        // the remove-ads receiver is only registered once this ad loads.
        String facebook_banner_key = getString(R.string.facebook_app_banner);
        facebookAd = new com.facebook.ads.AdView(getContext(), facebook_banner_key, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
        facebookAd.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                buildAdsFilter();
                registerAdsReceiver();
            }

            @Override
            public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError adError) {
            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {

            }

            @Override
            public void onLoggingImpression(com.facebook.ads.Ad ad) {

            }
        });
        LinearLayout banner_container = (LinearLayout) rootView.findViewById(R.id.banner_container_facebook);
        banner_container.addView(facebookAd);
        facebookAd.loadAd();
    }

    private void loadAdMobBanner(){
        // The AdMob view stays hidden until onAdLoaded makes it visible; a failed load hides it
        // and switches to the Facebook banner.
        adMobView = (AdView) rootView.findViewById(R.id.banner_container_admob);
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
                .build();
        adMobView.loadAd(adRequest);
        adMobView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                adMobView.setVisibility(View.VISIBLE);
                buildAdsFilter();
                registerAdsReceiver();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                adMobView.setVisibility(View.GONE);
                loadFacebookAd();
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

    // Receiver
    public void registerUpdateReceiver() {
        // Registration only happens once buildUpdateFilter has made the filter; any exception,
        // such as a detached activity, is swallowed.
        try {
            if (updateFilter != null){
                getActivity().registerReceiver(updateReceiver, updateFilter);
            }
        } catch (Exception ignored){
        }
    }

    public void unregisterUpdateReceiver() {
        try {
            // Unregisters only when a filter was built; unregistering a receiver that is not
            // registered throws, and that exception is swallowed here.
            if (updateFilter != null){
                getActivity().unregisterReceiver(updateReceiver);
            }
        } catch (Exception ignored){
        }
    }

    public void registerAdsReceiver() {
        try {
            if (adsFilter != null){
                getActivity().registerReceiver(adsReceiver, adsFilter);
            }
        } catch (Exception ignored){
        }
    }

    public void unregisterAdsReceiver() {
        try {
            if (adsFilter != null){
                getActivity().unregisterReceiver(adsReceiver);
                // After unregistering, the filter and receiver are cleared so later calls from
                // registerAdsReceiver or unregisterAdsReceiver skip their work.
                adsFilter = null;
                adsReceiver = null;
            }
        } catch (Exception ignored){
        }
    }

    private void buildUpdateFilter(){
        // The filter is built once and reused, so repeated detail taps do not add duplicate
        // actions.
        if (updateFilter == null){
            updateFilter = new IntentFilter();
            updateFilter.addAction("UPDATE_PHRASE_BROADCAST_KEY");
            updateFilter.addAction("UPDATE_FAVORITE_PHRASE_BROADCAST_KEY");
        }
    }

    private void buildAdsFilter(){
        // Built on the first ad load and then reused until unregisterAdsReceiver clears it.
        if (adsFilter == null){
            adsFilter = new IntentFilter();
            adsFilter.addAction("REMOVE_ADS_BROADCAST_KEY");
        }
    }
}
