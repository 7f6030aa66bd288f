/*
 * Shows a swipeable pager of German phrases, taken either from a phrase list or from learning
 * entries. It plays each phrase from a bundled raw clip or, when there is none, through German
 * text-to-speech. It also lets the user copy, favourite, edit, annotate, translate and add
 * phrases. phraseList and learningList share one index, and playingIndex plus currentAudioButton
 * track the single phrase being voiced. Other screens report changes back through broadcasts
 * caught by phraseReceiver. Banner, interstitial and in-pager native ads are loaded alongside the
 * content. onCreate must read the intent extras before building views, because the pager adapter
 * is built from those lists.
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
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zalretro.book.giaotieptiengduc.adapter.ContentPagerAdapter;
import com.zalretro.book.giaotieptiengduc.data.DatabaseManager;
import com.zalretro.book.giaotieptiengduc.model.entity.LearningData;
import com.zalretro.book.giaotieptiengduc.model.entity.Phrase;
import com.zalretro.book.giaotieptiengduc.listener.LinkWebViewClient;
import com.zalretro.book.giaotieptiengduc.listener.PageListener;
import com.zalretro.book.giaotieptiengduc.listener.SearchResultListener;
import com.zalretro.book.giaotieptiengduc.listener.ViewClickListener;
import com.zalretro.book.giaotieptiengduc.popup.DictionaryPopup;
import com.zalretro.book.giaotieptiengduc.secu.AESCrypt;
import com.zalretro.book.giaotieptiengduc.utils.TranslateUtils;
import com.darwindeveloper.horizontalscrollmenulibrary.custom_views.HorizontalScrollMenuView;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.startapp.android.publish.adsCommon.StartAppAd;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DetailPhraseActivity extends android.support.v7.app.AppCompatActivity implements ViewClickListener,
        SearchResultListener, PageListener {
    /**
     * Pager position of the page on screen, which counts native ad pages when the adapter has
     * them. It starts as the INDEX_ITEM_KEY extra and is overwritten in onPageSelected.
     */
    int startIndex;
    /**
     * Index into phraseList of the phrase whose clip or speech is active, or -1 when nothing
     * plays. onPlayClick compares it with the tapped index to turn a second tap into a stop.
     */
    private int playingIndex;
    /**
     * Pages read entries by phrase index, and updateTitles tolerates null entries. When built from
     * learning entries, element i is learningList.get(i).phrase, so both lists take the same
     * index.
     */
    ArrayList<Phrase> phraseList;
    /**
     * Stays null unless the activity was opened with ARRAY_LEARNING_KEY and without
     * FROM_DICTIONARY. Whether it is null decides the adapter type, the payload sent to the
     * writing screen and whether listening progress is recorded.
     */
    ArrayList<LearningData> learningList;
    /**
     * Saved through MyApplication on each toggle. While it is true, every call to updateTitles for
     * a phrase page also starts playback of that phrase.
     */
    boolean autoPlay;
    /**
     * Index into translations of the dictionary tab whose link is loaded into translationWebView.
     */
    private int selectedDictionary;
    /**
     * Decrypted German of the phrase last sent to the translation dialog, kept so that switching
     * dictionary tabs reloads the same text.
     */
    private String translationQuery;
    /**
     * Each map supplies NAME_KEY, the tab title, and LINK_KEY, the base link that the query is
     * appended to.
     */
    ArrayList<Map> translations;
    TextView subtitleView;
    TextView titleView;
    ImageButton autoplayButton;

    private TextToSpeech tts;
    int ttsStatus;
    private int ttsLanguageStatus;
    private com.facebook.ads.AdView facebookBanner;
    private com.facebook.ads.InterstitialAd facebookInterstitial;
    private AdView admobBanner;
    private com.google.android.gms.ads.InterstitialAd admobInterstitial;
    /**
     * Set from the FROM_DICTIONARY extra. onResultClick opens a new instance with it set to true,
     * and its presence stops readIntentExtras from reading a learning list.
     */
    boolean fromDictionary;
    /**
     * True only while the onTextAction runnable is working; the back button and the on-screen back
     * button do nothing while it is set.
     */
    boolean busy;
    private DictionaryPopup phrasePopup;
    /**
     * Button that last received the speak_small_on icon. finishCurrentPlay falls back to it when
     * no view is passed, as in the TTS onDone callback.
     */
    ImageButton currentAudioButton;
    MediaPlayer mediaPlayer;
    PopupWindow addPhrasePopup;
    /**
     * Guards onAddPhrase against opening the add popup a second time while it is already up.
     */
    boolean addPhraseShowing;
    AlertDialog editDialog;
    ViewPager viewPager;
    ContentPagerAdapter adapter;

    HorizontalScrollMenuView dictionaryMenu;
    WebView translationWebView;
    AlertDialog translateDialog;
    ImageButton closePopupButton;

    /**
     * Null until onWriteClick first calls createReceiverFilter. Both receiver methods check it, so
     * no registration happens before then.
     */
    IntentFilter receiverFilter;

    /**
     * Keeps in-memory flags and the visible page in step with changes made on other screens. Each
     * action carries an EXTRA_KEY bundle whose INDEX_ITEM_KEY is the item index written as a
     * string.
     */
    public BroadcastReceiver phraseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A favourite change copies only the favorite flag onto this screen's phrase object at
            // that index, then repaints the favourite button.
            if (intent.getAction().equals("UPDATE_FAVORITE_PHRASE_BROADCAST_KEY")) {
                Bundle bundle = intent.getBundleExtra("EXTRA_KEY");
                if (bundle.containsKey("PHRASE_KEY") && bundle.containsKey("INDEX_ITEM_KEY")) {
                    int index = Integer.parseInt(bundle.getString("INDEX_ITEM_KEY"));
                    Phrase phrase = (Phrase) bundle.getSerializable("PHRASE_KEY");
                    phraseList.get(index).favorite = phrase.favorite;
                    int iconId = phrase.favorite == 1 ? R.drawable.favorite_small_on : R.drawable.favorite_small_off;
                    // The button is looked up in the pager's focused page, which is taken to be
                    // the page of the changed phrase.
                    ImageButton favoriteButton = (ImageButton) viewPager.getFocusedChild().findViewById(R.id.favoriteButton);
                    favoriteButton.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(favoriteButton.getContext(), iconId));
                }
            } else if (intent.getAction().equals("UPDATE_LEARNING_LISTEN_BROADCAST_KEY")
                    || intent.getAction().equals("UPDATE_LEARNING_WRITE_BROADCAST_KEY")) {
                // Listen and write updates share one bundle layout and differ only in which
                // learning flag is copied.
                Bundle bundle = intent.getBundleExtra("EXTRA_KEY");
                if (bundle.containsKey("LEARNING_KEY") && bundle.containsKey("INDEX_ITEM_KEY")) {
                    int index = Integer.parseInt(bundle.getString("INDEX_ITEM_KEY"));
                    LearningData data = (LearningData) bundle.getSerializable("LEARNING_KEY");
                    // The index is used directly on learningList, so this branch needs the
                    // activity to have been opened with learning entries.
                    LearningData entry = learningList.get(index);
                    if (intent.getAction().equals("UPDATE_LEARNING_LISTEN_BROADCAST_KEY")) {
                        entry.isListen = data.isListen;
                    } else {
                        entry.isWrite = data.isWrite;
                    }
                    // bindLessonButtons redraws the lesson buttons of the focused page from the
                    // updated entry.
                    View focusedView = viewPager.getFocusedChild();
                    adapter.bindLessonButtons(entry, focusedView);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // readIntentExtras fills phraseList, learningList and startIndex, and setupViews needs
        // them to build the adapter and place the first page.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_phrase);

        readIntentExtras();
        setupViews();
        logOpenDetailEvent();
    }

    /**
     * Sends one Firebase select_content event with fixed id, name and content type each time the
     * screen is created.
     */
    private void logOpenDetailEvent() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "id-goto_detail");
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Goto Detail");
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "link");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    /**
     * Reads the EXTRA_KEY bundle. It has no check for a missing bundle or index, so callers must
     * always send INDEX_ITEM_KEY.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("EXTRA_KEY");
        // The index travels as a string, so "3" becomes 3; a non-numeric value makes parseInt
        // throw NumberFormatException.
        startIndex = Integer.parseInt(bundle.getString("INDEX_ITEM_KEY"));
        if (bundle.containsKey("ARRAY_PHRASE_KEY")) {
            phraseList = (ArrayList<Phrase>) bundle.getSerializable("ARRAY_PHRASE_KEY");
            // Only a single trailing null is dropped: [a, b, null] becomes [a, b], while nulls
            // elsewhere remain and updateTitles shows blank titles for them.
            if (phraseList.size() > 0 && phraseList.get(phraseList.size() - 1) == null) {
                phraseList.remove(phraseList.size() - 1);
            }
        }
        // FROM_DICTIONARY takes priority, so a bundle holding both keys never reads the learning
        // list.
        if (bundle.containsKey("FROM_DICTIONARY")) {
            fromDictionary = bundle.getBoolean("FROM_DICTIONARY");
        } else if (bundle.containsKey("ARRAY_LEARNING_KEY")) {
            learningList = (ArrayList<LearningData>) bundle.getSerializable("ARRAY_LEARNING_KEY");
            // This list replaces any phrase list read above, so its indexes line up with
            // learningList one to one.
            phraseList = new ArrayList<>();
            for (int i = 0; i < learningList.size(); i++) {
                LearningData learningData = learningList.get(i);
                phraseList.add(learningData.phrase);
            }
        }
        // Nothing is playing yet, and autoPlay is restored from the setting saved by the toggle
        // button.
        playingIndex = -1;
        autoPlay = MyApplication.getInstance().isDetailAutoPlay();
    }

    /**
     * ic_mute is shown while autoplay is on and ic_not_mute while it is off.
     */
    private void updateAutoplayIcon() {
        int iconId = autoPlay ? R.drawable.ic_mute : R.drawable.ic_not_mute;
        autoplayButton.setImageDrawable(android
                .support.v4.content.ContextCompat.getDrawable(autoplayButton.getContext(), iconId));
    }

    /**
     * Back is swallowed while onTextAction is updating the popup and highlight, which keeps the
     * activity from closing in the middle of that work.
     */
    @Override
    public void onBackPressed() {
        if (!busy) {
            super.onBackPressed();
        }
    }

    /**
     * Builds the pager and its listeners, the header buttons and text-to-speech, then, unless
     * recording is enabled, the ads and the launch-count prompts.
     */
    private void setupViews() {
        titleView = (TextView) findViewById(R.id.textView_title_detail);
        subtitleView = (TextView) findViewById(R.id.textView_subtitle_detail);

        // Learning entries take precedence, so the adapter can draw lesson buttons; otherwise it
        // gets the plain phrase list.
        if (learningList != null) {
            adapter = new ContentPagerAdapter(learningList, this);
        } else {
            adapter = new ContentPagerAdapter(phraseList, this);
        }
        // The activity receives both button actions (ViewClickListener) and native ad results
        // (PageListener through onAdsReady and onAdsFailed).
        adapter.setActionListener(this);
        adapter.setAdStateListener(this);
        viewPager = (ViewPager) findViewById(R.id.viewpager_detail);
        viewPager.setAdapter(adapter);
        // onPageSelected updates startIndex before scrolling settles, so the idle check below
        // reads the page that is actually shown.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // State 0 is ViewPager's idle state. Once scrolling stops, the banner is hidden on
                // native ad pages (type other than 1) and shown again on phrase pages.
                if (state == 0) {
                    if (adapter.getItemType(startIndex) != 1) {
                        setAdsVisible(false);
                    } else {
                        setAdsVisible(true);
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The pager position is turned into a phrase index with adjustForGaps only when
                // native ad pages are present; otherwise both are the same.
                startIndex = position;
                int viewType = adapter.getItemType(startIndex);
                int index = adapter.hasNativeAds() ? TranslateUtils.adjustForGaps(position) : position;
                boolean nativeAd = viewType != 1;
                updateTitles(index, nativeAd);
            }
        });
        // setCurrentItem(0) on a pager already at 0 fires no onPageSelected, so the first title is
        // set directly. Any other start relies on the listener.
        if (startIndex == 0) {
            updateTitles(startIndex, false);
        } else {
            viewPager.setCurrentItem(startIndex);
        }

        ImageButton backButton = (ImageButton) findViewById(R.id.backButton);
        // Follows the same busy rule as onBackPressed; any exception from finishing is printed
        // rather than thrown.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (!busy) {
                        DetailPhraseActivity.this.finish();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // The icon is drawn once for the saved value, and each tap flips the flag, redraws it and
        // saves it.
        autoplayButton = (ImageButton) findViewById(R.id.autoplayButton);
        updateAutoplayIcon();
        autoplayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoPlay = !autoPlay;
                updateAutoplayIcon();
                MyApplication.getInstance().setDetailAutoPlay(autoPlay);
            }
        });

        // Engine setup runs asynchronously, and onPlayClick relies on ttsStatus and
        // ttsLanguageStatus, which the init callback fills in.
        initTextToSpeech();
        // With recording enabled, no ads load and neither the suggestion dialog nor
        // ApplicationActivity is opened.
        if (!MyApplication.getInstance().isRecordingEnabled()) {
            preloadAds();

            // The count is raised before it is read, so this launch's own number picks the ad.
            // Counts 5, 17 and 29 (remainder 5 modulo 12) take the first branch.
            MyApplication.getInstance().incrementLaunchCount();
            // On even launch counts a Facebook banner is loaded first, on odd counts an AdMob
            // banner. The two banners' error callbacks check the opposite parity, so each
            // network is tried at most once per launch and a failure never loops back.
            if (MyApplication.getInstance().getLaunchCount() % 12 == 5) {
                // Launches whose count leaves remainder 5 modulo 12 get a full-screen interstitial
                // and no banner at all.
                loadAdmobInterstitial();
            } else if (MyApplication.getInstance().getLaunchCount() % 2 == 0) {
                loadFacebookBanner();
            } else {
                loadAdmobBanner();
            }
            // Runs on every ninth launch (9, 18, …) while the suggestion is not yet shown. Marking it
            // shown here keeps the prompt from appearing again until the flag is cleared.
            if (!MyApplication.getInstance().isSuggestionShown()
                    && MyApplication.getInstance().getLaunchCount() > 0
                    && MyApplication.getInstance().getLaunchCount() % 9 == 0) {
                MyApplication.getInstance().setSuggestionShown(true);
                // Premium users get an in-app dialog pointing to the current book's store page,
                // but only when that package is not enabled on the device. Other users are sent to
                // ApplicationActivity with ADS_TYPE_KEY 2.
                if (MyApplication.getInstance().isPremium()) {
                    final String currentBook = MyApplication.getInstance().getCurrentBook();
                    if (!TranslateUtils.isPackageEnabled(currentBook, getPackageManager())) {
                        int languageIndex = MyApplication.getInstance().getSelectedLanguage();
                        String title = getString(TranslateUtils.getStringResourceId(this, "title_suggestion", languageIndex));
                        String message = getString(TranslateUtils.getStringResourceId(this, "message", languageIndex));
                        String ok = getString(TranslateUtils.getStringResourceId(this, "title_ok", languageIndex));
                        String later = getString(TranslateUtils.getStringResourceId(this, "title_later", languageIndex));
                        new AlertDialog.Builder(this).setTitle(message).setMessage(title)
                                .setCancelable(false).setPositiveButton(ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The store-scheme link is tried first; if no app can handle it,
                                // the web store link is opened instead.
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(TranslateUtils.getMarketUrl(currentBook))));
                                } catch (ActivityNotFoundException e) {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(TranslateUtils.getPlayStoreUrl(currentBook))));
                                }
                            }
                        }).setNegativeButton(later, null).show();
                    }
                } else {
                    Intent intent = new Intent(this, ApplicationActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("ADS_TYPE_KEY", 2);
                    intent.putExtra("EXTRA_KEY", bundle);
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-registers on every resume, but that does nothing until receiverFilter exists.
        registerPhraseReceiver();
    }

    @Override
    public void onDestroy() {
        // The progress listener is removed before the engine is stopped and shut down, so its
        // onDone handler, which touches playingIndex and views, is detached first.
        if (tts != null) {
            tts.setOnUtteranceProgressListener(null);
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (admobInterstitial != null) {
            admobInterstitial = null;
        }
        if (facebookInterstitial != null) {
            facebookInterstitial = null;
        }
        if (facebookBanner != null) {
            facebookBanner = null;
        }
        if (admobBanner != null) {
            admobBanner = null;
        }
        // Only the adapter's native ads get an explicit release call here; the other ad and dialog
        // fields are just set to null.
        if (adapter != null) {
            adapter.releaseAds();
        }
        if (editDialog != null) {
            editDialog = null;
        }
        if (addPhrasePopup != null) {
            addPhrasePopup = null;
        }
        if (translateDialog != null) {
            translateDialog = null;
        }
        // Unregistration comes before super.onDestroy while the activity context is still valid;
        // errors such as an unregistered receiver are swallowed.
        unregisterPhraseReceiver();
        super.onDestroy();
    }

    /**
     * This does nothing until createReceiverFilter has run, which happens only in onWriteClick.
     * Until the user has opened the writing screen once, broadcasts are not received here.
     * Registration errors are swallowed.
     */
    public void registerPhraseReceiver() {
        // Registering the same receiver object again, as onResume and onWriteClick both do, keeps
        // the single registration in place.
        try {
            if (receiverFilter != null) {
                registerReceiver(phraseReceiver, receiverFilter);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * the empty catch absorbs that case.
     */
    public void unregisterPhraseReceiver() {
        try {
            if (receiverFilter != null) {
                unregisterReceiver(phraseReceiver);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * index is a phrase index, not a pager position; isAdsView marks a native ad page, where no
     * phrase is read.
     */
    void updateTitles(int index, boolean isAdsView) {
        if (!isAdsView) {
            // A null entry clears both header lines instead of throwing.
            if (phraseList.get(index) != null) {
                String title = TranslateUtils.decryptString(phraseList.get(index).german);
                titleView.setText(title);
                int size = phraseList.size();
                // Shows a one-based position, e.g. index 2 of a 10-item list reads "3 of 10".
                subtitleView.setText((index + 1) + " of " + size);
                // Playback is started with a null view, so onPlayClick finds the audio button by
                // the page tag VIEW_PAGER_ITEM plus the index.
                if (autoPlay) {
                    onPlayClick(null, index);
                }
            } else {
                titleView.setText("");
                subtitleView.setText("");
            }
        } else {
            // The subtitle on ad pages names the network that served them, chosen by the adapter's
            // facebookLoaded flag.
            titleView.setText("Ads");
            if (adapter.facebookLoaded) {
                subtitleView.setText("Facebook Netwrok");
            } else {
                subtitleView.setText("StartApp Network");
            }
        }
    }

    //region ViewClickListener implementations
    @Override
    public void onStringAction(String message) {
        // Copies the given text to the clipboard under the label text, then toasts the localized
        // copied title followed by the text in quotes.
        ClipboardManager clipboard = (ClipboardManager)
                getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", message);
        clipboard.setPrimaryClip(clip);

        int languageIndex = MyApplication.getInstance().getSelectedLanguage();
        String messageToast = getString(TranslateUtils.getStringResourceId(this, "title_copied", languageIndex));
        Toast.makeText(this, messageToast + " '" + message + "'", Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens or reuses the dictionary popup for a tapped word, runs a search when the word or
     * language changed, and highlights the word in the tapped text.
     */
    @Override
    public void onTextAction(final TextView view, final String word, final int start, final int end, final int index) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                busy = true;
                // The popup takes three quarters of the screen width and half its height, e.g. 810
                // by 960 pixels on a 1080 by 1920 screen.
                int widthPopup = TranslateUtils.getScreenWidth() * 3 / 4;
                int heightPopup = TranslateUtils.getScreenHeight() / 2;
                // The popup is built and wired to this activity on the first tap only; later taps
                // just show it again if it was hidden.
                if (phrasePopup == null) {
                    phrasePopup = new DictionaryPopup();
                    phrasePopup.show(DetailPhraseActivity.this, view, widthPopup, heightPopup, false);
                    phrasePopup.setActionListener(DetailPhraseActivity.this);
                } else {
                    if (!phrasePopup.isShowing()) {
                        phrasePopup.showPopup(true, view, widthPopup, heightPopup, false);
                    }
                }
                // Mode 1 is used for text views tagged TAG_TIENG_CHINH and mode 2 for every other
                // tag; the tag must not be null.
                int languageMode = view.getTag().equals("TAG_TIENG_CHINH") ? 1 : 2;
                // A search runs when the popup has no word yet, a different word, or the same word
                // in the other mode, so repeated taps on one word do no new lookup.
                boolean canSearch = phrasePopup.getWord() == null ||
                        !phrasePopup.getWord().equals(word) || (phrasePopup.getLanguageMode() != languageMode);
                if (canSearch) {
                    phrasePopup.setWord(word);
                    phrasePopup.setLanguageMode(languageMode);
                    phrasePopup.search();
                    // The builder starts from the plain string, which drops any earlier highlight,
                    // and then replaces start to end with a yellow-backed copy of the word. In
                    // Guten Morgen, tapping Morgen gives start 6 and end 12.
                    SpannableStringBuilder builder = new SpannableStringBuilder(view.getText().toString());
                    SpannableString spannableString = new SpannableString(word);
                    BackgroundColorSpan wordHighlightColor = new BackgroundColorSpan(Color.YELLOW);
                    spannableString.setSpan(wordHighlightColor, 0, spannableString.length(), 0);
                    builder.replace(start, end, spannableString);
                    view.setText(builder, TextView.BufferType.SPANNABLE);
                } else {
                    // This early return clears busy just as the normal end of the runnable does.
                    if (phrasePopup != null && phrasePopup.isShowing()) {
                        busy = false;
                        return;
                    }
                }
                busy = false;
            }
        });
    }

    @Override
    public void onNoteClick(int index) {
        // Mode 1 opens the note editor and onEditClick below uses mode 0 for the German text; both
        // look up the phrase by the page index.
        showEditDialog(phraseList.get(index), index, 1);
    }

    @Override
    public void onEditClick(int index) {
        showEditDialog(phraseList.get(index), index, 0);
    }

    /**
     * mode 0 edits phrase.german and mode 1 edits phrase.note. Both are shown through
     * TranslateUtils.decryptString and stored after AESCrypt.encrypt. A successful save redraws the
     * focused page and broadcasts the changed phrase.
     */
    void showEditDialog(final Phrase phrase, final int index, final int mode) {
        // The dialog view is inflated fresh on each call, and its title is chosen by mode.
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.alertdialog_edit_phrase, null);

        TextView titleEdit = (TextView) view.findViewById(R.id.viewTitleEditPhrase);
        int languageIndex = MyApplication.getInstance().getSelectedLanguage();
        String phraseTitle = getString(TranslateUtils.getStringResourceId(this, "title_update_phrase", languageIndex));
        String noteText = getString(TranslateUtils.getStringResourceId(this, "title_update_note", languageIndex));
        if (mode == 0) {
            titleEdit.setText(phraseTitle);
        } else {
            titleEdit.setText(noteText);
        }

        final EditText inputField = (EditText) view.findViewById(R.id.tf_edit_phrase);

        ImageButton backButton = (ImageButton) view.findViewById(R.id.backButton_edit);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // editDialog is read when the button is clicked, by which time the assignment at
                // the end of this method has already run.
                editDialog.dismiss();
            }
        });

        ImageButton doneButton = (ImageButton) view.findViewById(R.id.doneButton_edit);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode == 0) {
                    String german = inputField.getText().toString().trim();
                    Context context = MyApplication.getInstance().getAppContext();
                    int languageIndex = MyApplication.getInstance().getSelectedLanguage();
                    String successCase = getString(TranslateUtils.getStringResourceId(context, "add_phrase_successfully", languageIndex));
                    String failureEdit = getString(TranslateUtils.getStringResourceId(context, "add_phrase_unsuccessfully", languageIndex));
                    String errorInputData = getString(TranslateUtils.getStringResourceId(context, "add_phrase_error_input_data", languageIndex));

                    // An empty German text is refused with the input error toast, and the dialog
                    // stays open.
                    if (german.length() > 0) {
                        try {
                            if (german.length() > 0) {
                                german = AESCrypt.encrypt(german);
                            }
                        } catch (GeneralSecurityException e) {
                            e.printStackTrace();
                        }
                        // phrase is the same object held in phraseList, so the pager's data is
                        // changed in place along with the database row.
                        phrase.german = german;
                        long result = DatabaseManager.markPhraseEdited(context, phrase);
                        if (result >= 0) {
                            editDialog.dismiss();
                            Toast.makeText(context, successCase, Toast.LENGTH_SHORT).show();
                            // Only the focused page's subText view is redrawn, on the assumption
                            // that it shows the edited phrase.
                            View view = viewPager.getFocusedChild();
                            TextView subTextField = (TextView) view.findViewById(R.id.subText);
                            subTextField.setText(TranslateUtils.decryptString(german));
                            // UPDATE_PHRASE_BROADCAST_KEY is not among the actions in
                            // createReceiverFilter, so only other receivers react to it.
                            broadcastPhraseUpdate(index, phrase, "UPDATE_PHRASE_BROADCAST_KEY");
                        } else {
                            Toast.makeText(context, failureEdit, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, errorInputData, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Only a non-empty note is encrypted and saved; with an empty field nothing is
                    // written and the dialog stays open.
                    String note = inputField.getText().toString().trim();
                    if (note.length() == 0) {
                        note = "";
                    }
                    try {
                        if (note.length() > 0) {
                            note = AESCrypt.encrypt(note);
                            phrase.note = note;
                            Context context = MyApplication.getInstance().getAppContext();
                            long result = DatabaseManager.updatePhraseNote(context, phrase);

                            int languageIndex = MyApplication.getInstance().getSelectedLanguage();
                            String successUpdate = getString(TranslateUtils.getStringResourceId(context, "update_note_successfully", languageIndex));
                            String failureUpdate = getString(TranslateUtils.getStringResourceId(context, "update_note_unsuccessfully", languageIndex));
                            if (result >= 0) {
                                editDialog.dismiss();
                                Toast.makeText(context, successUpdate, Toast.LENGTH_SHORT).show();
                                View view = viewPager.getFocusedChild();
                                TextView noteField = (TextView) view.findViewById(R.id.noteText);
                                // The note field is redrawn from the encrypted value through
                                // decryptString, the same path used for text read from the
                                // database.
                                noteField.setText(TranslateUtils.decryptString(note));
                                broadcastPhraseUpdate(index, phrase, "UPDATE_PHRASE_BROADCAST_KEY");
                            } else {
                                Toast.makeText(context, failureUpdate, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (GeneralSecurityException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // The editor is prefilled with the decrypted current value; a missing or empty note gives
        // an empty field.
        if (mode == 0) {
            inputField.setText(TranslateUtils.decryptString(phrase.german));
        } else {
            if (phrase.note != null && phrase.note.length() > 0) {
                inputField.setText(TranslateUtils.decryptString(phrase.note));
            } else {
                inputField.setText("");
            }
        }

        // Each call builds a new dialog and keeps only the newest one in editDialog, which the
        // button listeners dismiss.
        editDialog = new AlertDialog.Builder(this).create();
        editDialog.setView(view);
        editDialog.show();
    }

    /**
     * Sends an implicit broadcast whose action is key, with the phrase serialized and the index as
     * a string, the same layout phraseReceiver parses.
     */
    public void broadcastPhraseUpdate(int index, Phrase phrase, String key) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("PHRASE_KEY", phrase);
        bundle.putString("INDEX_ITEM_KEY", String.valueOf(index));
        Intent intent = new Intent(key);
        intent.putExtra("EXTRA_KEY", bundle);
        sendBroadcast(intent);
    }

    /**
     * Same layout as broadcastPhraseUpdate, but the learning entry goes under LEARNING_KEY, as the
     * learning branch of phraseReceiver expects.
     */
    public void broadcastLearningUpdate(int index, LearningData phrase, String key) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("LEARNING_KEY", phrase);
        bundle.putString("INDEX_ITEM_KEY", String.valueOf(index));
        Intent intent = new Intent(key);
        intent.putExtra("EXTRA_KEY", bundle);
        sendBroadcast(intent);
    }

    /**
     * Plays the phrase at index, or stops it if that phrase is already playing. A bundled raw clip
     * is preferred; otherwise the decrypted German is spoken. view is the tapped audio button, or
     * null when autoplay starts playback.
     */
    @Override
    public void onPlayClick(final View view, final int index) {
        // When something is playing, its icon is reset first. A tap on the same index stops the
        // clip and the speech, releases the player and returns with playingIndex set to -1, so a
        // second tap acts as stop.
        if (playingIndex >= 0 && phraseList.size() > 0 && playingIndex < phraseList.size()) {
            finishCurrentPlay(view);
            if (index == playingIndex) {
                if (mediaPlayer != null && mediaPlayer.isPlaying())
                    mediaPlayer.stop();
                if (tts != null && tts.isSpeaking())
                    tts.stop();
                if (mediaPlayer != null)
                    mediaPlayer.release();
                mediaPlayer = null;
                playingIndex = -1;
                return;
            }
        }
        // Without a focused page no playback starts, as during layout before the pager has a
        // child.
        View itemView = viewPager.getFocusedChild();
        if (itemView == null) {
            return;
        }

        playingIndex = index;
        Phrase phrase = phraseList.get(index);
        int audioId = 0;
        boolean foundAudio = false;
        // The raw resource name comes from the voice field plus a female suffix. getIdentifier
        // returns 0 for a missing name, which is not passed to MediaPlayer.create (it would throw),
        // and create returns null on failure, so a missing clip falls through to TextToSpeech.
        // The previous clip's player is released first.
        if (phrase.voice != null && phrase.voice.length() > 0) {
            String audioString = TranslateUtils.addFemaleSuffix(phrase.voice);
            audioId = getResources().getIdentifier(audioString, "raw", getPackageName());
            if (mediaPlayer != null)
                mediaPlayer.release();
            mediaPlayer = audioId != 0 ? MediaPlayer.create(this, audioId) : null;
            foundAudio = mediaPlayer != null;
        }

        // The clip path marks the phrase as being studied, switches its button to the speaking
        // icon and records it in history.
        if (foundAudio == true) {
            playingIndex = index;
            phrase.studyState = 1;
            ImageButton button = null;
            if (view != null) {
                button = (ImageButton) view;
                int iconId = R.drawable.speak_small_on;
                button.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(this, iconId));
            } else {
                // With no tapped view, the page is found by its tag and its audio button is lit
                // there; a page not yet created leaves currentAudioButton null.
                itemView = viewPager.findViewWithTag("VIEW_PAGER_ITEM" + index);
                if (itemView != null) {
                    button = (ImageButton) itemView.findViewById(R.id.audioButton);
                    int iconId = R.drawable.speak_small_on;
                    button.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(button.getContext(), iconId));
                }
            }
            currentAudioButton = button;
            long result = DatabaseManager.setHistory(this, phrase, 1);
            // history is set in memory only after the database write reports success.
            if (result >= 0) {
                phrase.history = 1;
            }
            // The player made while probing for the clip is released, and a fresh one is built
            // from the same resource id before playback starts.
            String audioString = TranslateUtils.addFemaleSuffix(phrase.voice);
            audioId = getResources().getIdentifier(audioString, "raw", getPackageName());
            if (tts != null && tts.isSpeaking())
                tts.stop();
            mediaPlayer.release();
            mediaPlayer = MediaPlayer.create(this, audioId);
            mediaPlayer.setLooping(false);
            mediaPlayer.start();
            // On completion the playing state and the icon are reset through stopPlayback, using
            // the same view this call received.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlayback(view);
                }
            });

            // Returning false tells MediaPlayer the error was not handled, which makes it call the
            // completion listener, so a failed clip also resets the icon.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    return false;
                }
            });
            TranslateUtils.applyStateFlags(5, 0);

            //update learning
            if (learningList != null && learningList.size() > 0) {
                LearningData learningData = learningList.get(index);
                if (learningData.isListen == 0) {
                    learningData.isListen = 1;
                    long write = DatabaseManager.updateLearningListened(this, learningData);
                    if (write >= 0) {
                        broadcastLearningUpdate(index, learningData, "UPDATE_LEARNING_LISTEN_BROADCAST_KEY");
                    }
                    View focusedView = viewPager.getFocusedChild();
                    adapter.bindLessonButtons(learningData, focusedView);
                }
            }
        } else {
            // LANG_AVAILABLE, LANG_COUNTRY_AVAILABLE and LANG_COUNTRY_VAR_AVAILABLE (0 to 2) are
            // accepted. A missing or unsupported language sends the user to the install prompt
            // instead.
            if (ttsStatus == TextToSpeech.SUCCESS && ttsLanguageStatus >= TextToSpeech.LANG_AVAILABLE) {
                playingIndex = index;
                phrase.studyState = 1;
                ImageButton button = null;
                if (view != null) {
                    button = (ImageButton) view;
                    int iconId = R.drawable.speak_small_on;
                    button.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(button.getContext(), iconId));
                } else {
                    itemView = viewPager.findViewWithTag("VIEW_PAGER_ITEM" + index);
                    if (itemView != null) {
                        button = (ImageButton) itemView.findViewById(R.id.audioButton);
                        int iconId = R.drawable.speak_small_on;
                        button.setImageDrawable(android
                                .support.v4.content.ContextCompat.getDrawable(button.getContext(), iconId));
                    }
                }
                currentAudioButton = button;
                long result = DatabaseManager.setHistory(this, phrase, 1);
                if (result >= 0) {
                    phrase.history = 1;
                }

                // phrase.german is stored encrypted, so it is decrypted before being spoken; any
                // running speech or clip is stopped first.
                String german = phrase.german;
                if (tts != null && tts.isSpeaking()) {
                    tts.stop();
                }
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                speak(TranslateUtils.decryptString(german));

                TranslateUtils.applyStateFlags(5, 0);

                //update learning
                if (learningList != null && learningList.size() > 0) {
                    LearningData learningData = learningList.get(index);
                    if (learningData.isListen == 0) {
                        learningData.isListen = 1;
                        long write = DatabaseManager.updateLearningListened(this, learningData);
                        if (write >= 0) {
                            broadcastLearningUpdate(index, learningData, "UPDATE_LEARNING_LISTEN_BROADCAST_KEY");
                        }
                        View focusedView = viewPager.getFocusedChild();
                        adapter.bindLessonButtons(learningData, focusedView);
                    }
                }
            } else {
                // Speech is not ready or German is not available, so the user is offered the
                // speech engine's store page.
                showTtsSetupDialog();
            }
        }
    }

    /**
     * Flips the favourite flag: 0 becomes 1 and any other value becomes 0. Memory, icon and
     * broadcast change only after the database write succeeds.
     */
    @Override
    public void onFavoriteClick(View view, int index) {
        Phrase phrase = phraseList.get(index);
        int state = 0;
        if (phrase.favorite == 0) {
            state = 1;
        }
        Context context = MyApplication.getInstance().getAppContext();
        long result = DatabaseManager.setFavorite(context, phrase, state);
        if (result >= 0) {
            phrase.favorite = state;
            int iconId = phrase.favorite == 1 ? R.drawable.favorite_small_on : R.drawable.favorite_small_off;
            ImageButton button = (ImageButton) view;
            button.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(button.getContext(), iconId));
            TranslateUtils.applyStateFlags(5, 1);
            // This action is in this activity's own filter, so once the receiver is registered
            // this screen also handles it and repaints the focused favourite button.
            broadcastPhraseUpdate(index, phrase, "UPDATE_FAVORITE_PHRASE_BROADCAST_KEY");
        }
    }

    /**
     * Opens the writing screen with the index as a string and either the learning entry or the
     * phrase, matching what phraseReceiver later reads back.
     */
    @Override
    public void onWriteClick(View view, int index) {
        Intent intent = new Intent(this, WritePhraseActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("INDEX_ITEM_KEY", String.valueOf(index));
        if (learningList != null) {
            bundle.putSerializable("LEARNING_KEY", learningList.get(index));
        } else {
            Phrase phrase = phraseList.get(index);
            bundle.putSerializable("PHRASE_KEY", phrase);
        }
        intent.putExtra("EXTRA_KEY", bundle);
        startActivity(intent);
        // The filter is created and registered here, so listen, write and favourite updates from
        // the writing screen come back to this activity.
        createReceiverFilter();
        registerPhraseReceiver();
    }

    /**
     * Copies the decrypted German of the phrase at index to the clipboard and toasts it in the
     * same format as onStringAction.
     */
    @Override
    public void onCopyClick(View view, int index) {
        String word = TranslateUtils.decryptString(phraseList.get(index).german);
        //Get the clipboard manager
        ClipboardManager clipboard = (ClipboardManager)
                getSystemService(Context.CLIPBOARD_SERVICE);
        //Create a new ClipData
        ClipData clip = ClipData.newPlainText("chinese", word);
        clipboard.setPrimaryClip(clip);

        int languageIndex = MyApplication.getInstance().getSelectedLanguage();
        String messageToast = getString(TranslateUtils.getStringResourceId(this, "title_copied", languageIndex));
        Toast.makeText(this, messageToast + " '" + word + "'", Toast.LENGTH_SHORT).show();
    }


    /**
     * The translation dialog is built on the first tap and reused after that. Each tap resets
     * the selected dictionary to the app's chapter index.
     */
    @Override
    public void onTranslateClick(View view, int index) {
        // The dictionary index kept by MyApplication is read on every tap and is the starting tab
        // both when the dialog is built and when it is reused.
        int dictionaryIndex = MyApplication.getInstance().getTranslatorIndex();
        if (this.translateDialog == null) {
            selectedDictionary = dictionaryIndex;

            LayoutInflater inflater = getLayoutInflater();
            View inflatingView = inflater.inflate(R.layout.popupwindow_translate, null);

            // The translator link list is built once and kept for later dialogs and tab clicks.
            if (this.translations == null) {
                this.translations = TranslateUtils.getTranslatorLinks();
            }

            dictionaryMenu = (HorizontalScrollMenuView) inflatingView.findViewById(R.id.horizontal_menu_dic_pop);
            int size = translations.size();
            // Titles are padded with spaces on both sides to widen the tabs; the first item is
            // added with the extra true flag.
            for (int i = 0; i < size; i++) {
                String title = (String) translations.get(i).get("NAME_KEY");
                title = "      " + title + "      ";
                if (i == 0) {
                    dictionaryMenu.addItem(title, true);
                } else {
                    dictionaryMenu.addItem(title);
                }
            }
            dictionaryMenu.showItems();

            dictionaryMenu.setItemSelected(selectedDictionary);

            dictionaryMenu.setOnHSMenuClickListener(new HorizontalScrollMenuView.OnHSMenuClickListener() {
                @Override
                public void onHSMClick(com.darwindeveloper.horizontalscrollmenulibrary.extras.MenuItem item, int position) {
                    // A tab click only changes the selected dictionary and reloads the last query,
                    // so the dialog stays open on the same phrase.
                    selectedDictionary = position;
                    dictionaryMenu.setItemSelected(selectedDictionary);
                    loadTranslationPage(translationQuery);
                }
            });

            closePopupButton = (ImageButton) inflatingView.findViewById(R.id.btn_close_popup);
            closePopupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == closePopupButton) {
                        translateDialog.dismiss();
                    }
                }
            });

            translationWebView = (WebView) inflatingView.findViewById(R.id.webView_dic_pop);
            translationWebView.getSettings().setJavaScriptEnabled(true);
            translationWebView.setWebViewClient(new LinkWebViewClient());

            // On first build the web view is full screen width and screen height minus 200dp, e.g.
            // 1920 minus 600 pixels at density 3, giving 1320.
            float height = TranslateUtils.getScreenHeight();
            float width = TranslateUtils.getScreenWidth();
            float calculatedHeight = height - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
            ViewGroup.LayoutParams layoutParams = translationWebView.getLayoutParams();
            layoutParams.width = (int) width;
            layoutParams.height = (int) calculatedHeight;

            this.translateDialog = new AlertDialog.Builder(this).create();
            this.translateDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            this.translateDialog.setView(inflatingView);
        } else {
            if (this.selectedDictionary != dictionaryIndex) {
                this.selectedDictionary = dictionaryIndex;
                dictionaryMenu.setItemSelected(selectedDictionary);
            }

            // The size is recomputed only when the screen width changed, e.g. after rotation, and
            // then the height is screen height minus 50dp.
            int width = TranslateUtils.getScreenWidth();
            ViewGroup.LayoutParams layoutParams = translationWebView.getLayoutParams();
            if (layoutParams.width != width) {
                float height = TranslateUtils.getScreenHeight();
                layoutParams.width = width;
                float calculatedHeight = height - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
                layoutParams.height = (int) calculatedHeight;
            }
        }

        Phrase currentPhrase;
        // The phrase comes from the learning entry or the phrase list, using the same index the
        // page reported.
        if (learningList != null) {
            currentPhrase = learningList.get(index).phrase;
        } else {
            currentPhrase = phraseList.get(index);
        }
        String currentGerman = "";
        // A failed decryption leaves the query empty, so loadTranslationPage opens the
        // dictionary's base URL.
        try {
            currentGerman = AESCrypt.decrypt(currentPhrase.german);
        } catch (Exception ex) {
        }

        translationQuery = currentGerman;
        loadTranslationPage(currentGerman);
        this.translateDialog.show();
    }

    /**
     * The lower-cased query is appended to the selected dictionary's LINK_KEY before loading. An
     * empty query goes straight to the base URL.
     */
    private void loadTranslationPage(String query) {
        // selectedDictionary must index translations; if URLDecoder.decode throws, the base URL is
        // used, just as for an empty query.
        Map map = this.translations.get(selectedDictionary);
        String urlString = (String) map.get("LINK_KEY");
        if (query.length() > 0) {
            query = query.toLowerCase();
            try {
                urlString = urlString + URLDecoder.decode(query, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                urlString = TranslateUtils.getBaseUrl((String) map.get("LINK_KEY"));
            }
        } else {
            urlString = TranslateUtils.getBaseUrl((String) map.get("LINK_KEY"));
        }
        translationWebView.loadUrl(urlString);
        translationWebView.requestFocus();
    }
    //endregion

    //region TextToSpeech implementation
    public void initTextToSpeech() {
        // Requests the engine in the com.google.android.tts package and fills ttsStatus and
        // ttsLanguageStatus from its init callback.
        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                ttsStatus = status;
                if (ttsStatus == TextToSpeech.SUCCESS) {
                    if (tts != null) {
                        // German as used in Germany is checked; the language and the progress
                        // listener are set only when it is available, so without it onDone never
                        // runs.
                        Locale locale = new Locale("de", "DE");
                        ttsLanguageStatus = tts.isLanguageAvailable(locale);
                        if (ttsLanguageStatus >= TextToSpeech.LANG_AVAILABLE) {
                            tts.setLanguage(locale);
                            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                                @Override
                                public void onStart(String s) {
                                    Log.d("", "onStart ( utteranceId :" + s + " ) ");
                                }

                                @Override
                                public void onError(String s) {
                                    Log.d("", "onError ( utteranceId :" + s + " ) ");
                                }

                                @Override
                                public void onDone(String s) {
                                    Log.d("", "onDone ( utteranceId :" + s + " ) ");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (playingIndex >= 0) {
                                                finishCurrentPlay(null);
                                                playingIndex = -1;
                                            }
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

    /**
     * Non-cancelable dialog with localized texts: Install opens the speech engine's store page and
     * Later just closes it.
     */
    private void showTtsSetupDialog() {
        int languageIndex = MyApplication.getInstance().getSelectedLanguage();
        String setupMessage = getString(TranslateUtils.getStringResourceId(this, "alert_setup_tts", languageIndex));
        String install = getString(TranslateUtils.getStringResourceId(this, "title_install", languageIndex));
        String later = getString(TranslateUtils.getStringResourceId(this, "title_later", languageIndex));
        new AlertDialog.Builder(this).setMessage(setupMessage).setCancelable(false).setPositiveButton(install,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openTtsInstall();
                    }
                }).setNegativeButton(later, null).show();
    }

    /**
     * The store-scheme link is tried first and the web store link is used when no app handles it.
     */
    private void openTtsInstall() {
        String packageName = "com.google.android.tts";
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(TranslateUtils.getMarketUrl(packageName))));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(TranslateUtils.getPlayStoreUrl(packageName))));
        }
    }

    /**
     * QUEUE_FLUSH drops anything still queued. The utterance id is passed in the params map
     * because progress callbacks, which drive onDone, are reported only for utterances that have
     * an id.
     */
    private void speak(String text) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "smsmessage");
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, map);
    }

    /**
     * Ends the current playback from a completion callback: the icon and study state are reset,
     * then playingIndex becomes -1.
     */
    private void stopPlayback(View view) {
        if (playingIndex >= 0) {
            finishCurrentPlay(view);
            playingIndex = -1;
        }
    }

    /**
     * Resets study state and the speaking icon for playingIndex but leaves playingIndex itself
     * unchanged, so callers set it to -1 when playback is over.
     */
    public void finishCurrentPlay(View view) {
        if (playingIndex >= 0 && playingIndex < phraseList.size()) {
            Phrase phrase = phraseList.get(playingIndex);
            phrase.studyState = 0;
            if (view != null) {
                ImageButton button = (ImageButton) view;
                int iconId = R.drawable.speak_small_off;
                button.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(button.getContext(), iconId));
            } else {
                if (currentAudioButton != null) {
                    int iconId = R.drawable.speak_small_off;
                    currentAudioButton.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(currentAudioButton.getContext(), iconId));
                }
            }
        }
    }
    //endregion

    private void createReceiverFilter() {
        // Built once; these three actions are the ones phraseReceiver handles.
        if (receiverFilter == null) {
            receiverFilter = new IntentFilter();
            receiverFilter.addAction("UPDATE_FAVORITE_PHRASE_BROADCAST_KEY");
            receiverFilter.addAction("UPDATE_LEARNING_LISTEN_BROADCAST_KEY");
            receiverFilter.addAction("UPDATE_LEARNING_WRITE_BROADCAST_KEY");
        }
    }

    //region Interface SearchResultListener implementation
    @Override
    public void onResultClick(Phrase phrase) {
        // phrasePopup is assumed non-null here, since these results come from the popup registered
        // in onTextAction.
        phrasePopup.showPopup(false, null, 0, 0, false);
        // The result opens a new instance of this screen holding one phrase at index 0, marked
        // FROM_DICTIONARY so no learning list is read.
        Intent intent = new Intent(this, DetailPhraseActivity.class);
        ArrayList<Phrase> phraseList = new ArrayList<>();
        phraseList.add(phrase);
        Bundle bundle = new Bundle();
        bundle.putString("INDEX_ITEM_KEY", String.valueOf(0));
        bundle.putSerializable("ARRAY_PHRASE_KEY", phraseList);
        bundle.putBoolean("FROM_DICTIONARY", true);
        intent.putExtra("EXTRA_KEY", bundle);
        startActivity(intent);
    }

    @Override
    public void onAddPhrase(Phrase phrase) {
        // addPhraseShowing keeps a second popup from opening. It is reset in
        // dismissAddPhrasePopup, which also restores ADJUST_NOTHING and runs on every dismissal.
        if (!addPhraseShowing) {
            addPhraseShowing = true;
            showAddPhrasePopup(phrase);
            // ADJUST_RESIZE lets the keyboard shrink the window so the popup's fields stay visible
            // while typing.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Builds the full-screen add popup on the first call and reuses it afterwards, prefilling its
     * fields from phrase or clearing them when phrase is null.
     */
    private void showAddPhrasePopup(Phrase phrase) {
        final EditText germanField;
        final EditText translationField;
        final EditText noteField;
        if (addPhrasePopup == null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View popupLayout = inflater.inflate(R.layout.popupwindow_menu_addphrase, null);

            germanField = (EditText) popupLayout.findViewById(R.id.tf_ChineseName);
            translationField = (EditText) popupLayout.findViewById(R.id.tf_VietnameseName);
            noteField = (EditText) popupLayout.findViewById(R.id.tf_NoteName);

            ImageButton closeButton = (ImageButton) popupLayout.findViewById(R.id.fab1);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissAddPhrasePopup();
                }
            });

            Button saveButton = (Button) popupLayout.findViewById(R.id.btn_savePhrase);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String german = germanField.getText().toString().trim();
                    String translation = translationField.getText().toString().trim();
                    String note = noteField.getText().toString().trim();

                    Context context = MyApplication.getInstance().getBaseContext();
                    int languageIndex = MyApplication.getInstance().getSelectedLanguage();
                    String successCase = getString(TranslateUtils.getStringResourceId(context, "add_phrase_successfully", languageIndex));
                    String failureCase = getString(TranslateUtils.getStringResourceId(context, "add_phrase_unsuccessfully", languageIndex));
                    String existCase = getString(TranslateUtils.getStringResourceId(context, "add_phrase_exist", languageIndex));
                    String errorInput = getString(TranslateUtils.getStringResourceId(context, "add_phrase_error_input_data", languageIndex));

                    // Both the German text and the translation are required; the note is optional.
                    if (german.length() > 0 && translation.length() > 0) {
                        // Quotes stay as typed: the values reach the database as parameters.
                        String unsignVietnamese = TranslateUtils.removeVietnameseAccents(translation);

                        if (note.length() == 0) {
                            note = "";
                        }
                        // The German text and any non-empty note are encrypted before the
                        // existence check and the insert.
                        String storedGerman = german;
                        try {
                            storedGerman = AESCrypt.encrypt(storedGerman);
                            if (note.length() > 0) {
                                note = AESCrypt.encrypt(note);
                            }
                        } catch (GeneralSecurityException e) {
                            e.printStackTrace();
                        }
                        boolean exist = DatabaseManager.phraseExists(context, storedGerman, translation);
                        if (!exist) {
                            // Random ids are drawn until getPhraseById finds no phrase with that
                            // id, so the new row gets an unused id.
                            int id = TranslateUtils.randomNumber();
                            Phrase savePhrase = DatabaseManager.getPhraseById(context, id);
                            while (savePhrase != null) {
                                id = TranslateUtils.randomNumber();
                                savePhrase = DatabaseManager.getPhraseById(context, id);
                            }

                            Phrase newPhrase = new Phrase();
                            newPhrase.phraseId = id;
                            newPhrase.german = storedGerman;
                            // The translation goes to english when the interface language index is
                            // 0; otherwise it goes to vietnamese, together with its accent-free
                            // form.
                            if (languageIndex == 0) {
                                newPhrase.english = translation;
                            } else {
                                newPhrase.vietnamese = translation;
                                newPhrase.unsignVietnamese = unsignVietnamese;
                            }
                            newPhrase.categoryId = 30;
                            newPhrase.note = note;

                            // Only a successful insert closes the popup; on failure it stays open
                            // with the typed values.
                            long result = DatabaseManager.insertPhrase(context, newPhrase);
                            if (result >= 0) {
                                dismissAddPhrasePopup();
                                Toast.makeText(context, successCase, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, failureCase, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(context, existCase, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, errorInput, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Full-screen and focusable so the fields can take keyboard input; outside touches do
            // not close it.
            addPhrasePopup = new PopupWindow(this);
            addPhrasePopup.setContentView(popupLayout);
            addPhrasePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            addPhrasePopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            addPhrasePopup.setFocusable(true);
            addPhrasePopup.setOutsideTouchable(false);

            // Need to override this, so we can dismiss the menu if back
            // button is pressed
            addPhrasePopup.setBackgroundDrawable(new BitmapDrawable());
            // Every way of closing the popup ends in dismissAddPhrasePopup, so the open flag and
            // input mode are always reset.
            addPhrasePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    dismissAddPhrasePopup();
                }
            });
            addPhrasePopup.update();
        } else {
            View contentView = addPhrasePopup.getContentView();
            germanField = (EditText) contentView.findViewById(R.id.tf_ChineseName);
            translationField = (EditText) contentView.findViewById(R.id.tf_VietnameseName);
            noteField = (EditText) contentView.findViewById(R.id.tf_NoteName);
        }

        // When prefilling, the translation field for the current language must be non-null, since
        // its length is read.
        if (phrase != null) {
            if (phrase.german.length() > 0) {
                germanField.setText(TranslateUtils.decryptString(phrase.german));
            } else {
                germanField.setText("");
            }

            String translation = "";
            if (MyApplication.getInstance().getSelectedLanguage() == 0) {
                translation = phrase.english;
            } else {
                translation = phrase.vietnamese;
            }
            if (translation.length() > 0) {
                translationField.setText(translation);
            } else {
                translationField.setText("");
            }

            if (phrase.note != null && phrase.note.length() > 0) {
                noteField.setText(TranslateUtils.decryptString(phrase.note));
            } else {
                noteField.setText("");
            }
        } else {
            clearPhraseFields(germanField, translationField, noteField);
        }

        // Shown centered in the window that holds titleView.
        addPhrasePopup.showAtLocation(titleView, Gravity.CENTER, 0, 0);
    }

    /**
     * Hides the popup, allows onAddPhrase to open it again and restores ADJUST_NOTHING so the
     * keyboard no longer resizes the screen.
     */
    void dismissAddPhrasePopup() {
        addPhrasePopup.dismiss();
        addPhraseShowing = false;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    void clearPhraseFields(EditText germanField, EditText translationField, EditText noteField) {
        germanField.setText("");
        translationField.setText("");
        noteField.setText("");
    }
    //endregion

    @Override
    public void onQueryChanged(String query) {
        // Copies the popup's query to the clipboard and toasts it, in the same format as
        // onStringAction.
        ClipboardManager clipboard = (ClipboardManager)
                getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", query);
        clipboard.setPrimaryClip(clip);

        int languageIndex = MyApplication.getInstance().getSelectedLanguage();
        String messageToast = getString(TranslateUtils.getStringResourceId(this, "title_copied", languageIndex));
        Toast.makeText(this, messageToast + " '" + query + "'", Toast.LENGTH_SHORT).show();
    }

    /**
     * Creates a 50dp banner, adds it to its container and starts loading. On error the reference
     * is dropped, and on even launch counts the AdMob banner is tried next.
     */
    private void loadFacebookBanner() {
        String fanId = "" + getString(R.string.facebook_app_banner);
        this.facebookBanner = new com.facebook.ads.AdView(this, fanId,
                com.facebook.ads.AdSize.BANNER_HEIGHT_50);
        // Set an ad listener
        this.facebookBanner.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {
            }

            @Override
            public void onLoggingImpression(com.facebook.ads.Ad ad) {
            }

            @Override
            public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError adError) {
                facebookBanner = null;
                if (MyApplication.getInstance().getLaunchCount() % 2 == 0) {
                    loadAdmobBanner();
                }
            }
        });

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container_facebook);
        adContainer.addView(this.facebookBanner);
        this.facebookBanner.loadAd();
    }

    /**
     * Uses the AdMob view declared in the layout. A load makes whichever banners exist visible; a
     * failure hides it and drops the reference, so setAdsVisible ignores it afterwards.
     */
    private void loadAdmobBanner() {
        this.admobBanner = (AdView) findViewById(R.id.banner_container_admob);
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        this.admobBanner.loadAd(adRequest);
        this.admobBanner.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                if (facebookBanner != null) {
                    facebookBanner.setVisibility(View.VISIBLE);
                }
                if (admobBanner != null) {
                    admobBanner.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {
                if (admobBanner != null) {
                    admobBanner.setVisibility(View.GONE);
                    admobBanner = null;
                }
                // Mirror of onError above: Facebook is loaded after this callback only on odd counts,
                // when AdMob was tried first. On even counts Facebook has already failed.
                if (MyApplication.getInstance().getLaunchCount() % 2 == 1) {
                    loadFacebookBanner();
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

    /**
     * When both banner references exist, only the Facebook one is toggled.
     */
    private void setAdsVisible(boolean visible) {
        if (visible) {
            if (facebookBanner != null) {
                facebookBanner.setVisibility(View.VISIBLE);
            } else if (admobBanner != null) {
                admobBanner.setVisibility(View.VISIBLE);
            }
        } else {
            if (facebookBanner != null) {
                facebookBanner.setVisibility(View.GONE);
            } else if (admobBanner != null) {
                admobBanner.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the interstitial as soon as it loads. A failure hands over to the Facebook
     * interstitial, and a failure there shows a StartApp ad, giving a chain of at most three
     * networks.
     */
    private void loadAdmobInterstitial() {
        this.admobInterstitial = new com.google.android.gms.ads.InterstitialAd(this);
        this.admobInterstitial.setAdUnitId(getString(R.string.admob_app_interstitial));
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        admobInterstitial.loadAd(adRequest);
        this.admobInterstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                if (admobInterstitial.isLoaded()) {
                    admobInterstitial.show();
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {
                loadFacebookInterstitial();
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
     * Shows the interstitial as soon as it loads; on any error a StartApp ad is shown instead.
     */
    public void loadFacebookInterstitial() {
        String fanId = "" + getString(R.string.facebook_app_interstitial);
        this.facebookInterstitial = new com.facebook.ads.InterstitialAd(this, fanId);
        this.facebookInterstitial.setAdListener(new com.facebook.ads.InterstitialAdListener() {
            @Override
            public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError adError) {
                StartAppAd.showAd(DetailPhraseActivity.this);
            }

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                facebookInterstitial.show();
            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {

            }

            @Override
            public void onLoggingImpression(com.facebook.ads.Ad ad) {

            }

            @Override
            public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(com.facebook.ads.Ad ad) {

            }
        });
        this.facebookInterstitial.loadAd();
    }

    //region Preload Ads
    private void preloadAds() {
        // Starts the adapter's native ad load; its outcome comes back through onAdsReady or
        // onAdsFailed.
        adapter.loadFacebookAds();
    }
    //endregion Preload Ads

    //region Pageable Listener
    @Override
    public void onClear() {
    }

    @Override
    public void onAdsReady(int network) {
        int adjustedIndex = TranslateUtils.addGaps(startIndex, true);
        adapter.notifyDataSetChanged();
        viewPager.setCurrentItem(adjustedIndex);
    }

    @Override
    public void onAdsFailed(int network) {
        // A Facebook failure (1) swaps Facebook ads for StartApp ads, and a StartApp failure (2)
        // releases the StartApp ads.
        if (network == 1) {
            // The Facebook native pages are released before StartApp ones are requested.
            adapter.releaseFacebookAds();
            adapter.loadStartAppAds();
        } else if (network == 2) {
            adapter.releaseStartAppAds();
        }
    }
    //endregion
}
