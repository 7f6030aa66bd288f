/*
 * Runs a floating dictionary as a chat-head overlay from a service: the chat-head manager asks its
 * view adapter for a page, whose view is inflated when its key has no cached view and is then
 * wired up by initDictionaryView. Typing in the search field schedules a search 1.5 s later;
 * performSearch checks the cached connectivity flag, then fetchAll chains a word request and a
 * sentence request through fetchWords into matchedWords and matchedSentences, which
 * buildResultLists turns into adapter sections. Tapping a row builds currentPhrase and slides the
 * detail panel in, where the phrase can be spoken through the text-to-speech engine, copied,
 * opened in a web translator popup or saved through the add-phrase popup. The view fields are
 * shared by all pages, so they point at the most recently inflated page, and languageMode (2 or 1)
 * sets the request direction, the speech locale and how a tapped row is mapped onto the phrase.
 */
package com.zalretro.book.giaotieptiengduc;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flipkart.chatheads.ui.ChatHead;
import com.flipkart.chatheads.ui.ChatHeadViewAdapter;
import com.flipkart.chatheads.ui.MinimizedArrangement;
import com.flipkart.chatheads.ui.OnMinimizeListener;
import com.flipkart.chatheads.ui.container.DefaultChatHeadManager;
import com.flipkart.chatheads.ui.container.WindowManagerContainer;
import com.zalretro.book.giaotieptiengduc.adapter.DictionaryAdapter;
import com.zalretro.book.giaotieptiengduc.api.GlosbeApi;
import com.zalretro.book.giaotieptiengduc.api.TranslateService;
import com.zalretro.book.giaotieptiengduc.data.DatabaseManager;
import com.zalretro.book.giaotieptiengduc.data.ExamplesResponse;
import com.zalretro.book.giaotieptiengduc.data.TucResponse;
import com.zalretro.book.giaotieptiengduc.data.WordEntry;
import com.zalretro.book.giaotieptiengduc.data.WordPair;
import com.zalretro.book.giaotieptiengduc.model.entity.Phrase;
import com.zalretro.book.giaotieptiengduc.listener.LinkWebViewClient;
import com.zalretro.book.giaotieptiengduc.listener.ResultListener;
import com.zalretro.book.giaotieptiengduc.listener.ValueListener;
import com.zalretro.book.giaotieptiengduc.secu.AESCrypt;
import com.zalretro.book.giaotieptiengduc.utils.TranslateUtils;
import com.darwindeveloper.horizontalscrollmenulibrary.custom_views.HorizontalScrollMenuView;
import com.google.android.gms.ads.AdView;

import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;
import com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.InternetObservingSettings;
import com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.strategy.SocketInternetObservingStrategy;
import com.zendalor.transform.CircleDrawable;
import com.zendalor.transform.label.CircleLabel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Điều khiển tất cả các thao tác của Floating view
 */
public class ChatHeadService extends Service implements View.OnClickListener, ValueListener {

    // LifeCycle service receiver
    private final IBinder binder = new LocalBinder();

    /**
     * Binder handed to bound clients; getService returns this running instance so a client can
     * call public methods such as openNewPage, resetPages or refreshLabels directly.
     */
    public class LocalBinder extends Binder {
        public ChatHeadService getService() {
            return ChatHeadService.this;
        }
    }

    /**
     * Every bind gets the same binder instance, so all clients talk to this one service object.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Sends a broadcast that carries only the action string and no extras; removePage uses it to
     * announce that the dictionary page was closed.
     */
    public void sendAction(String action) {
        Intent broadcastIntent = new Intent(action);
        sendBroadcast(broadcastIntent);
    }

    // Control the visible pager.
    private int pageCount = 0;
    /**
     * Keys are the decimal strings of pageCount, so the first page opened is keyed "1"; the
     * manager calls back into the adapter below to draw, attach, detach and remove pages.
     */
    private DefaultChatHeadManager<String> pageManager;
    /**
     * Hosts the chat heads in their own window rather than in an activity; onDestroy must destroy
     * it so the overlay is taken off the screen.
     */
    private WindowManagerContainer chatHeadContainer;

    // view của từng page, lưu theo key
    private Map<String, View> viewsByKey = new HashMap<>();

    /**
     * Tạo page điều khiển các view floating
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The container and manager must exist before the adapter and openNewPage below, because
        // opening a page immediately asks the adapter for its icon and view.
        chatHeadContainer = new WindowManagerContainer(this);
        pageManager = new DefaultChatHeadManager<>(this, chatHeadContainer);
        // The adapter methods receive the page key as Object and cast it to String, which holds
        // because the manager is typed on String keys.
        pageManager.setViewAdapter(new ChatHeadViewAdapter() {
            /**
             * returns the icon of the page
             */
            @Override
            public Drawable getChatHeadDrawable(Object o) {
                return getPageIcon((String) o);
            }

            /**
             * removes the page
             * @param o paged resource data instance
             * @param manager view pager manager (service)
             * @param container bound view group
             */
            @Override
            public void removeView(Object o, ChatHead manager, ViewGroup container) {
                removePage((String) o, manager, container);
            }

            /**
             * detaches the view of the page
             * @param o paged resource data instance
             * @param manager view pager manager (service)
             * @param container bound view group
             */
            @Override
            public void detachView(Object o, ChatHead manager, ViewGroup container) {
                detachPage((String) o, manager, container);
            }

            /**
             * attaches the view of the page
             * @param o paged resource data instance
             * @param manager view pager manager (service)
             * @param container bound view group
             */
            @Override
            public View attachView(Object o, ChatHead manager, ViewGroup container) {
                return attachPage((String) o, manager, container);
            }

            // Inflating a page also reinitialises the result lists, the views, the speech engine,
            // the ad banner and the connectivity watcher, and overwrites dictionaryView; a cached
            // view is simply re-added to the container.
            public View attachPage(String key, ChatHead manager, ViewGroup container) {
                View view = viewsByKey.get(key);
                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Service.LAYOUT_INFLATER_SERVICE);
                    // Inflated with attachToRoot false so that the container.addView further down
                    // is the single place the view is added.
                    dictionaryView = inflater.inflate(R.layout.fragment_dictionary, container, false);
                    initLists(); // khoi tao list
                    initDictionaryView(dictionaryView);// init and binding view here
                    // Starts observing connectivity so networkReachable gets its first value;
                    // until that arrives the flag stays false and a search shows the failure view.
                    checkConnection();// check network

                    view = dictionaryView;
                    viewsByKey.put(key, dictionaryView); // cache the view of the page
                }
                // The view is added on every attach, cached or not, because detachPage removes it
                // from the container without dropping it from the cache.
                container.addView(view);
                return view;
            }

            // Detaching keeps the view in viewsByKey so the page keeps its search text and results
            // when the manager attaches it again.
            public void detachPage(String key, ChatHead<? extends Serializable> manager, ViewGroup container) {
                View view = viewsByKey.get(key);
                if (view != null) {
                    container.removeView(view);
                }
            }

            // Removing drops the cached view, so reopening the same key inflates a fresh page and
            // runs initDictionaryView again.
            public void removePage(String key, ChatHead<? extends Serializable> manager, ViewGroup container) {
                View view = viewsByKey.get(key);
                if (view != null) {
                    viewsByKey.remove(key);
                    container.removeView(view);
                }
                // pageCount is reset to 0 rather than decremented, so the next openNewPage reuses
                // key "1".
                pageCount = 0;
                sendAction("DICTIONARY_BROADCAST_KEY");
            }

            /**
             * @param key paged resource reference
             * @return icon of the page
             */
            public Drawable getPageIcon(String key) {
                return createChatHeadDrawable(key);
            }

        });
        // open the first page
        openNewPage();
        // Starts minimized, so the page opened above shows only its icon until the user expands
        // it.
        pageManager.setArrangement(MinimizedArrangement.class, null);

        // dismiss the open popups
        pageManager.setOnMinimizeListener(new OnMinimizeListener() {
            @Override
            public void onMinimize() {
                // Each popup is checked for null because they are built lazily; only popups that
                // exist and are showing are dismissed when the heads minimize.
                if (addPhrasePopup != null && addPhrasePopup.isShowing()) {
                    addPhrasePopup.dismiss();
                }
                if (menuPopup != null && menuPopup.isShowing()) {
                    menuPopup.dismiss();
                }
                if (translatePopup != null && translatePopup.isShowing()) {
                    translatePopup.dismiss();
                }
            }
        });

    }

    /**
     * Lấy ra số page hiện tại
     *
     * @return
     */
    public int getPageCount() {
        // Counts pages opened since the last reset or removal; it also names the newest page,
        // because keys are String.valueOf(pageCount).
        return pageCount;
    }


    /**
     * Tạo icon cho page
     *
     * @param key
     * @return
     */
    private Drawable createChatHeadDrawable(String key) {
        // The chat-head icon is the dictionary bitmap drawn as a circle with a label whose text is
        // "0" at 135 degrees; the key argument does not affect the result.
        CircleDrawable baseImage = new CircleDrawable();
        // set image
        baseImage.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_dictionary));
        // set label view
        baseImage.setLabel(new CircleLabel().setText(String.valueOf(0)).setAngle(135).setColors(0, 0));
        return baseImage;
    }

    /**
     * Create a new page in the App page scroller.
     */
    public void openNewPage() {
        // Incremented before use so the new key differs from the current one; the addChatHead
        // arguments follow the library's own signature.
        pageCount++;
        // The new head is looked up by the same key and brought in front of any existing heads.
        pageManager.addChatHead(String.valueOf(pageCount), false, true);
        pageManager.bringToFront(pageManager.findChatHeadByKey(String.valueOf(pageCount)));
    }

    /**
     * Remove all the pages.
     */
    public void resetPages() {
        // Resets the counter first so a later openNewPage starts again at key "1".
        pageCount = 0;
        pageManager.removeAllChatHeads(true);
    }

    /**
     * Switch back to current page if any.
     */
    public void showCurrentPage() {
        // Selects the head keyed by the current count; after resetPages the count is 0 and key "0"
        // names no head.
        pageManager.selectChatHead(String.valueOf(pageCount));
    }

    @Override
    public void onDestroy() {
        // Destroying the container removes the overlay window; the speech engine is released only
        // if initTts has created one.
        super.onDestroy();
        chatHeadContainer.destroy();
        if (tts != null) {
            tts.shutdown();
        }
        // Registers the service with the leak watcher so it is reported if it outlives onDestroy.
        MyApplication.getRefWatcher(this).watch(this);
    }

    /**
     * hiển thị trang chủ của ứng dụng dictionary
     */
    public void showHomePage() {
        // Setting the minimized arrangement collapses the expanded page back to its floating icon.
        pageManager.setArrangement(MinimizedArrangement.class, null);
    }


    /**
     * List panel with search results; it swaps visibility with detailLayout through slideOutLeft
     * and slideOutRight.
     */
    RelativeLayout listLayout;
    ImageButton detailAudioButton;

    RelativeLayout detailLayout;
    TextView phraseTitleView;
    TextView phraseMeanView;
    TextView detailTitle;

    PopupWindow translatePopup;
    ArrayList<Map> translateMenuItems;
    private HorizontalScrollMenuView languageMenu;
    /**
     * Index into translateMenuItems of the chosen web translator; it stays set between openings of
     * the translate popup.
     */
    private int selectedLanguageIndex;
    ImageButton closePopupButton;
    WebView translateWebView;

    PopupWindow addPhrasePopup;

    PopupWindow menuPopup;
    TextView fromGermanLabel;
    TextView toGermanLabel;

    View dictionaryView;
    RelativeLayout footerLayout;
    RelativeLayout footerChooseLayout;
    CardView fab;

    ImageButton searchButton;
    EditText searchField;
    ImageButton audioButton;
    ImageButton clearButton;

    private com.facebook.ads.AdView facebookAd;
    private AdView admobBanner;

    private TextToSpeech tts;
    /**
     * Text waiting for the speech engine to be rebuilt in a different language; onInit speaks it
     * once setLanguage has succeeded.
     */
    String pendingSpeakText;
    /**
     * Track whether each audio button shows its active icon, so onUtteranceDone swaps the icon
     * back only when it was changed.
     */
    private boolean audioIconActive, detailIconActive;
    /**
     * Which audio button started the pending text; kept so the rebuilt engine reports the right
     * utterance id.
     */
    boolean speakMain;

    /**
     * Handle of the debounced search; a new text change cancels it before scheduling another.
     */
    private ScheduledFuture pendingSearch;
    String searchWord;
    /**
     * Search direction: 2 searches from German, 1 searches into German, and 0 makes performSearch
     * do nothing; the two menu rows set 2 and 1.
     */
    int languageMode = 2;
    ArrayList<WordPair> matchedSentences;
    /**
     * Set while the add-phrase popup is being opened from the heart button and cleared on dismiss,
     * so repeated taps open a single popup.
     */
    boolean favoriteInProgress;
    boolean detailShown;
    /**
     * Latest result from the connectivity watcher; performSearch shows the failure view instead of
     * calling the API while it is false.
     */
    boolean networkReachable;
    Phrase currentPhrase;

    RecyclerView recyclerView;
    DictionaryAdapter adapter;
    TextView titleView;

    LinearLayout emptyView;
    TextView emptyTitleView;
    LinearLayout failView;
    ProgressBar progressBar;
    ImageButton backButton;
    ArrayList<WordEntry> matchedWords;
    boolean loading;
    /**
     * Result of isLanguageAvailable for the requested locale; speak needs it to be LANG_AVAILABLE
     * or higher.
     */
    private int ttsAvailability;
    /**
     * Status reported to onInit; speak shows the install dialog unless it equals
     * TextToSpeech.SUCCESS.
     */
    int ttsInitStatus;

    @Override
    public void onClick(View view) {
        // Footer taps open the direction menu and the back button returns from the detail panel to
        // the list.
        if (view == footerChooseLayout) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            showTranslationMenu();
        } else if (view == backButton) {
            slideOutRight(detailLayout);
        }
    }

    /**
     * Hiệu ứng viết out
     *
     * @param view
     */
    public void slideOutRight(View view) {
        // Moves the view by its own width to the right; visibility is set to GONE right after the
        // animation starts, and the list reappears only when the animation ends.
        TranslateAnimation animate = new TranslateAnimation(0, view.getWidth(), 0, 0);
        animate.setDuration(300);
        view.startAnimation(animate);
        view.setVisibility(View.GONE);
        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Restoring the list here, not before the animation, keeps the detail panel
                // visible while it slides out; detailShown tells refreshLabels whether the panel
                // still needs closing.
                listLayout.setVisibility(View.VISIBLE);
                detailShown = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Hiệu ứng viết in
     *
     * @param view
     */
    public void slideOutLeft(View view) {
        // Mirror of slideOutRight: the list slides left by its own width and the detail panel
        // appears when that animation ends.
        TranslateAnimation animate = new TranslateAnimation(0, -view.getWidth(), 0, 0);
        animate.setDuration(300);
        view.startAnimation(animate);
        view.setVisibility(View.GONE);
        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                detailLayout.setVisibility(View.VISIBLE);
                detailShown = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * The menu popup is built on first use; later calls only refresh its two labels and show it
     * again.
     */
    private void showTranslationMenu() {
        if (menuPopup == null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View popup = inflater.inflate(R.layout.popupwindow_menu_dictionary, null);
            fromGermanLabel = (TextView) popup.findViewById(R.id.tv_menu1);
            toGermanLabel = (TextView) popup.findViewById(R.id.tv_menu2);

            // setup
            setupTranslationMenu(popup);

            menuPopup = new PopupWindow(this);
            menuPopup.setContentView(popup);

            menuPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            menuPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

            menuPopup.setFocusable(true);
            // khi thiết lập focus true thì phải thiết lập background
            menuPopup.setBackgroundDrawable(new BitmapDrawable());
        }

        // Labels are re-read on each opening so they follow the app language chosen at the moment.
        int language = MyApplication.getInstance().getSelectedLanguage();

        String fromGermanString = getString(TranslateUtils.getStringResourceId(this, "chinese_vietnamese", language));
        String toGermanString = getString(TranslateUtils.getStringResourceId(this, "vietnamese_chinese", language));

        fromGermanLabel.setText(fromGermanString);
        toGermanLabel.setText(toGermanString);

        // Position is taken from the footer's parent, because the popup is anchored in screen
        // coordinates rather than under a view.
        View parent = (View) footerChooseLayout.getParent();
        int[] location = new int[2];
        parent.getLocationOnScreen(location);
        Point position = new Point();
        position.x = location[0];
        position.y = location[1];

        // The popup is placed 150 dp above the parent's top; for example with the parent at y =
        // 1700 px on a density-3 screen, 150 dp is 450 px and the popup's top is 1250 px.
        int popupHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
        int top = position.y - popupHeight;
        // x is 0, so the popup starts at the left edge of the screen whatever the parent's x.
        menuPopup.showAtLocation(parent, Gravity.NO_GRAVITY, 0, top);
    }

    /**
     * Row 1 selects mode 2 and row 2 selects mode 1; each re-runs the search at once when the
     * field holds text, updates the title and the check marks, and closes the menu.
     */
    private void setupTranslationMenu(View menu) {
        RelativeLayout menuRow1 = (RelativeLayout) menu.findViewById(R.id.row_menu1);
        RelativeLayout menuRow2 = (RelativeLayout) menu.findViewById(R.id.row_menu2);

        final ImageView checkMenu1 = (ImageView) menu.findViewById(R.id.check_menu1);
        final ImageView checkMenu2 = (ImageView) menu.findViewById(R.id.check_menu2);

        menuRow1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the mode before searching matters, because fetchWords reads languageMode
                // to pick the request's languages.
                languageMode = 2;
                // An empty field is skipped so that switching direction does not clear the results
                // and show the empty view.
                if (searchField.getText().length() > 0) {
                    onSearchTextChanged(searchField.getText().toString());
                }
                int language = MyApplication.getInstance().getSelectedLanguage();
                String newTitle = getString(TranslateUtils.getStringResourceId(ChatHeadService.this, "chinese_vietnamese", language));
                titleView.setText(newTitle);
                updateMenuChecks(1, checkMenu1, checkMenu2);
                menuPopup.dismiss();
            }
        });

        menuRow2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                languageMode = 1;
                if (searchField.getText().length() > 0) {
                    onSearchTextChanged(searchField.getText().toString());
                }
                int language = MyApplication.getInstance().getSelectedLanguage();
                String newTitle = getString(TranslateUtils.getStringResourceId(ChatHeadService.this, "vietnamese_chinese", language));
                titleView.setText(newTitle);
                updateMenuChecks(2, checkMenu1, checkMenu2);
                menuPopup.dismiss();
            }
        });
    }

    /**
     * Shows the check mark of the selected row and hides the other; any value other than 1 or 2
     * leaves both as they are.
     */
    private void updateMenuChecks(int checkedRow, ImageView fromGermanCheck, ImageView toGermanCheck) {
        if (checkedRow == 1) {
            fromGermanCheck.setVisibility(View.VISIBLE);
            toGermanCheck.setVisibility(View.GONE);
        } else if (checkedRow == 2) {
            fromGermanCheck.setVisibility(View.GONE);
            toGermanCheck.setVisibility(View.VISIBLE);
        }
    }


    /**
     * New lists replace the old ones, so an adapter that still holds the previous lists is not
     * affected.
     */
    public void initLists() {
        matchedWords = new ArrayList<>();
        matchedSentences = new ArrayList<>();
    }

    //check if the package is on the top in the running application list
    public boolean isPackageOnTop(String packageName) {
        // Compares the package of the top activity in the most recent running task with the given
        // name.
        String runningTopActivityPackage = ((ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0).topActivity.getPackageName();
        return runningTopActivityPackage.equals(packageName);
    }

    /**
     * Initalize and binding view with data in dictionary view
     *
     * @param dictionaryView dictionary view
     */
    public void initDictionaryView(View dictionaryView) {
        // Binds the dictionary page: header, list and detail panels, search field, audio, copy,
        // translate and save buttons, then labels, speech engine and banner; it assumes initLists
        // already ran, because buildResultLists reads both lists.
        RelativeLayout rootView = (RelativeLayout) dictionaryView.findViewById(R.id.root_view_dictionary);
        fab = (CardView) rootView.findViewById(R.id.fab1);
        // Inside the app the button only collapses the overlay; elsewhere it starts the app's
        // launch activity, and any failure to start it is swallowed.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show the home page if the app is on top, else launch the app
                if (isPackageOnTop("com.zalretro.book.giaotieptiengduc"))
                    showHomePage();
                else {
                    // getLaunchIntentForPackage can return null, and startActivity can throw; the
                    // catch keeps either case from stopping the service.
                    try {
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.zalretro.book.giaotieptiengduc");
                        startActivity(launchIntent);
                    } catch (Exception e) {
                    }
                }
            }
        });

        // The footer hides while the search field has focus; the search button and the focus
        // listener both rely on its visibility.
        footerLayout = (RelativeLayout) rootView.findViewById(R.id.toolbar_view_footer_dictionary);
        footerChooseLayout = (RelativeLayout) rootView.findViewById(R.id.toolbar_view_footer_chooose_dictionary);
        footerChooseLayout.setOnClickListener(this);

        this.titleView = (TextView) rootView.findViewById(R.id.tv_title_dictionary);

        backButton = (ImageButton) rootView.findViewById(R.id.backButton_dictionary);
        backButton.setOnClickListener(this);

        // content view
        listLayout = (RelativeLayout) rootView.findViewById(R.id.view_list_dictionary);
        detailLayout = (RelativeLayout) rootView.findViewById(R.id.view_detail_dictionary);
        detailTitle = (TextView) rootView.findViewById(R.id.tv_title_detail_dictionary);

        // detail view
        phraseTitleView = (TextView) rootView.findViewById(R.id.textView_TitlePhrase);
        phraseMeanView = (TextView) rootView.findViewById(R.id.textView_MeanPhrase);

        // Speaks currentPhrase.german with the detail icon; it needs a row to have been tapped,
        // because currentPhrase is set only in onRowClick.
        detailAudioButton = (ImageButton) rootView.findViewById(R.id.audioButton_detail);
        detailAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false marks the detail button as the speaker, so its icon is reset when the
                // utterance ends.
                speak(currentPhrase.german, false);
            }
        });

        // Saves the shown phrase: a copy is made with the German side encrypted, because
        // showAddPhrasePopup decrypts that field before filling its text box.
        ImageButton heartButton = (ImageButton) rootView.findViewById(R.id.favoriteButton_detail);
        heartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // favoriteInProgress blocks a second popup; dismissing the popup clears it.
                    if (!favoriteInProgress) {
                        favoriteInProgress = true;
                        // A copy is used so that encrypting its German side leaves currentPhrase
                        // in plain text for the copy, speak and translate buttons.
                        Phrase phrase = new Phrase();
                        phrase.vietnamese = currentPhrase.vietnamese;
                        phrase.german = currentPhrase.german;
                        if (phrase.german != null && phrase.german.length() > 0) {
                            // Encryption runs only on non-empty German text; an empty string is
                            // passed on as is.
                            phrase.german = AESCrypt.encrypt(phrase.german);
                        }
                        showAddPhrasePopup(phrase);
                    }
                } catch (Exception e) {
                }
            }
        });

        // Copies the German text of the shown phrase and confirms it with a toast in the selected
        // app language.
        ImageButton copyButton = (ImageButton) rootView.findViewById(R.id.copyButton_detail);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                final String text = currentPhrase.german;
                ClipData clip = ClipData.newPlainText("text", text);
                clipboard.setPrimaryClip(clip);
                // The toast is posted through a main-looper handler so it runs on the UI thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        int language = MyApplication.getInstance().getSelectedLanguage();
                        String prefix = getString(TranslateUtils.getStringResourceId(ChatHeadService.this, "title_copied", language));
                        String message = prefix + " '" + text + "'";
                        Toast.makeText(ChatHeadService.this, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        ImageButton translateButton = (ImageButton) rootView.findViewById(R.id.translateButton_detail);
        translateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTranslatePopup(v);
            }
        });

        // The progress bar is shown and hidden through View.post, because search results can
        // arrive off the UI thread.
        progressBar = (ProgressBar) rootView.findViewById(R.id.dictionary_progress);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.Recycler_Dictionary);
        recyclerView.setHasFixedSize(true);
        recyclerView.setVerticalScrollBarEnabled(true);

        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // A vertical linear layout; section headers and rows come from DictionaryAdapter.
        recyclerView.setLayoutManager(layoutManager);

        // create the adapter with empty data
        ArrayList data = buildResultLists();

        // buildResultLists returns a pair: element 0 is the header titles and element 1 the
        // matching row lists, in the same order.
        ArrayList<String> headerList = (ArrayList<String>) data.get(0);
        ArrayList<ArrayList> contentList = (ArrayList<ArrayList>) data.get(1);

        // The adapter is created with the page's current lists and reports row taps to onRowClick
        // through setListener.
        adapter = new DictionaryAdapter(headerList, contentList, this);
        adapter.setListener(this);

        // Set the recyclerView adapter to this newly created adapter
        recyclerView.setAdapter(adapter);

        emptyView = (LinearLayout) rootView.findViewById(R.id.emptyView);
        emptyTitleView = (TextView) rootView.findViewById(R.id.emptyView_Title);

        failView = (LinearLayout) rootView.findViewById(R.id.failView);
        // Tapping the failure view clears the results and runs the search again for the current
        // searchWord.
        failView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryLoad();
            }
        });

        searchButton = (ImageButton) rootView.findViewById(R.id.searchButton_dictionary);
        // The footer is hidden exactly while the field has focus, so a visible footer means the
        // field is not focused: the button focuses it and opens the keyboard, otherwise it clears
        // focus and closes it.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // footerLayout is assigned earlier in this method, so it exists before any tap
                // arrives.
                if (footerLayout.getVisibility() == View.VISIBLE) {
                    searchField.requestFocus();
                    TranslateUtils.showKeyboard(searchField, ChatHeadService.this);
                } else {
                    searchField.clearFocus();
                    TranslateUtils.hideKeyboard(searchField, ChatHeadService.this);
                }
            }
        });

        audioButton = (ImageButton) rootView.findViewById(R.id.audioButton_dictionary);
        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = searchField.getText().toString().trim();
                if (text.length() > 0) {
                    speak(text, true);
                }
            }
        });

        // Clearing the text also fires the text watcher, but the direct onSearchTextChanged call
        // empties the results now rather than after the 1.5 s delay.
        clearButton = (ImageButton) rootView.findViewById(R.id.clearButton_dictionary);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchField.setText("");
                clearButton.setVisibility(View.GONE);
                onSearchTextChanged(searchField.getText().toString());
            }
        });

        // The field must be assigned before the listeners that read it run, which they do only
        // after binding is finished.
        searchField = (EditText) rootView.findViewById(R.id.tf_Search_dictionary);
        Drawable editTextDrawable = searchField.getBackground();
        // set màu cho highlight cho text field
        editTextDrawable.setColorFilter(android.graphics.Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        // setBackground needs API 16 and above; older versions use setBackgroundDrawable with the
        // same tinted drawable.
        if (Build.VERSION.SDK_INT > 16) {
            searchField.setBackground(editTextDrawable);
        } else {
            searchField.setBackgroundDrawable(editTextDrawable);
        }
        // While focused the footer is hidden and the floating button drops to 10 dp above the
        // bottom; without focus the footer returns and the button sits at 66 dp.
        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    footerLayout.setVisibility(View.GONE);

                    // Converts 10 dp to pixels with the display density; for example density 3
                    // gives 30 px.
                    float marginPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fab.getLayoutParams();
                    params.bottomMargin = (int) marginPx;
                } else {
                    footerLayout.setVisibility(View.VISIBLE);

                    float marginPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 66, getResources().getDisplayMetrics());
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fab.getLayoutParams();
                    params.bottomMargin = (int) marginPx;
                }
            }
        });

        // Debounces typing: each change cancels the pending search and schedules a new one, so
        // only the last edit within 1.5 s starts a request.
        searchField.addTextChangedListener(new TextWatcher() {
            // Runs on the scheduler's worker thread and reads the field's text when it fires, not
            // when it was scheduled.
            Runnable searchRunnable = new Runnable() {
                @Override
                public void run() {
                    String searchText = searchField.getText().toString();
                    onSearchTextChanged(searchText);
                }
            };

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is shown whenever the field holds any text.
                if (s.length() == 0) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
                // Cancelling here and again in afterTextChanged means a search scheduled by an
                // earlier edit never runs once new text arrives.
                if (pendingSearch != null) {
                    pendingSearch.cancel(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Example: typing "hund" quickly schedules four runs, and three are cancelled; the
                // last fires 1500 ms after the final key.
                if (pendingSearch != null) {
                    pendingSearch.cancel(true);
                }
                String searchText = searchField.getText().toString();
                // A run is scheduled when no search has happened yet or the text differs from the
                // last searched word; retyping the same word schedules nothing.
                if (searchWord == null || (searchWord != null && searchText != null && !searchWord.equals(searchText))) {
                    ScheduledExecutorService worker = Executors.newScheduledThreadPool(1);
                    // A new one-thread executor per edit; the returned future is kept so the next
                    // edit can cancel it.
                    pendingSearch = worker.schedule(searchRunnable, 1500, TimeUnit.MILLISECONDS);
                    // The scheduled run still happens; the worker thread ends after it.
                    worker.shutdown();
                }
            }
        });

        // The search key only closes the keyboard; the search itself is left to the debounced
        // watcher.
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchField.clearFocus();
                    TranslateUtils.hideKeyboard(searchField, ChatHeadService.this);
                    return true;
                }
                return false;
            }
        });

        // Scrolling up (dy below 0) shows the floating button and scrolling down hides it;
        // checking its visibility first avoids redundant calls.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy < 0 && fab.getVisibility() != View.VISIBLE) {
                    fab.setVisibility(View.VISIBLE);
                } else if (dy > 0 && fab.getVisibility() == View.VISIBLE) {
                    fab.setVisibility(View.GONE);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        // true means the labels are set without closing the detail panel or repeating a search.
        refreshLabels(true);
        initTts();
        loadAdmobBanner();
    }

    /**
     * A section is added only for a non-empty list; with 3 words and no sentences the result is
     * headers [mean title] and rows [matchedWords], and with both empty it is two empty lists.
     */
    private ArrayList buildResultLists() {
        ArrayList data = new ArrayList();
        ArrayList<String> headerData = new ArrayList<>();
        ArrayList<ArrayList> childData = new ArrayList<>();
        // add words list
        int language = MyApplication.getInstance().getSelectedLanguage();
        String headerMean = getString(TranslateUtils.getStringResourceId(ChatHeadService.this, "title_header_mean", language));
        String headerSentence = getString(TranslateUtils.getStringResourceId(ChatHeadService.this, "title_header_sentence", language));
        // The row lists are added by reference, so later clears or additions to matchedWords and
        // matchedSentences reach the adapter's data.
        if (matchedWords.size() > 0) {
            headerData.add(headerMean);
            childData.add(matchedWords);
        }
        // add sentences list
        if (matchedSentences.size() > 0) {
            headerData.add(headerSentence);
            childData.add(matchedSentences);
        }
        // add data to result
        data.add(headerData);
        data.add(childData);
        return data;
    }

    /**
     * Clears the lists in place rather than replacing them, so references held elsewhere see them
     * empty; the adapter reset is posted to the UI thread.
     */
    private void clearResults() {
        if (matchedWords == null) {
            matchedWords = new ArrayList<>();
            matchedSentences = new ArrayList<>();
        } else {
            matchedWords.clear();
            matchedSentences.clear();
        }
        // The adapter exists only after initDictionaryView; before that, clearing the lists is
        // enough.
        if (adapter != null) {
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
     * Shows the state for the current (cleared) lists, then searches again; performSearch replaces
     * that state with the progress bar or the failure view.
     */
    private void retryLoad() {
        setLoadingState(true);
        performSearch();
    }

    /**
     * The argument is success, not loading: true shows the list when either list has items and the
     * empty view otherwise, and false shows the failure view.
     */
    private void setLoadingState(boolean success) {
        if (success) {
            setFailVisibility(View.GONE);
            if (matchedWords.size() + matchedSentences.size() > 0) {
                setListVisibility(View.VISIBLE);
                setEmptyVisibility(View.GONE);
            } else {
                setListVisibility(View.GONE);
                setEmptyVisibility(View.VISIBLE);
            }
        } else {
            setFailVisibility(View.VISIBLE);
            setListVisibility(View.GONE);
            setEmptyVisibility(View.GONE);
        }
    }

    /**
     * Requests one page of results: type 1 asks for word translations, any other type for example
     * sentences; results and errors come back through the listener.
     */
    private void fetchWords(String query, int mode, int type, final ResultListener listener) {
        // The query is lower-cased before the request, so "Haus" and "haus" ask for the same
        // thing.
        query = query.toLowerCase();
        String from = "";
        String dest = "";
        int language = MyApplication.getInstance().getSelectedLanguage();
        // Mode 2 translates from German into English when the app language is 0 and into
        // Vietnamese otherwise; mode 1 is the reverse, for example language 1 gives from "vi" to
        // "de"; mode 0 leaves both empty.
        if (mode == 2) {
            from = "de";
            if (language == 0) {
                dest = "en";
            } else {
                dest = "vi";
            }
        } else if (mode == 1) {
            // Any language value other than 0 is treated as Vietnamese.
            from = language == 0 ? "en" : "vi";
            dest = "de";
        }

        // A service proxy is created per request from the shared Retrofit instance.
        TranslateService translateService = GlosbeApi.getGlosbeRetrofit().create(TranslateService.class);
        if (type == 1) {//tra từ
            // enqueue makes the call asynchronous; the listener is invoked from Retrofit's
            // callback.
            translateService.translate(from, dest, query).enqueue(new Callback<TucResponse>() {
                @Override
                public void onResponse(Call<TucResponse> call, Response<TucResponse> response) {
                    // An error status has no body and is reported as a failure.
                    if (response.body() == null) {
                        listener.onMessage(response.message());
                        return;
                    }
                    // The raw list is passed on untyped; fetchAll casts its items to WordEntry.
                    List words = response.body().getTuc();
                    listener.onItems(words);
                    System.out.println("Zo roi");
                }

                @Override
                public void onFailure(Call<TucResponse> call, Throwable throwable) {
                    String message = throwable.getMessage();
                    listener.onMessage(message);
                    System.out.println("Loi roi");
                }
            });
        } else {//tra câu
            // Sentence search uses the translation-memory endpoint, whose items are cast to
            // WordPair by fetchAll.
            translateService.translateWithTm(from, dest, query).enqueue(new Callback<ExamplesResponse>() {
                @Override
                public void onResponse(Call<ExamplesResponse> call, Response<ExamplesResponse> response) {
                    if (response.body() == null) {
                        listener.onMessage(response.message());
                        return;
                    }
                    List sentences = response.body().getExamples();
                    listener.onItems(sentences);
                }

                @Override
                public void onFailure(Call<ExamplesResponse> call, Throwable throwable) {
                    String message = throwable.getMessage();
                    listener.onMessage(message);
                }
            });
        }
    }

    /**
     * lấy về kết quả tìm kiếm theo mode tra từ or tra câu
     * @param listener
     */
    private void fetchAll(final ResultListener listener) {
        // The query is captured now so later results can be compared with searchWord, which the
        // next debounced search may already have changed.
        final String query = searchWord;
        // Runs word search first and starts sentence search only from its result, so the two lists
        // are filled in order and the outer listener hears once, after the sentences.
        fetchWords(query, languageMode, 1, new ResultListener() {
            @Override
            public void onItems(List items) {
                int length = items.size();
                for (int i = 0; i < length; i++) {
                    WordEntry word = (WordEntry) items.get(i);
                    // Entries without a phrase are dropped, so every stored WordEntry can be
                    // dereferenced in onRowClick; so are all entries once the query changed.
                    if (word.getPhrase() != null && query.equals(searchWord)) {
                        matchedWords.add(word);
                    }
                }

                // If the query has changed, the sentence request is skipped and the outer listener
                // is not called for this query.
                if (query.equals(searchWord)) {
                    // only perform next process if result query equals to current search word:
                    fetchWords(query, languageMode, 2, new ResultListener() {
                        @Override
                        public void onItems(List items) {
                            int length = items.size();
                            for (int i = 0; i < length; i++) {
                                WordPair pair = (WordPair) items.get(i);
                                // A sentence is kept only when both sides are present and the query
                                // is unchanged.
                                if (pair.getFirst() != null && pair.getSecond() != null && query.equals(searchWord)) {
                                    matchedSentences.add(pair);
                                }
                            }
                            // The rebuilt sections are posted to the RecyclerView before the outer
                            // listener updates visibility.
                            if (adapter != null)
                                refreshAdapter();
                            // null is passed because the results already sit in the two lists; the
                            // outer listener only needs the completion signal.
                            listener.onItems(null);
                        }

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
     * Rebuilds the sections from the current lists on the UI thread, so an empty list loses its
     * header.
     */
    public void refreshAdapter() {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                ArrayList data = buildResultLists();

                ArrayList<String> headerList = (ArrayList<String>) data.get(0);
                ArrayList<ArrayList> contentList = (ArrayList<ArrayList>) data.get(1);
                adapter.setData(headerList, contentList);
                adapter.notifyAllSectionsDataSetChanged();
            }
        });
    }

    /**
     * thực hiện tìm kiếm
     * @param newText
     */
    private void onSearchTextChanged(String newText) {
        // searchWord is written before the search so stale-query checks in fetchAll compare with
        // the newest text.
        searchWord = newText;
        refreshSearch();
    }

    /**
     * The connectivity check runs on the io scheduler and its results are observed on the main
     * thread, where networkReachable is updated.
     */
    private void checkConnection() {
        // Host and port come from the system properties app.glosbe.probe.host and
        // app.glosbe.probe.port, defaulting to glosbe.com and port 80; reachability is decided by
        // opening a socket to them.
        ReactiveNetwork.observeInternetConnectivity(InternetObservingSettings.host(System.getProperty("app.glosbe.probe.host", "glosbe.com")).port(Integer.getInteger("app.glosbe.probe.port", 80)).strategy(new SocketInternetObservingStrategy()).build())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean hasInternetAccess) {
                        // The flag is overwritten on each emission, so it tracks the latest
                        // observed state.
                        networkReachable = hasInternetAccess;
                    }
                });
    }

    /**
     * gọi hàm tìm kiếm từ khóa nhập ở thanh search
     */
    private void performSearch() {
        // Results are cleared first, so an empty query, mode 0 or an unreachable network still
        // leaves no old results behind.
        clearResults();
        // An empty query or mode 0 returns without changing any visibility.
        if (searchWord.length() > 0 && languageMode != 0) {
            // With no network, the failure view is shown right away and no request is made.
            if (networkReachable) {
                showProgress();
                setListVisibility(View.GONE);
                setEmptyVisibility(View.GONE);
                loading = true;
                // Captured so a result is applied only if the user has not typed a new word
                // meanwhile.
                final String query = searchWord;
                try {
                    // gọi hàm tra tối đa cả hai mode 2 APIs sau đó sẽ tự động trả kết quả về để hiển thị.
                    fetchAll(new ResultListener() { //lấy về kết quả tra từ, sau đó sẽ trả về kết quả tra câu
                        @Override
                        public void onItems(List items) {
                            // A late result for an older word leaves visibility alone, but the
                            // progress bar is still hidden.
                            if (query.equals(searchWord)) {
                                // only perform next process if result query equals to current search word:
                                setLoadingState(true);
                            }
                            // loading is written here but this class never reads it.
                            loading = false;
                            hideProgress();
                        }

                        @Override
                        public void onMessage(String message) {
                            // Any error from either request shows the failure view, whose tap runs
                            // retryLoad.
                            setLoadingState(false);
                            loading = false;
                            hideProgress();
                        }
                    });
                } catch (Exception e) {
                    setLoadingState(false);
                    loading = false;
                    hideProgress();
                }
            } else {
                // With no network, setLoadingState(false) shows the failure view and hides the
                // list and the empty view.
                setLoadingState(false);
            }
        }
    }

    /**
     * The visibility helpers post to their view, so they can be called from any thread and take
     * effect in call order on the UI thread.
     */
    private void showProgress() {
        progressBar.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideProgress() {
        progressBar.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * visibility is final so the posted Runnable can capture it.
     */
    private void setEmptyVisibility(final int visibility) {
        emptyView.post(new Runnable() {
            @Override
            public void run() {
                emptyView.setVisibility(visibility);
            }
        });
    }

    private void setFailVisibility(final int visibility) {
        failView.post(new Runnable() {
            @Override
            public void run() {
                failView.setVisibility(visibility);
            }
        });
    }

    private void setListVisibility(final int visibility) {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.setVisibility(visibility);
            }
        });
    }

    /**
     * An empty word clears results, shows the empty view and rebuilds empty sections without
     * calling the API; any other word runs performSearch.
     */
    private void refreshSearch() {
        // searchWord must not be null here; onSearchTextChanged and refreshLabels call this only
        // after a value is set.
        if (searchWord.length() == 0) {
            clearResults();
            setLoadingState(true);
            // The rebuild posts empty headers and rows so the adapter shows no sections.
            if (adapter != null) {
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList data = buildResultLists();

                        ArrayList<String> headerList = (ArrayList<String>) data.get(0);
                        ArrayList<ArrayList> contentList = (ArrayList<ArrayList>) data.get(1);
                        adapter.setData(headerList, contentList);
                        adapter.notifyAllSectionsDataSetChanged();
                    }
                });
            }
            // Hides any progress left by a search that was running when the text was cleared.
            hideProgress();
        } else {
            performSearch();
        }
    }


    /**
     * Speaks the text in the locale matching the search direction; if the engine is set to another
     * language, the text is held and the engine is rebuilt, and onInit speaks it.
     */
    private void speak(String text, boolean isMain) {
        // A failed engine start or an unavailable language leads to the install dialog rather than
        // to speech.
        if (ttsInitStatus == TextToSpeech.SUCCESS && ttsAvailability >= TextToSpeech.LANG_AVAILABLE) {
            // Languages are compared by ISO 639-2 three-letter codes, so a locale that differs
            // only in country still counts as the same language.
            Locale currentLocale = tts.getLanguage();
            String value = currentLocale.getISO3Language();
            boolean changed = false;
            // Mode 2 expects German; otherwise English for language 0 or Vietnamese for other
            // values, mirroring the choice in initTts.
            if (languageMode == 2) {
                if (!value.equals(Locale.forLanguageTag("de-DE").getISO3Language())) {
                    changed = true;
                }
            } else {
                int language = MyApplication.getInstance().getSelectedLanguage();
                if (language == 0) {
                    if (!value.equals(Locale.forLanguageTag("en-US").getISO3Language())) {
                        changed = true;
                    }
                } else {
                    if (!value.equals(Locale.forLanguageTag("vi-VN").getISO3Language())) {
                        changed = true;
                    }
                }
            }

            // Kept in a field so that after a rebuild onInit can pass the same button choice back
            // into speak.
            speakMain = isMain;

            // Clearing the held text before deciding means a call coming back from onInit does not
            // leave it set to be spoken again.
            if (pendingSpeakText != null) {
                pendingSpeakText = null;
            }
            // Example: the engine is German and the mode switches to 1 with language 1; "vi-VN"
            // does not match, so the text is held and initTts builds a new engine.
            if (!changed) {
                if (isMain) {
                    audioButton.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(audioButton.getContext(), R.drawable.ic_audio_light));
                    audioIconActive = true;
                } else {
                    detailAudioButton.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(detailAudioButton.getContext(), R.drawable.speak_small_on));
                    detailIconActive = true;
                }
                // The icon is changed before speaking so the onDone callback can switch it back.
                speakText(text, speakMain);
            } else {
                // Held here and spoken from onInit once the new engine reports success and an
                // available language.
                pendingSpeakText = text;
                initTts();
            }
        } else {
            // Shown whenever the engine failed to start or lacks the requested language, including
            // on the first tap when the language is missing.
            showTtsInstallDialog();
        }
    }

    /**
     * Builds a text-to-speech engine bound to the Google speech package; setup finishes
     * asynchronously in onInit, which sets the language, replays held text and registers the
     * progress listener.
     */
    public void initTts() {
        // The engine it replaces is released first.
        if (tts != null) {
            tts.shutdown();
        }
        // The engine is usable only after onInit; until then ttsInitStatus keeps its previous
        // value, which is 0 before the first init.
        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // Stored whatever the outcome, so speak can tell a failed start from a working
                // one.
                ttsInitStatus = status;
                if (status == TextToSpeech.SUCCESS) {
                    if (tts != null) {
                        String language;
                        // Mode 2 uses German; otherwise the app language picks English (0) or
                        // Vietnamese (anything else).
                        if (languageMode == 2) {
                            language = "de-DE";
                        } else {
                            int lang = MyApplication.getInstance().getSelectedLanguage();
                            if (lang == 0) {
                                language = "en-US";
                            } else {
                                language = "vi-VN";
                            }
                        }
                        Locale currentLocale = Locale.forLanguageTag(language);
                        ttsAvailability = tts.isLanguageAvailable(currentLocale);
                        // The language, its country or its variant: any of them can speak.
                        if (ttsAvailability >= TextToSpeech.LANG_AVAILABLE) {
                            tts.setLanguage(currentLocale);
                            // Replays text held by speak; the locale now matches, so that call
                            // speaks instead of rebuilding again.
                            if (pendingSpeakText != null && pendingSpeakText.length() > 0) {
                                speak(pendingSpeakText, speakMain);
                            }
                            // The listener is registered only when the language is available;
                            // without it the audio icons are not reset.
                            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                                @Override
                                public void onStart(String utteranceId) {
                                    Log.d("", "onStart ( utteranceId :" + utteranceId + " ) ");
                                }

                                @SuppressWarnings("deprecation")
                                @Override
                                public void onError(String utteranceId) {
                                    Log.d("", "onError ( utteranceId :" + utteranceId + " ) ");
                                }

                                @Override
                                public void onDone(String utteranceId) {
                                    Log.d("", "onDone ( utteranceId :" + utteranceId + " ) ");
                                    // Utterance ids are set in speakText, so the id tells which
                                    // button started the speech.
                                    boolean isMain = utteranceId.equals("UTTERANCE_ID_MAIN");
                                    onUtteranceDone(isMain);
                                }
                            });
                        }
                    }
                }
            }
        }, "com.google.android.tts");
    }

    /**
     * Asks the user to install the speech engine; the texts come from resources for the selected
     * app language.
     */
    private void showTtsInstallDialog() {
        int language = MyApplication.getInstance().getSelectedLanguage();
        String dialogMessage = getString(TranslateUtils.getStringResourceId(ChatHeadService.this, "alert_setup_tts", language));
        String confirmButton = getString(TranslateUtils.getStringResourceId(ChatHeadService.this, "title_install", language));
        String cancelButton = getString(TranslateUtils.getStringResourceId(ChatHeadService.this, "title_later", language));

       // The dialog is built on the service context, so its window type is set below before
       // showing it.
       AlertDialog dialog = new AlertDialog.Builder( ChatHeadService.this)
                .setMessage(dialogMessage)
                .setCancelable(false)
                .setPositiveButton(confirmButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openTtsInstall();
                    }
                })
                .setNegativeButton(cancelButton, null)
                .create();
       // A service has no activity window, so the dialog uses the overlay window type on Android O
       // and later and the phone window type before that.
       dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
       dialog.show();
    }

    /**
     * Opens the speech engine's store listing, trying the market URL first and falling back to the
     * web store URL when no app handles it.
     */
    private void openTtsInstall() {
        try {
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service
            // context.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TranslateUtils.getMarketUrl("com.google.android.tts"))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException anfe) {
            // A failure in this fallback is not caught and propagates to the dialog's click
            // handler.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TranslateUtils.getPlayStoreUrl("com.google.android.tts"))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Speaks with the pre-API-21 HashMap form of speak, tagged so onDone knows which button to
     * reset.
     */
    @SuppressWarnings("deprecation")
    private void speakText(String text, boolean isMain) {
        // The two ids must stay equal to the string compared in onDone, or the main icon would
        // never be reset.
        String utteranceId = isMain ? "UTTERANCE_ID_MAIN" : "UTTERANCE_ID_DETAIL";
        HashMap<String, String> hash = new HashMap<>();
        hash.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
        // QUEUE_FLUSH drops anything still being spoken, so a new tap interrupts the previous
        // utterance.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, hash);
    }

    /**
     * Progress callbacks may arrive off the UI thread, so the icon swap is posted to the button;
     * the active flag is cleared first so the swap is queued once.
     */
    public void onUtteranceDone(boolean isMain) {
        // Any id other than the main one counts as the detail button.
        if (isMain) {
            if (audioIconActive) {
                audioIconActive = false;
                audioButton.post(new Runnable() {
                    @Override
                    public void run() {
                        audioButton.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(audioButton.getContext(), R.drawable.ic_audio_white));
                    }
                });
            }
        } else {
            if (detailIconActive) {
                detailIconActive = false;
                detailAudioButton.post(new Runnable() {
                    @Override
                    public void run() {
                        detailAudioButton.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(detailAudioButton.getContext(), R.drawable.speak_small_off));
                    }
                });
            }
        }
    }

    /**
     * The header and the meaning line show the German text, and the title line shows the
     * Vietnamese text.
     */
    private void showPhraseDetail(Phrase phrase) {
        detailTitle.setText(phrase.german);
        phraseTitleView.setText(phrase.vietnamese);
        phraseMeanView.setText(phrase.german);
    }

    /**
     * Opens a full-screen popup with a web translator for the shown phrase; the popup, menu and
     * WebView are built on first use and reused afterwards.
     */
    private void showTranslatePopup(View buttonView) {
        // Everything inside this block runs once per service instance, so the translator list and
        // the WebView size are fixed at first opening.
        if (translatePopup == null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View popup = inflater.inflate(R.layout.popupwindow_translate, null);
            // Each item is a map whose NAME_KEY is the menu title and whose LINK_KEY is the URL
            // prefix used by loadTranslation.
            if (translateMenuItems == null) {
                translateMenuItems = TranslateUtils.getTranslatorLinks();
            }

            languageMenu = (HorizontalScrollMenuView) popup.findViewById(R.id.horizontal_menu_dic_pop);

            // The first item is added with the selected flag and the saved index is applied after
            // showItems, so a choice made earlier is restored.
            int numberOfMenuItem = translateMenuItems.size();
            for (int i = 0; i < numberOfMenuItem; i++) {
                // Titles are padded with six spaces on each side to widen the menu entries.
                String itemTitle = "      " + translateMenuItems.get(i).get("NAME_KEY") + "      ";
                if (i == 0) {
                    languageMenu.addItem(itemTitle, true);
                } else {
                    languageMenu.addItem(itemTitle);
                }
            }
            languageMenu.showItems();
            languageMenu.setItemSelected(selectedLanguageIndex);

            languageMenu.setOnHSMenuClickListener(new HorizontalScrollMenuView.OnHSMenuClickListener() {
                @Override
                public void onHSMClick(com.darwindeveloper.horizontalscrollmenulibrary.extras.MenuItem hsItem, int pos) {
                    selectedLanguageIndex = pos;
                    languageMenu.setItemSelected(selectedLanguageIndex);
                    // Changing the translator reloads the page for the shown phrase with the new
                    // link.
                    loadTranslation(currentPhrase.german);
                }
            });

            closePopupButton = (ImageButton) popup.findViewById(R.id.btn_close_popup);
            closePopupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == closePopupButton) {
                        translatePopup.dismiss();
                    }
                }
            });

            // JavaScript is enabled for the translator pages, and link handling goes through
            // LinkWebViewClient.
            translateWebView = (WebView) popup.findViewById(R.id.webView_dic_pop);
            WebSettings settings = translateWebView.getSettings();
            settings.setJavaScriptEnabled(true); // cho webview hỗ trợ java script
            translateWebView.setWebViewClient(new LinkWebViewClient());

            // The WebView takes the full screen width and the screen height minus 156 dp; for
            // example 1920 px high at density 3 leaves 1920 - 468 = 1452 px.
            float height = TranslateUtils.getScreenHeight();
            float diff = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 156, getResources().getDisplayMetrics());
            float width = TranslateUtils.getScreenWidth();
            height -= diff;
            ViewGroup.LayoutParams params = translateWebView.getLayoutParams();
            params.width = (int) width;
            params.height = (int) height;

            // Focusable and not closable by outside touches, so the popup is left through the
            // close button or the back key.
            translatePopup = new PopupWindow(this);
            translatePopup.setContentView(popup);

            translatePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            translatePopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

            translatePopup.setFocusable(true);
            translatePopup.setOutsideTouchable(false);
            // khi thiết lập focus true thì phải thiết lập background
            translatePopup.setBackgroundDrawable(new BitmapDrawable());
            translatePopup.update();
        }

        // currentPhrase holds plain text (see onRowClick), so it is loaded as it is.
        String text = "";
        try {
            text = currentPhrase.german;
        } catch (Exception e) {
        }
        // The page is loaded before the popup is shown, on every opening, so it matches the phrase
        // now shown.
        loadTranslation(text);
        // The tapped button's parent serves only as the anchor window token; the popup is centred
        // on the screen.
        View parent = (View) buttonView.getParent();
        translatePopup.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    /**
     * Builds the translator URL from the selected item's link and the text, or uses the link's
     * base URL when the text is empty.
     */
    private void loadTranslation(String currentText) {
        // selectedLanguageIndex must be within translateMenuItems; it is set only from menu
        // positions.
        String originalLink = (String) translateMenuItems.get(selectedLanguageIndex).get("LINK_KEY");
        String url;
        if (currentText.length() > 0) {
            // The text is lower-cased and appended to the selected link.
            String input = currentText.toLowerCase();
            try {
                url = originalLink + URLDecoder.decode(input, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // If UTF-8 decoding is unsupported, the base URL of the link is used instead.
                url = TranslateUtils.getBaseUrl(originalLink);
            }
        } else {
            url = TranslateUtils.getBaseUrl(originalLink);
        }
        // Focus is requested after loading so the page can take key input inside the focusable
        // popup.
        translateWebView.loadUrl(url);
        translateWebView.requestFocus();
    }

    /**
     * Maps a tapped row to a Phrase, shows it in the detail panel and slides the list away; the
     * keyboard is hidden first so it does not cover the detail panel.
     */
    @Override
    public void onRowClick(int flatIndex, int sectionIndex, int itemIndex) {
        searchField.clearFocus();
        TranslateUtils.hideKeyboard(searchField, this);
        String vietnamese;
        String german;
        // Section numbers follow buildResultLists, which adds a header only for a non-empty list.
        // With no words the sentences become section 0, so itemIndex goes straight into matchedSentences
        // whatever sectionIndex says. With words present, section 0 is words and any other
        // section is sentences.
        if (matchedWords.size() == 0) {
            WordPair pair = matchedSentences.get(itemIndex);
            vietnamese = pair.getSecond();
            german = pair.getFirst();
        } else {
            if (sectionIndex == 0) {
                vietnamese = matchedWords.get(itemIndex).getPhrase().getText();
                german = searchWord;
            } else {
                WordPair pair = matchedSentences.get(itemIndex);
                vietnamese = pair.getSecond();
                german = pair.getFirst();
            }
        }

        // Mode 2 puts the German-side text into german; mode 1 swaps the two, so the search word
        // ends up in vietnamese.
        Phrase phrase = new Phrase();
        if (languageMode == 2) {
            phrase.vietnamese = vietnamese;
            phrase.german = german;
        } else {
            phrase.german = vietnamese;
            phrase.vietnamese = german;
        }
        // currentPhrase stays in plain text; the heart button encrypts only a copy of it.
        currentPhrase = phrase;

        showPhraseDetail(currentPhrase);
        // Slides the list out; the detail panel becomes visible when that animation ends.
        slideOutLeft(listLayout);
    }

    /**
     * Shows the form for saving a phrase, filled from the given phrase; its German and note fields
     * arrive encrypted and are decrypted for display.
     */
    private void showAddPhrasePopup(Phrase phrase) {
        // Declared final and assigned in both branches so the save listener can capture the text
        // boxes of the popup built on first use.
        final EditText germanText, vietnamesePhrase, notePhrase;
        // The popup and its save listener are created once; later calls only look up the same text
        // boxes and refill them.
        if (addPhrasePopup == null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View popup = inflater.inflate(R.layout.popupwindow_menu_addphrase, null);
            germanText = (EditText) popup.findViewById(R.id.tf_ChineseName);
            vietnamesePhrase = (EditText) popup.findViewById(R.id.tf_VietnameseName);
            notePhrase = (EditText) popup.findViewById(R.id.tf_NoteName);
            ImageButton fab = (ImageButton) popup.findViewById(R.id.fab1);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeAddPopup();
                }
            });
            // Save requires non-empty German and translation text; the note is optional.
            Button saveButton = (Button) popup.findViewById(R.id.btn_savePhrase);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String phraseGermanText = germanText.getText().toString().trim();
                    String phraseVietnameseText = vietnamesePhrase.getText().toString().trim();
                    String phraseNoteText = notePhrase.getText().toString().trim();
                    String message;
                    int language = MyApplication.getInstance().getSelectedLanguage();
                    message = getString(TranslateUtils.getStringResourceId(ChatHeadService.this, "add_phrase_successfully", language));
                    String messageAddFalse = getString(TranslateUtils.getStringResourceId(ChatHeadService.this, "add_phrase_unsuccessfully", language));
                    String messageExist = getString(TranslateUtils.getStringResourceId(ChatHeadService.this, "add_phrase_exist", language));
                    String messageInputData = getString(TranslateUtils.getStringResourceId(ChatHeadService.this, "add_phrase_error_input_data", language));
                    // Both fields are trimmed before this check, so text made only of spaces
                    // counts as empty.
                    if (phraseGermanText.length() > 0 && phraseVietnameseText.length() > 0) {
                        // Quotes stay as typed: the values reach the database as parameters.
                        String phraseUnSignText = TranslateUtils.removeVietnameseAccents(phraseVietnameseText);
                        // The German text and a non-empty note are encrypted before the duplicate
                        // check and the insert, so the database holds the encrypted forms.
                        try {
                            phraseGermanText = AESCrypt.encrypt(phraseGermanText);
                            if (phraseNoteText.length() > 0)
                                phraseNoteText = AESCrypt.encrypt(phraseNoteText);
                        } catch (GeneralSecurityException e) {
                            e.printStackTrace();
                        }

                        // Duplicates are checked by the encrypted German text together with the
                        // plain translation.
                        if (!DatabaseManager.phraseExists(ChatHeadService.this, phraseGermanText, phraseVietnameseText)) {
                            // Draws random ids until getPhraseById finds none, so the new phrase
                            // does not reuse an existing id.
                            int id = TranslateUtils.randomNumber();
                            Phrase targetPhrase = DatabaseManager.getPhraseById(ChatHeadService.this, id);
                            while (targetPhrase != null) {
                                id = TranslateUtils.randomNumber();
                                targetPhrase = DatabaseManager.getPhraseById(ChatHeadService.this, id);
                            }
                            // This local Phrase shadows the method's parameter inside the
                            // listener.
                            Phrase phrase = new Phrase();
                            phrase.phraseId = id;
                            phrase.german = phraseGermanText;
                            // App language 0 stores the translation as English; any other value
                            // stores it as Vietnamese together with its accent-free form.
                            if (language == 0) {
                                phrase.english = phraseVietnameseText;
                            } else {
                                phrase.vietnamese = phraseVietnameseText;
                                phrase.unsignVietnamese = phraseUnSignText;
                            }
                            // Category 30 is written for every phrase saved from this popup.
                            phrase.categoryId = 30;
                            phrase.note = phraseNoteText;
                            // A negative insert id is treated as failure; 0 and above count as
                            // success.
                            long insertId = DatabaseManager.insertPhrase(ChatHeadService.this, phrase);
                            // On success the popup closes and the fields are cleared, so the next
                            // opening does not show the saved text.
                            if (insertId >= 0) {
                                // insert success
                                closeAddPopup();
                                clearAddFields(germanText, vietnamesePhrase, notePhrase);
                                Toast.makeText(ChatHeadService.this, message, Toast.LENGTH_SHORT).show();
                            } else {
                                // insert failed
                                Toast.makeText(ChatHeadService.this, messageAddFalse, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(ChatHeadService.this, messageExist, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // A missing German or translation text shows the input error and leaves
                        // the popup open.
                        Toast.makeText(ChatHeadService.this, messageInputData, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Full-screen and focusable with outside touches ignored, like the translate popup.
            addPhrasePopup = new PopupWindow(this);
            addPhrasePopup.setContentView(popup);

            addPhrasePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            addPhrasePopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

            addPhrasePopup.setFocusable(true);
            addPhrasePopup.setOutsideTouchable(false);
            // khi thiết lập focus true thì phải thiết lập background
            addPhrasePopup.setBackgroundDrawable(new BitmapDrawable());
            // The close button, the back key and minimizing all dismiss the popup.
            addPhrasePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    favoriteInProgress = false;
                }
            });
            // Applies the focus and touch settings to the popup before it is first shown.
            addPhrasePopup.update();
        } else {
            // The text boxes are looked up again from the reused content view; they are the same
            // objects the save listener captured.
            View popup = addPhrasePopup.getContentView();
            germanText = (EditText) popup.findViewById(R.id.tf_ChineseName);
            vietnamesePhrase = (EditText) popup.findViewById(R.id.tf_VietnameseName);
            notePhrase = (EditText) popup.findViewById(R.id.tf_NoteName);
        }

        // The German field must not be null; the translation field is read with length() too,
        // while the note may be null.
        if (phrase != null) {
            if (phrase.german.length() > 0) {
                // Shows the decrypted German text, because the caller passes it encrypted.
                germanText.setText(TranslateUtils.decryptString(phrase.german));
            } else {
                germanText.setText("");
            }

            if (phrase.vietnamese.length() > 0) {
                vietnamesePhrase.setText(phrase.vietnamese);
            } else {
                vietnamesePhrase.setText("");
            }

            if (phrase.note != null && phrase.note.length() > 0) {
                notePhrase.setText(TranslateUtils.decryptString(phrase.note));
            } else {
                notePhrase.setText("");
            }
        } else {
            // A null phrase clears all three fields.
            clearAddFields(germanText, vietnamesePhrase, notePhrase);
        }
        // Anchored to the detail title only for its window; the popup is centred on the screen.
        addPhrasePopup.showAtLocation(phraseTitleView, Gravity.CENTER, 0, 0);
    }

    /**
     * Dismissing also fires the dismiss listener; the flag is cleared here as well, so a later
     * favourite tap opens the popup again.
     */
    void closeAddPopup() {
        addPhrasePopup.dismiss();
        favoriteInProgress = false;
    }

    /**
     * Empties the three text boxes of the add popup in place.
     */
    void clearAddFields(EditText germanText, EditText phraseText, EditText noteText) {
        germanText.setText("");
        phraseText.setText("");
        noteText.setText("");
    }

    /**
     * Loads a 50 dp high Facebook banner into its container in the current page; loadAdmobBanner
     * calls it when the AdMob banner fails to load.
     */
    private void loadFacebookAd() {
        String facebookAdUnitId = getString(R.string.facebook_app_banner);
        // The ad unit id comes from the string resource.
        facebookAd = new com.facebook.ads.AdView(this, facebookAdUnitId, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
        facebookAd.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {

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
        // The container is looked up in dictionaryView, so the banner goes into the most recently
        // inflated page.
        LinearLayout adContainer = (LinearLayout) dictionaryView.findViewById(R.id.banner_container_facebook);
        adContainer.addView(facebookAd);
        facebookAd.loadAd();
    }

    /**
     * Loads the AdMob banner of the current page; it becomes visible only once an ad has loaded.
     */
    private void loadAdmobBanner() {
        admobBanner = (AdView) dictionaryView.findViewById(R.id.banner_container_admob);
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        // The listener is attached after loadAd is called on the same thread, so it is set before
        // any result is reported.
        admobBanner.loadAd(adRequest);

        // Listen request ads
        admobBanner.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                // The banner becomes visible only after an ad has loaded.
                admobBanner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // fall back to the Facebook banner
                admobBanner.setVisibility(View.GONE);
                // Each failed AdMob load adds a new Facebook banner to the container.
                loadFacebookAd();
            }

            @Override
            public void onAdLeftApplication() {
            }
        });
    }

    /**
     * Sets the empty view's text in the selected app language.
     */
    public void showNoData() {
        int language = MyApplication.getInstance().getSelectedLanguage();
        String result = getString(TranslateUtils.getStringResourceId(this, "title_no_data", language));
        emptyTitleView.setText(result);
    }

    /**
     * Reapplies all texts for the selected app language; isLoad true only sets texts, while false
     * also closes an open detail panel and repeats the current search so results follow the new
     * language.
     */
    public void refreshLabels(Boolean isLoad) {
        // Does nothing before a page has been inflated, because the views it sets are still null.
        if (dictionaryView != null) {
            showNoData();
            int language = MyApplication.getInstance().getSelectedLanguage();
            String searchString = getString(TranslateUtils.getStringResourceId(this, "title_search_here", language));
            String fromGermanString = getString(TranslateUtils.getStringResourceId(this, "chinese_vietnamese", language));
            String toGermanString = getString(TranslateUtils.getStringResourceId(this, "vietnamese_chinese", language));

            // The title follows the direction: mode 2 uses the "chinese_vietnamese" text and any
            // other mode the "vietnamese_chinese" text.
            searchField.setHint(searchString);
            if (languageMode == 2) {
                titleView.setText(fromGermanString);
            } else {
                titleView.setText(toGermanString);
            }

            // A null searchWord means no search has run yet, so there is nothing to repeat.
            if (!isLoad) {
                if (searchWord != null) {
                    // The detail panel is closed because its phrase came from the old results.
                    if (detailShown) {
                        slideOutRight(detailLayout);
                    }
                    // Repeats the search for the current word: an empty word clears the results
                    // and any other word queries the API again.
                    refreshSearch();
                }
            }
        }
    }
}
