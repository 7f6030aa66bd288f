package com.zalretro.book.giaotieptiengduc.popup;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalretro.book.giaotieptiengduc.MyApplication;
import com.zalretro.book.giaotieptiengduc.R;
import com.zalretro.book.giaotieptiengduc.adapter.DictionaryAdapter;
import com.zalretro.book.giaotieptiengduc.api.GlosbeApi;
import com.zalretro.book.giaotieptiengduc.api.TranslateService;
import com.zalretro.book.giaotieptiengduc.data.ExamplesResponse;
import com.zalretro.book.giaotieptiengduc.data.TucResponse;
import com.zalretro.book.giaotieptiengduc.data.WordEntry;
import com.zalretro.book.giaotieptiengduc.data.WordPair;
import com.zalretro.book.giaotieptiengduc.model.entity.Phrase;
import com.zalretro.book.giaotieptiengduc.listener.ResultListener;
import com.zalretro.book.giaotieptiengduc.listener.SearchResultListener;
import com.zalretro.book.giaotieptiengduc.listener.ValueListener;
import com.zalretro.book.giaotieptiengduc.secu.AESCrypt;
import com.zalretro.book.giaotieptiengduc.utils.TranslateUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The window actually shown is the inner popup field, not this PopupWindow; this object serves as
 * that window's dismiss listener and as the adapter's ValueListener.
 */
public class DictionaryPopup extends PopupWindow implements PopupWindow.OnDismissListener,
        ValueListener {

    /**
     * Created in show and null until then, which dismissPopup checks.
     */
    private PopupWindow popup;

    private Context context;

    private RecyclerView recyclerView;

    // Progress bar control.
    ProgressBar progressBar;

    // Text view for mean title control.
    TextView titleView;

    // Text view for empty set information.
    LinearLayout emptyView;
    TextView emptyTitle;

    // Layout for fail.
    LinearLayout failView;

    // Buttons control.
    ImageButton audioButton;
    ImageButton copyButton;
    ImageButton favoriteButton;

    // List for showing.
    DictionaryAdapter adapter;
    /**
     * Filled by the two network requests; only non-empty lists become adapter sections, meanings
     * before sentences.
     */
    ArrayList<WordEntry> meanings;
    ArrayList<WordPair> sentences;

    // Language mode for translate.
    public int languageMode;

    // Word for translate and search.
    public String word;
    /**
     * True from the start of a network search until its result, failure or exception arrives.
     */
    boolean loading;

    /**
     * Action listener.
     */
    SearchResultListener actionListener;

    // Audio control. Read from text to speech.
    private TextToSpeech tts;
    /**
     * Both start at 0, the value of TextToSpeech.SUCCESS and LANG_AVAILABLE, so speak passes its
     * readiness check until onInit stores other values.
     */
    int ttsStatus;
    private int ttsAvailability;
    /**
     * Text waiting for initTts to finish; onInit speaks it once the language is set.
     */
    String pendingSpeech;
    private boolean audioPlaying;

    // Anchor view for popup.
    View anchorView;

    /**
     * Showing data from input and config parameter.
     *
     * @param context Context of showing view.
     * @param parent The view that the PopupWindow should be attached to.
     * @param width The popup's width.
     * @param height The popup's height.
     * @param above Showing above or below
     */
    public void show(Context context, View parent, int width, int height, boolean above) {
        // Inflate the dictionary popup layout.
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // The popup is focusable (last argument true); width and height are in pixels.
        View layout = layoutInflater.inflate(R.layout.popupwindow_dictionary, null);
        popup = new PopupWindow(layout, width, height, true);
        // A background drawable is set so outside touches can dismiss the window; it is
        // transparent so only the layout shows.
        popup.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        // Dismissal of the inner window reaches onDismiss here, which resets the anchor and
        // notifies the listener.
        popup.setOnDismissListener(this);

        // Set anchor view.
        anchorView = parent;
        // Must be set before initViews, which uses context for the layout manager and string
        // lookups; initLists must also run first, because initViews reads both lists.
        this.context = context;

        // Init list.
        initLists();

        // Init layout.
        initViews(layout);
        initTts();

        // Show popup
        showPopup(true, parent, width, height, above);
    }

    /**
     * Init lists here. Make them empty before using.
     */
    public void initLists() {
        meanings = new ArrayList<>();
        sentences = new ArrayList<>();
    }

    /**
     * Init view here.
     */
    public void initViews(View layout) {
        // Initial progress bar control.
        progressBar = layout.findViewById(R.id.dictionary_progress);

        // Init control view for popup.
        recyclerView = layout.findViewById(R.id.recyclerView_dictionary_popup);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // Init TextView for title.
        titleView = layout.findViewById(R.id.textView_TitlePhrase);

        // Init image button for audio.
        audioButton = layout.findViewById(R.id.audioButton_dictionary);
        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String text = word;
                    Phrase phrase = new Phrase();
                    if (languageMode == 2) {
                        phrase.german = AESCrypt.encrypt(text);
                    } else {
                        phrase.vietnamese = text;
                    }
                    // speak either speaks now or stores the text and re-creates the engine; any
                    // exception, including from encryption, is dropped and the tap does nothing.
                    speak(text);
                } catch (Exception e) {
                    // Ignore.
                }
            }
        });

        // Init copy button.
        copyButton = layout.findViewById(R.id.copyButton_dictionary);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Forwards the current word to the listener as a new query.
                actionListener.onQueryChanged(word);
            }
        });

        // Init favorite button.
        favoriteButton = layout.findViewById(R.id.favoriteButton_dictionary);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String src = word;
                    String des = "";
                    // With no meanings the translation stays empty; otherwise the first text of
                    // the first meaning is used.
                    if (meanings.size() > 0) {
                        des = meanings.get(0).getPhrase().getText();
                    }

                    Phrase phrase = new Phrase();
                    // German text is always encrypted: in mode 2 the searched word is German,
                    // otherwise the first meaning is.
                    if (languageMode == 2) {
                        phrase.german = AESCrypt.encrypt(src);
                        phrase.vietnamese = des;
                    } else {
                        phrase.vietnamese = src;
                        phrase.german = AESCrypt.encrypt(des);
                    }
                    phrase.english = phrase.vietnamese;
                    actionListener.onAddPhrase(phrase);
                } catch (Exception e) {
                    // Ignore.
                }
            }
        });

        // Init data for recycler view.
        ArrayList results = buildResultLists();
        // Index 0 holds section titles and index 1 the matching data lists, in the same order.
        // Both lists are empty here, so the adapter starts with no sections.
        ArrayList<String> titles = (ArrayList<String>) results.get(0);
        ArrayList<ArrayList> data = (ArrayList<ArrayList>) results.get(1);

        // Init adapter for control view.
        adapter = new DictionaryAdapter(titles, data, context);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);

        // Initial empty view.
        emptyView = layout.findViewById(R.id.emptyView);
        emptyTitle = layout.findViewById(R.id.emptyView_Title);
        // Sets only the empty text; updateVisibility decides which view is shown.
        showEmptyState();

        // Initial fail view.
        failView = layout.findViewById(R.id.failView);
        failView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retrySearch();
            }
        });
    }

    /**
     * Show popup window.
     */
    public void showPopup(Boolean show, View parent, int width, int height, Boolean above) {
        if (show) {
            if (above) {
                popup.setAnimationStyle(R.style.Popwindow_Anim_Up);
                // 60 dp converted to pixels for the current density; at density 2.0 this is 120.
                int offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, context.getResources().getDisplayMetrics());
                // Moves the window up past its own height, the anchor and the margin; height = 400,
                // anchor 100 px and offset 120 give yOffset -620.
                int yOffset = -(height + parent.getHeight()) - offset;
                popup.showAsDropDown(parent, 0, yOffset);
            } else {
                popup.setAnimationStyle(R.style.Popwindow_Anim_Down);
                int offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, context.getResources().getDisplayMetrics());
                // Below the anchor the window overlaps the anchor's bottom edge by the margin,
                // e.g. -120 px at density 2.0.
                int yOffset = -offset;
                popup.showAsDropDown(parent, 0, yOffset);
            }

            // Save anchor view.
            anchorView = parent;
        } else {
            dismissPopup();
        }
    }

    /**
     * Dismiss popup window.
     */
    private void dismissPopup() {
        if (this.popup != null) {
            this.popup.dismiss();
        }
    }

    /**
     * Build adapter data from the current results.
     *
     * @return result with list of data.
     */
    private ArrayList buildResultLists() {
        // Make result is list of result List.
        ArrayList result = new ArrayList();

        // List of all title.
        ArrayList<String> titles = new ArrayList<>();

        // List of all result list, correspond with all title.
        // Contain (phrase or (word and pair)) correspond with title.
        ArrayList<List<Object>> list = new ArrayList<>();

        int language = MyApplication.getInstance().getSelectedLanguage();
        String mean = context.getString(TranslateUtils.getStringResourceId(context, "title_header_mean", language));
        String sentence = context.getString(TranslateUtils.getStringResourceId(context, "title_header_sentence", language));
        // Only non-empty lists get a section, so with no meanings the sentences become section 0;
        // onRowClick relies on this order.
        if (meanings.size() > 0) {
            titles.add(mean);
            // The same list objects are added, not copies, so a later clear or add on meanings and
            // sentences changes what this result refers to.
            list.add((List) meanings);
        }
        if (sentences.size() > 0) {
            titles.add(sentence);
            list.add((List) sentences);
        }

        // Put title list and list of above to result.
        result.add(titles);
        result.add(list);
        return result;
    }

    /**
     * Clear result lists and reset adapter data.
     */
    private void resetResults() {
        // Lists are null when this runs before initLists; both are created together, so checking
        // meanings covers sentences.
        if (this.meanings == null) {
            this.meanings = new ArrayList<>();
            this.sentences = new ArrayList<>();
        } else {
            this.meanings.clear();
            this.sentences.clear();
        }

        // Call adapter.setData and notifyAllSectionsDataSetChanged
        if (adapter != null) {
            // Posted so the adapter change runs on the UI thread; null data clears all sections
            // before new results arrive.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    adapter.setData(null, null);
                    adapter.notifyAllSectionsDataSetChanged();
                }
            });
        }
    }

    /**
     * Retry search, e.g. after a network or server failure.
     */
    private void retrySearch() {
        // Update view for retry status.
        updateVisibility(true);

        // Call search method.
        search();
    }

    /**
     * Update view depend on result status.
     *
     * @param success is success state
     */
    private void updateVisibility(boolean success) {
        // Success with no results shows the empty view; failure shows only the fail view, which
        // retries on tap.
        if (success) {
            // Hide fail view.
            failView.setVisibility(View.GONE);

            // Check recycler state.
            if (meanings.size() + sentences.size() > 0) {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            } else {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            failView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Fetch translations or example sentences from the network.
     *
     * @param text Text for searching.
     * @param languageMode Language mode for searching.
     * @param type Search mode, translate or example.
     * @param listener For receiving result.
     */
    private void fetchResults(String text, int languageMode, int type, ResultListener listener) {
        // Convert query to lowercase.
        String q = text.toLowerCase();

        // Select source and destination for translate.
        int language = MyApplication.getInstance().getSelectedLanguage();
        // Both stay empty when languageMode is neither 1 nor 2.
        String source = "";
        String destination = "";

        // Mode 2 searches German into the app language: selected language 0 gives de to en,
        // otherwise de to vi. Mode 1 goes the other way, e.g. en to de.
        if (languageMode == 2) {
            source = "de";

            // If selected English, then here is English.
            if (language == 0) {
                destination = "en";
            } else {
                destination = "vi";
            }
        }
        else if (languageMode == 1){
            // If source is English or Vietnamese
            // If selected English, then here is English;
            if (language == 0) {
                source = "en";
            } else {
                source = "vi";
            }

            destination = "de";
        }

        TranslateService translateService = GlosbeApi.getGlosbeRetrofit().create(TranslateService.class);
        // Type 1 asks for translations; any other type asks for example sentence pairs.
        if (type == 1) {
            translateService.translate(source, destination, q).enqueue(new Callback<TucResponse>() {
                @Override
                public void onResponse(Call<TucResponse> call, Response<TucResponse> response) {
                    // An error status has no body and is reported as a failure.
                    if (response.body() == null) {
                        listener.onMessage(response.message());
                        return;
                    }
                    List<WordEntry> entries = response.body().getTuc();
                    listener.onItems(entries);
                }

                @Override
                public void onFailure(Call<TucResponse> call, Throwable t) {
                    String message = t.getMessage();
                    // Failures are passed on as the throwable's message, which may be null.
                    listener.onMessage(message);
                }
            });
        } else {
            translateService.translateWithTm(source, destination, q).enqueue(new Callback<ExamplesResponse>() {
                @Override
                public void onResponse(Call<ExamplesResponse> call, Response<ExamplesResponse> response) {
                    if (response.body() == null) {
                        listener.onMessage(response.message());
                        return;
                    }
                    List<WordPair> entries = response.body().getExamples();
                    listener.onItems(entries);
                }

                @Override
                public void onFailure(Call<ExamplesResponse> call, Throwable t) {
                    String message = t.getMessage();
                    listener.onMessage(message);
                }
            });
        }
    }

    /**
     * Search meanings, then example sentences, for the current word.
     *
     * @param listener Callback for search.
     */
    private void searchWord(ResultListener listener) {
        // Captured so results can be compared with word, which may change while the requests are
        // in flight.
        final String q = word;
        // The example request starts only after meanings arrive and only if word still equals q;
        // otherwise no callback reaches listener from this search.
        fetchResults(q, languageMode, 1, new ResultListener() {
            @Override
            public void onItems(List items) {
                // For phrase, content can be more than one synonymous meaning.
                int s = items.size();
                for (int i = 0; i < s; i++) {
                    WordEntry entry = (WordEntry) items.get(i);
                    // Entries without a phrase are dropped, and all of them once the word changed.
                    if (entry.getPhrase() != null && q.equals(word)) {
                        meanings.add(entry);
                    }
                }

                // Continue only if the word has not changed.
                if (q.equals(word)) {
                    // Search example sentences for the query.
                    fetchResults(q, languageMode, 2, new ResultListener() {
                        @Override
                        public void onItems(List items) {
                            // Loop through response items, one-by-one
                            int size = items.size();
                            for (int i = 0; i < size; i++) {
                                WordPair pair = (WordPair) items.get(i);

                                // Pairs missing either side are dropped, and all of them once the
                                // word changed.
                                if (pair.getFirst() != null && pair.getSecond() != null && q.equals(word)) {
                                    sentences.add(pair);
                                }
                            }

                            // The adapter is rebuilt once, after both requests, on the UI thread;
                            // the caller then gets onItems with a null list as the completion
                            // signal.
                            if (adapter != null) {
                                recyclerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ArrayList results = buildResultLists();
                                        ArrayList<String> titles = (ArrayList<String>) results.get(0);
                                        ArrayList<ArrayList> data = (ArrayList<ArrayList>) results.get(1);
                                        adapter.setData(titles, data);
                                        adapter.notifyAllSectionsDataSetChanged();
                                    }
                                });
                            }

                            // Notify completion.
                            listener.onItems(null);
                        }

                        // A failed example request reports failure for the whole search, even if
                        // meanings were found.
                        @Override
                        public void onMessage(String message) {
                            listener.onMessage(message);
                        }
                    });
                }
            }

            @Override
            public void onMessage(String message) {
                listener.onMessage(message);
            }
        });
    }

    /**
     * Getter for language mode.
     */
    public int getLanguageMode() {
        return languageMode;
    }

    /**
     * Setter for language mode.
     */
    public void setLanguageMode(int languageMode) {
        this.languageMode = languageMode;
    }

    /**
     * Getter for word.
     */
    public String getWord() {
        return word;
    }

    /**
     * Setter for word
     */
    public void setWord(String word) {
        this.word = word;
        // titleView exists only after show, so setWord must come after it.
        this.titleView.setText(word);
    }

    /**
     * Execute search, depend on language mode with word parameter.
     */
    public void search() {
        // At first, reset result.
        resetResults();

        // Check condition.
        String q = word;
        // An empty word or language mode 0 leaves the cleared results and makes no request.
        if (q.length() > 0 && languageMode != 0) {

            // If the network is not connected, then update view is failed.
            if (MyApplication.getInstance().isNetworkConnected()) {
                showLoading();

                // Hide all view when start loading.
                recyclerView.setVisibility(View.GONE);
                // Both stay hidden until a result or failure sets visibility.
                emptyView.setVisibility(View.GONE);

                this.loading = true;
                try {
                    searchWord(new ResultListener() {
                        @Override
                        public void onItems(List items) {
                            // A result for an older word leaves visibility alone but still ends
                            // loading.
                            if (q.equals(word)) {
                                updateVisibility(true);
                            }

                            loading = false;
                            hideLoading();
                        }

                        @Override
                        public void onMessage(String message) {
                            updateVisibility(false);

                            loading = false;
                            hideLoading();
                        }
                    });
                } catch (Exception ex) {
                    // Exceptions thrown while starting the requests are shown as failure.
                    updateVisibility(false);

                    loading = false;
                    hideLoading();
                }
            } else {
                // Without a network connection the fail view is shown and no request is made.
                updateVisibility(false);
            }
        }
    }

    /**
     * Display loading.
     */
    private void showLoading() {
        // View.post runs the change on the UI thread whichever thread calls this.
        progressBar.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Hide loading.
     */
    private void hideLoading() {
        progressBar.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Speak and displaying dialog to download speaker if failed.
     * Speak for press audio down call here.
     */
    private void speak(String text) {
        // Speak only when TTS is ready and the language is available.
        if (ttsStatus == TextToSpeech.SUCCESS && ttsAvailability >= TextToSpeech.LANG_AVAILABLE) {
            // canSpeak is true only when the engine's ISO3 language is the one expected for the
            // mode, deu in mode 2 or vie in mode 1.
            String language = tts.getLanguage().getISO3Language();
            boolean canSpeak = false;
            if ((language.equals("deu") && languageMode == 2)
                    || (language.equals("vie") && languageMode == 1))
                canSpeak = true;

            // Release pending speech.
            if (pendingSpeech != null) {
                pendingSpeech = null;
            }

            if (canSpeak) {
                audioButton.setImageDrawable(ContextCompat.getDrawable(audioButton.getContext(), R.drawable.ic_audio_light));
                audioPlaying = true;
                speakText(text);
            } else {
                // Otherwise the text waits in pendingSpeech and a new engine is created; onInit
                // calls speak again with it.
                pendingSpeech = text;
                initTts();
            }
        } else
            // Show dialog suggestion for download.
            showTtsInstallDialog();
    }

    /**
     * Create a new TTS instance with TTS engine
     * Initialize listener to detect when done
     */
    public void initTts() {
        // Each call creates a new engine bound to the com.google.android.tts package and replaces
        // the field, after shutting down the engine it replaces.
        if (tts != null) {
            tts.shutdown();
        }
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // Stored before any check, so a failed init makes speak show the install dialog
                // next time.
                ttsStatus = status;

                if (status == TextToSpeech.SUCCESS && tts != null) {
                    String code;
                    // Mode 2 selects German, any other mode Vietnamese.
                    if (languageMode == 2)
                        code = "de-DE";
                    else
                        code = "vi-VN";
                    Locale locale = Locale.forLanguageTag(code);
                    ttsAvailability = tts.isLanguageAvailable(locale);
                    // The language, its country or its variant: any of them can speak.
                    if (ttsAvailability >= TextToSpeech.LANG_AVAILABLE) {
                        tts.setLanguage(locale); // en - US, de - DE, vi - VN,..
                        // Pending text is spoken only after the language is set.
                        if (pendingSpeech != null && pendingSpeech.length() > 0) {
                            speak(pendingSpeech);
                        }

                        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override
                            public void onStart(String utteranceId) {
                            }

                            @Override
                            public void onDone(String utteranceId) {
                                // Release audio state.
                                onSpeechDone(utteranceId.equals("UTTERANCE_ID_MAIN"));
                            }

                            @Override
                            public void onError(String utteranceId) {
                            }
                        });
                    }
                }
            }
        }, "com.google.android.tts");
    }

    // Dialog suggests download Google speaker in Google Play.
    private void showTtsInstallDialog() {
        // Get language resource id for message.
        int language = MyApplication.getInstance().getSelectedLanguage();
        String textId = "alert_setup_tts";
        String message = context.getString(TranslateUtils.getStringResourceId(context, textId, language));

        // Get language resource id for title_install.
        String textId_install = "title_install";
        String install = context.getString(TranslateUtils.getStringResourceId(context, textId_install, language));

        // Get language resource id for title_later.
        String textId_later = "title_later";
        String later = context.getString(TranslateUtils.getStringResourceId(context, textId_later, language));

        // Not cancelable, so only the install or later button closes it.
        new android.app.AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(install, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openTtsInstall();
                    }
                })
                .setNegativeButton(later, null)
                .show();
    }

    private void openTtsInstall() {
        try {
            // Tries the market link first and falls back to the Play Store web link when no app
            // handles it; the fallback is not caught.
            context.startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(TranslateUtils.getMarketUrl("com.google.android.tts"))
            ));
        } catch (ActivityNotFoundException ex) {
            context.startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(TranslateUtils.getPlayStoreUrl("com.google.android.tts"))
            ));
        }
    }

    /**
     * Implement with TTS to speak.
     * Here for the main solution to speak.
     *
     * @param text Text for speaking.
     */
    private void speakText(String text) {
        HashMap<String, String> params = new HashMap<String, String>();
        // onDone compares against this id. QUEUE_FLUSH drops anything still queued or speaking.
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "UTTERANCE_ID_MAIN");
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
    }

    /**
     * Callback when speech done.
     * Resets the audio button icon.
     *
     * @param success is success for callback.
     */
    public void onSpeechDone(boolean success) {
        // Guarded so the icon is reset once per played utterance.
        if (audioPlaying) {
            audioPlaying = false;
            // Posted because TTS progress callbacks are not guaranteed to run on the UI thread.
            audioButton.post(new Runnable() {
                @Override
                public void run() {
                    audioButton.setImageDrawable(ContextCompat.getDrawable(audioButton.getContext(),
                            R.drawable.ic_audio_white));
                }
            });
        }
    }

    /**
     * Popup window dismiss method.
     *
     */
    @Override
    public void onDismiss() {
        // Reset anchor text to plain text.
        if (this.anchorView != null) {
            // The anchor passed to show must be a TextView. Setting the text from its String
            // drops any spans, leaving plain text.
            final TextView view = (TextView) this.anchorView;
            view.setText(view.getText().toString());
        }

        // Notify listener.
        actionListener.onClear();
    }

    /**
     * Handle selection of a meaning or sentence and pass it to the listener as a phrase.
     *
     * @param flatIndex Unused
     * @param sectionIndex Section index
     * @param itemIndex Item index within the section
     */
    @Override
    public void onRowClick(int flatIndex, int sectionIndex, int itemIndex) {
        // Any failure, such as a position out of range, is dropped and nothing reaches the
        // listener.
        try {
            String des;
            String src;
            // With no meanings the only section is sentences;
            // otherwise 0 is meanings and 1 is sentences, as built in buildResultLists.
            if (meanings.size() == 0) {
                WordPair one = sentences.get(itemIndex);
                src = one.getSecond();
                des = one.getFirst();
            } else {
                if (sectionIndex == 0) {
                    // For a meaning the translation is src and the searched word is des; for a
                    // sentence the second text is src and the first is des.
                    src = meanings.get(itemIndex).getPhrase().getText();
                    des = this.word;
                } else {
                    WordPair one = sentences.get(itemIndex);
                    src = one.getSecond();
                    des = one.getFirst();
                }
            }

            Phrase phrase = new Phrase();
            // In mode 2 the searched side is German, so des fills german; in other modes src does.
            if (languageMode == 2) {
                phrase.vietnamese = src;
                phrase.german = des;
            } else {
                phrase.german = src;
                phrase.vietnamese = des;
            }
            // German is encrypted whichever branch filled it.
            phrase.german = AESCrypt.encrypt(phrase.german); // Crypt for German after translate.

            // Pass the phrase to the listener.
            phrase.english = phrase.vietnamese;
            actionListener.onResultClick(phrase);
        } catch (Exception e) {
            // Nothing to response when exception.
        }
    }

    /**
     * Method for displaying empty state, no result.
     */
    public void showEmptyState() {
        // The text comes from the resource for the app's selected language.
        int language = MyApplication.getInstance().getSelectedLanguage();
        String textId = "title_no_data";
        String noSet = context.getString(TranslateUtils.getStringResourceId(context, textId, language));
        emptyTitle.setText(noSet);
    }

    /**
     * Action listener for controller callback.
     */
    public void setActionListener(SearchResultListener listener) {
        // Used without a null check by the copy, favorite and item actions and by onDismiss, so
        // set it before the popup is shown.
        this.actionListener = listener;
    }
}
