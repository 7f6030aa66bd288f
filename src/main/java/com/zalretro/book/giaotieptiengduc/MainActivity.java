/*
 * Runs the app's main screen. It holds a five-page pager that cannot be swiped (list, search,
 * learning, history, translate), bottom navigation that switches pages, a side drawer menu, and a
 * toolbar whose contents change with the current tab. onCreate wires the views first. It then
 * posts the update check, speech-language detection, Facebook login setup, ads setup and
 * suggestion loading to the main looper, so they run after it returns. Search text is debounced
 * and handed to whichever ActionListener was last registered; voice recognition fills the same
 * field. Popups for adding phrases, learning count, translator and reminder scheduler are each
 * built on first use and reused, and broadcast receivers keep the menu and fragments in step with
 * upgrade, dictionary and language changes.
 */
package com.zalretro.book.giaotieptiengduc;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalretro.book.giaotieptiengduc.adapter.MainPagerAdapter;
import com.zalretro.book.giaotieptiengduc.adapter.MenuSelectedAdapter;
import com.zalretro.book.giaotieptiengduc.adapter.StickyMenuAdapter;
import com.zalretro.book.giaotieptiengduc.api.DropboxApi;
import com.zalretro.book.giaotieptiengduc.api.TranslateService;
import com.zalretro.book.giaotieptiengduc.data.AppResult;
import com.zalretro.book.giaotieptiengduc.data.DatabaseManager;
import com.zalretro.book.giaotieptiengduc.data.ResultsResponse;
import com.zalretro.book.giaotieptiengduc.model.entity.Category;
import com.zalretro.book.giaotieptiengduc.model.entity.Phrase;
import com.zalretro.book.giaotieptiengduc.listener.ActionListener;
import com.zalretro.book.giaotieptiengduc.listener.FragmentCallback;
import com.zalretro.book.giaotieptiengduc.listener.ItemListener;
import com.zalretro.book.giaotieptiengduc.listener.ReceiverListener;
import com.zalretro.book.giaotieptiengduc.listener.SwipeListener;
import com.zalretro.book.giaotieptiengduc.listener.ViewMoveListener;
import com.zalretro.book.giaotieptiengduc.notification.AlarmScheduler;
import com.zalretro.book.giaotieptiengduc.secu.AESCrypt;
import com.zalretro.book.giaotieptiengduc.utils.LanguageDetailsChecker;
import com.zalretro.book.giaotieptiengduc.utils.TranslateUtils;
import com.zalretro.book.giaotieptiengduc.popup2.ArrowPopupWindow;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;
import com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.InternetObservingSettings;
import com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.strategy.SocketInternetObservingStrategy;
import com.google.android.gms.ads.MobileAds;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.wang.avi.AVLoadingIndicatorView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.zakariya.stickyheaders.StickyHeaderLayoutManager;

/**
 * The fragments and the drawer menu adapter report back to this activity through the callbacks it
 * overrides below (mode and item-count changes, phrase editing, leaving a fragment, toggles and
 * row clicks in the menu), so it acts as the hub between them.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, FragmentCallback, SwipeListener, ItemListener, com.swipe.touch.RecyclerTouchListener.RecyclerTouchListenerHelper {
    /**
     * Toolbar container shown only while tab 4 is current; updateTabs toggles it together with the
     * four other toolbar containers.
     */
    View translateView;
    /**
     * Filled by buildMenuData from the database; onMenuItemClick uses the row number of menu
     * section 0 as an index into this list, so the list and the menu must be rebuilt together.
     */
    ArrayList<Category> categories;
    EditText searchInput;
    ImageButton clearSearchButton, voiceButton, warningButton;
    AVLoadingIndicatorView loadingIndicator;
    /**
     * startVoiceInput and stopVoiceInput flip this flag instead of setting it, so the two calls
     * must strictly alternate or the flag ends up inverted.
     */
    boolean voiceListening;
    SpeechRecognizer speechRecognizer;
    Intent recognizerIntent;
    TextView learningCountText;
    PopupWindow learningPopup;
    ImageButton repeatButton;
    /**
     * True from the first FAB tap until dismissAddPhrasePopup resets it; the animation end handler
     * checks it, so a dismissal during the 300 ms slide keeps the popup from opening afterwards.
     */
    boolean fabExpanded;
    /**
     * Offsets used by the FAB's expand animation: X is 10 dp, and Y holds the FAB's own top
     * position so it can be negated to lift the button to the top of its parent.
     */
    float fabTranslateX, fabTranslateY;
    LinearLayout searchView;
    /**
     * Holds the accent-stripped text of the last search that actually ran; afterTextChanged
     * compares the raw field text against it to decide whether to schedule another search.
     */
    String lastSearchText;
    MenuItem selectedMenuItem;
    DrawerLayout drawerLayout;
    RecyclerView stickyMenuList;
    StickyMenuAdapter menuAdapter;
    PopupWindow translatePopup, addPhrasePopup;
    Button savePhraseButton;
    TextView mainLanguageText, subLanguageText, noteTitleText;
    FloatingActionButton fab;
    /**
     * Phrase being edited, set by onEditPhrase; null means the save button inserts a new phrase.
     * Every dismissAddPhrasePopup call clears it, including the ones from configuration changes
     * and the back key.
     */
    Phrase editingPhrase;
    /**
     * Row of the edited phrase, passed back to the list fragment after a successful update.
     */
    int editingPosition;
    TextView volumeAlertView;
    /**
     * Built once alongside volumeAlertView and reused each time the overlay is added to the window
     * manager.
     */
    WindowManager.LayoutParams volumeAlertParams;
    CallbackManager callbackManager;
    PopupWindow schedulerPopup;
    TextView schedulerHeader;
    RecyclerView timerList, schedulerList;
    MenuSelectedAdapter timerAdapter, schedulerAdapter;
    IntentFilter upgradeFilter, dictionaryFilter;
    String recognitionLanguage;
    /**
     * Raw list of AppResult objects produced by filterSuggestions; rows in menu section 3 index
     * into it, and that section exists only after loadSuggestions has succeeded.
     */
    ArrayList suggestions;
    IntentFilter languageFilter;
    /**
     * Time of the previous back press that reached the exit check, in milliseconds; two presses
     * closer than 1000 ms finish the activity.
     */
    long lastBackPressTime;
    /**
     * Swiping is disabled in onCreate, so pages change only through setCurrentItem calls from the
     * bottom navigation listener.
     */
    private PageViewNotScroll viewPager;
    BottomNavigationView bottomNav;
    Toolbar toolbar;
    TextView listViewLabel, searchViewLabel, learningViewLabel, historyViewLabel;
    PhraseListFragment listFragment;
    SearchFragment searchFragment;
    LearningFragment learningFragment;
    HistoryFragment historyFragment;
    TranslateFragment translateFragment;
    View listView, searchViewContainer, learningView, historyView;
    /**
     * Set when the binding connects; onServiceDisconnected clears only chatHeadBound, so this
     * reference stays non-null after a disconnect and null checks elsewhere still pass.
     */
    private ChatHeadService chatHeadService;
    private boolean chatHeadBound;

    /**
     * On connect it shows the home page, makes sure at least one page exists, and only then shows
     * the current page, so showCurrentPage always has a page to display.
     */
    private ServiceConnection chatHeadConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ChatHeadService.LocalBinder binder = (ChatHeadService.LocalBinder) service;
            // get the service instance
            chatHeadService = binder.getService();
            chatHeadBound = true;
            chatHeadService.showHomePage();
            if (chatHeadService.getPageCount() == 0)
                chatHeadService.openNewPage();
            chatHeadService.showCurrentPage();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service reference is kept.
            chatHeadBound = false;
        }
    };

    /**
     * listMode and historyMode hold the row last reported by onModeSelected for each horizontal
     * menu. currentTab runs 0 to 4 in the same order as the bottom navigation items and the
     * fragments added in setupPager.
     */
    int listMode = 0, historyMode = 0, currentTab = 0;
    /**
     * Pending debounced search; every text change cancels it before a new one is scheduled.
     */
    private ScheduledFuture searchTask;

    /**
     * Runs on the scheduler's worker thread after the delay, then switches to the UI thread
     * because it reads the EditText and calls into the listener, which updates views.
     */
    Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The stored lastSearchText is this accent-stripped form, while
                    // afterTextChanged compares it with the unstripped field text.
                    String text = TranslateUtils.removeVietnameseAccents(searchInput.getText().toString());
                    lastSearchText = text;
                    // Empty text asks the listener to reset its results and any other text is
                    // passed as the query; with no listener registered the search has no effect.
                    if(text.length() == 0) {
                        if(suggestionListener!=null)
                            suggestionListener.onRefresh();
                    } else {
                        if(suggestionListener!=null)
                            suggestionListener.onSelect(text);
                    }
                }
            });
        }
    };
    private ActionListener suggestionListener;

    /**
     * Only one listener is kept; a later registration replaces the earlier one.
     */
    public void setSuggestionListener(ActionListener suggestionListener) {
        this.suggestionListener = suggestionListener;
    }

    /**
     * After a configuration change the list and history fragments rebuild their menus, and the
     * add-phrase popup is closed only if it is showing, because check is true.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(listFragment != null)
            listFragment.refreshMenu();
        if(historyFragment!=null)
            historyFragment.resetFavoriteMenu();
        dismissAddPhrasePopup(true);
    }

    /**
     * Stores this activity as the application's context; onResume repeats this whenever the
     * activity returns to the front.
     */
    void registerActivity() {
        MyApplication.getInstance().setAppContext(this);
    }

    /**
     * Below Android M this does nothing. On M and later, if drawing over other apps is not yet
     * allowed, it opens the system settings screen with request code 666, which onActivityResult
     * uses to start the chat head service once the permission is granted; if it is already
     * allowed, the service starts immediately.
     */
    public void requestOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //If the draw over permission is not available open the settings screen
            //to grant the permission.
            if (!Settings.canDrawOverlays(this)) {
                // The package: URI opens the settings page for this app directly instead of the
                // list of all apps.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 666);
            }else
                startChatHeadService();
        }
    }

    /**
     * Builds the whole screen in one pass, then defers network and SDK work to posted runnables so
     * the first frame is not held up by them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Facebook SDK is started before any layout or login code uses it; initFacebookLogin
        // calls sdkInitialize again later.
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        // The dictionary chat head starts at launch only when the user enabled it; on M and later
        // it goes through the overlay permission check first.
        if(MyApplication.getInstance().isDictionaryEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestOverlayPermission();
            }else
                startChatHeadService();
        }

        // Runs before setContentView so the application holds this activity as its context during
        // view setup.
        registerActivity();
        setContentView(R.layout.activity_main);
        // Get Behind Toolbar Object
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        // Find Toolbar Views
        this.listView = findViewById(R.id.toolbar_view_list);
        this.searchViewContainer = findViewById(R.id.toolbar_view_search);
        this.learningView = findViewById(R.id.toolbar_view_learning);
        this.historyView = findViewById(R.id.toolbar_view_history);
        this.translateView = findViewById(R.id.toolbar_view_translate);
        this.listViewLabel = (TextView) findViewById(R.id.textView_listview);
        this.searchViewLabel = (TextView) findViewById(R.id.textView_searchview);
        this.learningViewLabel = (TextView) findViewById(R.id.textView_learningview);
        this.historyViewLabel = (TextView) findViewById(R.id.textView_historyview);
        // Get Search Button
        this.searchView = (LinearLayout) findViewById(R.id.simpleSearchView);
        this.clearSearchButton = (ImageButton) findViewById(R.id.clearButton_search);
        this.clearSearchButton.setOnClickListener(this);
        // Get Search Text Field
        this.searchInput = (EditText) findViewById(R.id.tf_search_view);
        // Selected language code; throughout this class 0 selects the English fields and strings,
        // and any other value selects the Vietnamese ones.
        int language = MyApplication.getInstance().getSelectedLanguage();
        // TranslateUtils looks up a resource id for the named string in the given language, so
        // hints and labels follow the in-app language setting rather than the system locale.
        int searchStringId = TranslateUtils.getStringResourceId(this, "title_search_here", language);
        String searchHereText = getString(searchStringId);
        this.searchInput.setHint(searchHereText);
        // Drives the clear button and the debounced search as the user types.
        this.searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The clear button is visible only while the field has text.
                if(s.length() == 0) {
                    clearSearchButton.setVisibility(View.GONE);
                } else {
                    clearSearchButton.setVisibility(View.VISIBLE);
                }
                // cancel pending search task
                if(searchTask != null){
                    // A pending search is cancelled on every keystroke, so only the pause after
                    // the last key triggers one.
                    searchTask.cancel(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Cancelled again in case a task was scheduled between onTextChanged and this
                // call.
                if(searchTask != null){
                    searchTask.cancel(true);
                }
                // Reads the field rather than the Editable parameter; both hold the same text at
                // this point.
                String text = searchInput.getText().toString();
                // A search is scheduled when none has run yet or when the text differs from the
                // last search, so setting identical text again does not repeat the query.
                if(lastSearchText == null
                        || (lastSearchText!=null && text!=null && !lastSearchText.equals(text))) {
                    scheduleSearch();
                }
            }
        });
        // The keyboard's search key only hides the keyboard and drops focus; the query itself is
        // already handled by the debounce, and returning true consumes the action.
        this.searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any other editor action returns false so the default handling still applies.
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    TranslateUtils.hideKeyboard(searchInput, MainActivity.this);
                    searchInput.clearFocus();
                    return true;
                }
                return false;
            }
        });
        // Find Drawer Layout
        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Get Menu Buttons
        ImageButton menuButton = (ImageButton) findViewById(R.id.menuButton_list);
        // The toolbar buttons all share this activity's onClick, which dispatches on view id.
        menuButton.setOnClickListener(this);
        ImageButton languageButton = (ImageButton) findViewById(R.id.languageButton_list);
        languageButton.setOnClickListener(this);
        ImageButton gameButton = (ImageButton) findViewById(R.id.gameButton_list);
        gameButton.setOnClickListener(this);
        ImageButton testButton = (ImageButton) findViewById(R.id.testButton_list);
        testButton.setOnClickListener(this);
        this.repeatButton = (ImageButton) findViewById(R.id.repeatButton_list);
        this.repeatButton.setOnClickListener(this);
        ImageButton menuButton1 = (ImageButton) findViewById(R.id.menuButton_search);
        menuButton1.setOnClickListener(this);
        ImageButton menuButton2 = (ImageButton) findViewById(R.id.menuButton_learning);
        menuButton2.setOnClickListener(this);
        ImageButton menuButton3 = (ImageButton) findViewById(R.id.menuButton_history);
        menuButton3.setOnClickListener(this);
        ImageButton clearButton = (ImageButton) findViewById(R.id.clearButton_history);
        clearButton.setOnClickListener(this);
        this.voiceButton = (ImageButton) findViewById(R.id.voiceButton);
        this.voiceButton.setOnClickListener(this);
        this.warningButton = (ImageButton) findViewById(R.id.warningButton);
        this.warningButton.setOnClickListener(this);
        this.loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.avindicator);
        // Find Navigation View
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Initialize FAB Button
        this.fab = (FloatingActionButton) findViewById(R.id.fab);
        // The first tap slides the FAB and then opens the add-phrase popup; a tap while expanded
        // closes the popup instead.
        this.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if(view==fab) {
                    if (!fabExpanded) {
                        fabExpanded = true;
                        // translationX is read but not used; only the Y position feeds the
                        // animation below.
                        float translationX = view.getX();
                        float translationY = view.getY();
                        // Make pixels
                        float pixels = 10;
                        Resources r = getResources();
                        // Converts 10 dp to pixels: at density 3.0 this gives 30 px, used as the
                        // sideways shift.
                        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixels, r.getDisplayMetrics());
                        float offsetX = px;
                        fabTranslateX = offsetX;
                        // getY returns the FAB's top plus its current translation, which is 0 when
                        // collapsed. Negating it moves the FAB to its parent's top edge, so a FAB
                        // at y = 1500 px gets translationY = -1500.
                        fabTranslateY = translationY;
                        // The popup opens only when the 300 ms animation ends, so it appears after
                        // the FAB has moved out of the way.
                        view.animate().setDuration(300).translationX(fabTranslateX).translationY(-fabTranslateY).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Skips opening the popup if dismissAddPhrasePopup ran during the
                                // animation.
                                if(fabExpanded) {
                                    TranslateUtils.hideFab(fab);
                                    showAddPhrasePopup(listView, editingPhrase);
                                }
                            }
                        });
                        // Resize mode while the popup is open lets the keyboard shrink the window
                        // instead of covering the input fields; dismissAddPhrasePopup restores
                        // ADJUST_NOTHING.
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    } else {
                        // dismissAddPhrasePopup with check true resets the FAB only if the popup
                        // is actually showing.
                        dismissAddPhrasePopup(true);
                    }
                }
            }
        });
        // Get Page View Not Scroll
        this.viewPager = (PageViewNotScroll) findViewById(R.id.viewpager);
        // With swiping off, pages can change only through the bottom navigation, which keeps
        // currentTab and the pager in step.
        this.viewPager.setCanScroll(false);
        this.bottomNav = (BottomNavigationView) findViewById(R.id.navigation);
        // Called before the listener is attached so the titles and the tab 0 toolbar are set on
        // the first frame.
        updateTabs();
        this.bottomNav.setOnNavigationItemSelectedListener(new
                                                              BottomNavigationView.OnNavigationItemSelectedListener() {
                                                                  @Override
                                                                  public boolean onNavigationItemSelected(MenuItem item) {
                                                                      // Each navigation item id maps to a pager index; the
                                                                      // mapping must match the fragment order in
                                                                      // setupPager.
                                                                      switch (item.getItemId()) {
                                                                          case R.id.navigation_list:
                                                                              currentTab = 0;
                                                                              viewPager.setCurrentItem(currentTab);
                                                                              break;
                                                                          case R.id.navigation_search:
                                                                              currentTab = 1;
                                                                              viewPager.setCurrentItem(currentTab);
                                                                              break;
                                                                          case R.id.navigation_learning:
                                                                              currentTab = 2;
                                                                              viewPager.setCurrentItem(currentTab);
                                                                              break;
                                                                          case R.id.navigation_history:
                                                                              currentTab = 3;
                                                                              viewPager.setCurrentItem(currentTab);
                                                                              break;
                                                                          case R.id.navigation_translate:
                                                                              currentTab = 4;
                                                                              viewPager.setCurrentItem(currentTab);
                                                                              break;
                                                                      }
                                                                      updateTabs();
                                                                      updateFabVisibility();
                                                                      // Returning false stops the navigation view from
                                                                      // checking the item itself; onPageSelected sets the
                                                                      // checked state from the pager position instead.
                                                                      return false;
                                                                  }
                                                              });
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Unchecks the previously selected item; before any page change that is item 0.
                if(selectedMenuItem!=null)
                    selectedMenuItem.setChecked(false);
                else
                    bottomNav.getMenu().getItem(0).setChecked(false);
                Log.d("page", "onPageSelected: "+position);
                // Relies on pager positions and navigation menu indexes being the same 0 to 4
                // order.
                bottomNav.getMenu().getItem(position).setChecked(true);
                selectedMenuItem = bottomNav.getMenu().getItem(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Fragments are created and handed to the adapter after the page-change listener is
        // attached.
        setupPager(this.viewPager);
        // Get Main Screen Menu
        stickyMenuList = (RecyclerView) findViewById(R.id.id_stick_menu);
        // This layout manager is replaced by another StickyHeaderLayoutManager later in onCreate,
        // after the adapter is set.
        StickyHeaderLayoutManager linearLayoutManager = new StickyHeaderLayoutManager();
        stickyMenuList.setLayoutManager(linearLayoutManager);
        // Build Menu List
        ArrayList menuData = buildMenuData();
        // Build Menu Adapter
        menuAdapter = new StickyMenuAdapter(menuData, this, language);
        // Row clicks and toggles in the drawer menu call back into this activity.
        menuAdapter.setListener(this);
        stickyMenuList.setAdapter(menuAdapter);

        // Check for updates
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                checkForUpdates();
            }
        });
        // The three posted runnables run in posting order on the main thread after onCreate
        // returns; the update check and the suggestion request only enqueue calls, so their
        // responses arrive later and asynchronously.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Load Language Details for Speech Services
                requestLanguageDetails();
                initFacebookLogin();
                initAds();
            }
        });

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadSuggestions();
            }
        });

        // Installs a fresh sticky layout manager on the list that already has its adapter.
        stickyMenuList.setLayoutManager(new StickyHeaderLayoutManager());
        // Load the number of Phrases Learning
        learningCountText =(TextView)findViewById(R.id.tv_NumberLearning);
        // learningFragment already exists at this point because setupPager has run, so it receives
        // the count too.
        updateLearningCount();
        // Tapping the learning-count card opens the popup for choosing how many phrases to learn.
        RelativeLayout cardView = (RelativeLayout) findViewById(R.id.cardView_numLearning);
        cardView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            showMenuLearningPopup(cardView);
                                        }
                                    });
        // Shows the low-volume overlay right away if the media volume is already muted or low.
        updateVolumeAlert();

        // Only a fresh launch handles the notification extra, so recreating the activity after
        // rotation does not repeat the search.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            // A notification carries a phrase id; the id is stored through setScore and read back
            // through getScore before use.
            if (extras != null && extras.containsKey("NOTIFICATION_PHRASEID_KEY")) {
                int id = extras.getInt("NOTIFICATION_PHRASEID_KEY");
                MyApplication.getInstance().setScore(id);
                // Search
                id = MyApplication.getInstance().getScore();
                // Ids of 0 or less are skipped; otherwise the phrase text in the current language
                // is placed in the search field.
                if (id > 0) {
                    Phrase item = DatabaseManager.getPhraseById(this, id);
                    if (item != null) {
                        searchInput.setText(language == 0 ? item.english : item.vietnamese);
                        refreshSearchState();
                    }
                }
                // Selecting the search item fires the navigation listener, which sets currentTab
                // to 1, switches the page and updates the toolbar.
                bottomNav.setSelectedItemId(R.id.navigation_search);
            }
        }

        // Checks connectivity by opening sockets to a host and port taken from system properties,
        // defaulting to google.com port 80. Probing runs on the io scheduler and results are
        // delivered on the main thread, where they touch views.
        ReactiveNetwork.observeInternetConnectivity(InternetObservingSettings.
                host(System.getProperty("app.probe.host", "google.com")).port(Integer.getInteger("app.probe.port", 80)).strategy(new SocketInternetObservingStrategy()).build())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override public void accept(Boolean isConnected) {
                        // The warning button is shown only while offline; tapping it explains that
                        // speech-to-text needs a connection.
                        if (isConnected) {
                            // Hide Warning Button.
                            warningButton.setVisibility(View.GONE);
                        } else {
                            // Show Warning Button.
                            warningButton.setVisibility(View.VISIBLE);
                            // Voice input stops when the connection drops, and the indicator is
                            // hidden first.
                            if(voiceListening){
                                loadingIndicator.setVisibility(View.INVISIBLE);
                                stopVoiceInput();
                            }

                        }
                        // Other components read this application-wide flag.
                        MyApplication.getInstance().setNetworkConnected(isConnected);
                    }
                });
    }

    /**
     * Returns three groups: a first list holding the localized title map and the category map,
     * then the main menu rows, then the settings rows. It also refreshes the categories field that
     * section 0 clicks index into.
     */
    private ArrayList buildMenuData() {
        int language = MyApplication.getInstance().getSelectedLanguage();
        // Get categories
        int stringId = TranslateUtils.getStringResourceId(this, "title_category", language);
        // Section header text, stored under TITLE_KEY for the menu adapter.
        String topicLabel = getString(stringId);
        ArrayList menuData = new ArrayList();
        // Get topic title view
        Map<String, Object> map1 = new HashMap<String, Object>();
        // The adapter reads these maps by key: TITLE_KEY carries the header text and CATEGORY_KEY
        // the category list.
        map1.put("TITLE_KEY", topicLabel);
        menuData.add(map1);
        // Build Category Adapter
        categories = DatabaseManager.getCategories(this);
        // The whole category list sits in one map entry, so the adapter gets it as a single
        // element.
        Map<String, Object> map2 = new HashMap<String, Object>();
        map2.put("CATEGORY_KEY", categories);
        menuData.add(map2);
        // Load Main Menu
        ArrayList mainMenu = TranslateUtils.buildMainMenu(this, language);
        // Load Settings Menu
        ArrayList settingsMenu = TranslateUtils.buildSettingsMenu(this, language, MyApplication.getInstance().isRecordingEnabled());
        // Group order sets the adapter's section numbering that onMenuItemClick and
        // notifySectionItemChanged depend on: section 1 holds the reminder (row 0), dictionary
        // (row 1) and translator (row 3) rows, and section 2 holds the settings rows. The settings
        // rows depend on isRecordingEnabled, and onMenuItemClick shifts its row indexes down by
        // one when that flag is true.
        ArrayList menuData2 = new ArrayList();
        menuData2.add(menuData);
        menuData2.add(mainMenu);
        menuData2.add(settingsMenu);
        // Return menu data
        return menuData2;
    }

    /**
     * Fetches an app list asynchronously through a Retrofit service; on success the filtered apps
     * are appended as a new menu section, and failures are ignored.
     */
    private void loadSuggestions() {
        // The Retrofit service is created anew on each call.
        TranslateService apiService = DropboxApi.getDropboxRetrofit().create(TranslateService.class);
        Call<ResultsResponse> call = apiService.getSuggestions();

        call.enqueue(new Callback<ResultsResponse>() {
            @Override
            public void onResponse(Call<ResultsResponse> call, Response<ResultsResponse> response) {
                // A response with no body, such as an HTTP error, leaves the menu unchanged.
                if (response.body() == null) return;
                List<AppResult> lst = response.body().getResults();
                // Replaces the field each time, so clicks in section 3 always index the latest
                // filtered list.
                suggestions = filterSuggestions(lst);
                if (suggestions.size() > 0) {
                    int language = MyApplication.getInstance().getSelectedLanguage();
                    // Add suggestion section
                    int stringId = TranslateUtils.getStringResourceId(MainActivity.this, "title_suggestion", language);
                    String title = getString(stringId);
                    // The section title is localized at the moment the response arrives.
                    menuAdapter.addSection(suggestions, title);
                    // Index 3 follows the groups added by buildMenuData.
                    menuAdapter.notifySectionInserted(3);
                }
            }

            // Network failures are silently ignored; the menu simply has no suggestion section.
            @Override
            public void onFailure(Call<ResultsResponse> call, Throwable t) {
            }
        });
    }

    /**
     * Downloads a text record and parses it by separators. It offers an update dialog when the
     * published version is newer, then applies two flagged groups of settings to the application
     * object.
     */
    private void checkForUpdates() {
        try {
            // Any exception while building the call is swallowed by the outer catch.
            TranslateService apiService = DropboxApi.getDropboxRetrofit().create(TranslateService.class);
            Call<ResponseBody> call = apiService.getUpdateInfo();
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        // A null body makes this throw; the inner catch prints the stack trace and
                        // nothing is applied.
                        String content = response.body().string();
                        // Record layout: name:version, then "#%#%#%", then two "###"-separated
                        // groups joined by "@@@@@". For example
                        // "appname:2.0#%#%#%1###a###b###c@@@@@0###x###y###z" gives version 2.0, a
                        // first group with flag 1, and a second group with flag 0.
                        String[] strings = content.split("#%#%#%");
                        String string = strings[0];
                        String[] dataStrings = string.split(":");
                        // Everything below, including the settings groups, is applied only when
                        // the first field matches this exact name.
                        if (dataStrings[0].equals("tiengducgiaotiep")) {
                            // Offer update when a newer version exists
                            String newVersion  = dataStrings[1];
                            String currentVersion = MainActivity.this.getPackageManager().getPackageInfo(MainActivity.this.getPackageName(), 0).versionName;	/// current version
                            // Both version strings are turned into numbers by parseVersionCode so
                            // they compare numerically rather than as text.
                            long newVersionCode = TranslateUtils.parseVersionCode(newVersion);
                            long currentVersionCode = TranslateUtils.parseVersionCode(currentVersion);
                            // The dialog appears only when the installed version is strictly
                            // older; equal versions show nothing.
                            if( currentVersionCode < newVersionCode ){
                                int language = MyApplication.getInstance().getSelectedLanguage();
                                // Get Translations
                                int stringId = TranslateUtils.getStringResourceId(MainActivity.this, "title_message", language);
                                String message = getString(stringId);
                                stringId = TranslateUtils.getStringResourceId(MainActivity.this, "title_update_app1", language);
                                String updateApp1 = getString(stringId);
                                stringId = TranslateUtils.getStringResourceId(MainActivity.this, "title_update_app2", language);
                                String updateApp2 = getString(stringId);
                                stringId = TranslateUtils.getStringResourceId(MainActivity.this, "title_update", language);
                                String updateApp = getString(stringId);
                                stringId = TranslateUtils.getStringResourceId(MainActivity.this, "title_later", language);
                                String updateLater = getString(stringId);
                                // The message wraps the new version between two localized
                                // fragments.
                                String content2 = updateApp1 + newVersion + updateApp2;
                                // Build Dialog
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
                                        .setTitle(message)
                                        .setMessage(content2)
                                        .setCancelable(false)
                                        .setPositiveButton(updateApp, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The update button opens the Play Store page for
                                                // this package.
                                                String playUrl = TranslateUtils.getPlayStoreUrl(getPackageName());
                                                MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse(playUrl)));
                                            }
                                        })
                                        .setNegativeButton(updateLater, null);
                                // Show Dialog
                                builder.show();
                            }
                            // Parsing continues whether or not the dialog was shown.
                            String freeString = strings[1];
                            String[] freeSplit = freeString.split("@@@@@");
                            String trialInfo = freeSplit[0];
                            String[] trialData = trialInfo.split("###");
                            // Integer.valueOf throws on text that is not a number, and a missing
                            // field throws an index exception; either one jumps to the catch and
                            // stops parsing, but values set before that point stay applied.
                            int on = Integer.valueOf(trialData[0]);
                            // A flag of 0 turns sound on and stores the next three fields as
                            // device token, email and user id; any other value leaves them
                            // unchanged.
                            if(on==0){
                                MyApplication.getInstance().setSoundOn(true);
                                String deviceToken = trialData[1];
                                String email = trialData[2];
                                String id = trialData[3];
                                MyApplication.getInstance().setDeviceToken(deviceToken);
                                MyApplication.getInstance().setUserEmail(email);
                                MyApplication.getInstance().setUserId(id);
                            }
                            // The second group is parsed the same way.
                            String premiumInfo = freeSplit[1];
                            String[] premiumData = premiumInfo.split("###");
                            on = Integer.valueOf(premiumData[0]);
                            // A flag of 0 sets premium and stores the current book, chapter and
                            // lesson strings.
                            if(on==0) {
                                MyApplication.getInstance().setPremium(true);
                                String currentBook = premiumData[1];
                                String currentChapter = premiumData[2];
                                String currentLesson = premiumData[3];
                                MyApplication.getInstance().setCurrentBook(currentBook);
                                MyApplication.getInstance().setCurrentChapter(currentChapter);
                                MyApplication.getInstance().setCurrentLesson(currentLesson);
                            }

                        }
                    } catch (Exception e) {
                        // Parse errors are only printed; the screen goes on without update or
                        // settings data.
                        e.printStackTrace();
                    }
                }

                // Request failures are ignored.
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                }
            });
        } catch (Exception e1) {
        }
    }

    /**
     * Debounces search: each call schedules one run of searchRunnable 1.5 s later and keeps the
     * handle so the next keystroke can cancel it.
     */
    private void scheduleSearch(){
        // A new single-thread scheduler is created for every call; the shutdown below lets its
        // thread end once the one task has run or been cancelled.
        ScheduledExecutorService worker =
                Executors.newScheduledThreadPool(1);

        // For example, typing three letters 300 ms apart cancels the first two tasks, and the
        // search runs once, 1500 ms after the last letter.
        searchTask = worker.schedule(searchRunnable, 1500, TimeUnit.MILLISECONDS);
        // The scheduled search still runs; the worker thread ends after it.
        worker.shutdown();

    }

    /**
     * Used after the field is filled from code: it updates the clear button and schedules a search
     * even when the text matches lastSearchText.
     */
    private void refreshSearchState(){
        if(searchInput.getText().toString().length() == 0) {
            clearSearchButton.setVisibility(View.GONE);
        } else {
            clearSearchButton.setVisibility(View.VISIBLE);
        }
        // Setting the text may already have scheduled a search through afterTextChanged; this call
        // stores a new handle in searchTask.
        scheduleSearch();
    }

    /**
     * Each return to the front re-registers the app context and sets up the receivers.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.getInstance().setAppContext(this);
        // The upgrade receiver is needed only while the recording flag is false; once the flag is
        // true it is removed.
        if(MyApplication.getInstance().isRecordingEnabled()) {
            unregisterUpgradeReceiver();
        }else{
            initUpgradeFilter();
            registerUpgradeReceiver();
        }
        // The dictionary receiver is registered on every resume; registerDictionaryReceiver
        // swallows any exception this causes.
        initDictionaryFilter();
        registerDictionaryReceiver();
        // The language receiver is registered only when LanguageActivity is launched, so coming
        // back to this screen removes it; an exception from removing a receiver that is not
        // registered is swallowed.
        unregisterLanguageReceiver();
    }

    /**
     * Removes the overlay so it does not stay on screen over other apps while this activity is in
     * the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // onCreate and volume key presses add it again through updateVolumeAlert.
        removeVolumeAlert();
    }

    /**
     * Removes the overlay view in case the window manager still holds it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeVolumeAlert();
    }

    /**
     * Removes the view only while it is attached, which a non-null parent shows, so extra calls do
     * nothing.
     */
    private void removeVolumeAlert() {
        // The window service is looked up each time instead of being kept in a field.
        if (volumeAlertView != null && volumeAlertView.getParent() != null) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(volumeAlertView);
        }
    }

    /**
     * An empty warning text removes the overlay; any other text builds the view and layout params
     * on first use, updates the text and makes sure the overlay is showing.
     */
    private void updateVolumeAlert() {
        String text = getVolumeWarningText();
        // getVolumeWarningText returns an empty string when the volume is above 40%.
        if(text.length()==0){
            removeVolumeAlert();
        }else{
            // The view and params are created only once; later calls reuse them and just change
            // the text.
            if (volumeAlertView == null) {
                // Get display metrics
                float density = getResources().getDisplayMetrics().density;
                // Height is 25 dp rounded up: at density 2.0, ceil(50.0) = 50 px.
                int minHeight = (int) Math.ceil(density * 25.0f);
                // Build item view
                volumeAlertView = new TextView(this);
                volumeAlertView.setTextColor(Color.BLACK);
                volumeAlertView.setBackgroundColor(Color.WHITE);
                volumeAlertView.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                volumeAlertView.setLayoutParams(params1);
                // Build layout params
                int typeOverlay = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                // TYPE_APPLICATION_OVERLAY exists only from Android O; earlier versions use the
                // system error window type instead.
                int typeSystemError = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                int type;
                // The type must suit the running version or addView rejects the window.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    type = typeOverlay;
                }else{
                    type = typeSystemError;
                }
                // The overlay never takes focus and lets touches outside its bounds reach the
                // windows below it.
                int flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                // Full width, fixed height, with a transparent pixel format.
                volumeAlertParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        minHeight,
                        type,
                        flags,
                        PixelFormat.TRANSPARENT
                );
                // Pinned to the top edge of the screen.
                volumeAlertParams.gravity = Gravity.TOP | Gravity.RIGHT;
            }
            // The text is refreshed on every call, so switching between mute and low volume
            // updates the message in place.
            volumeAlertView.setText(text);
            showVolumeAlert();
        }
    }

    /**
     * Adds the overlay only when the running version allows drawing over other apps and the view
     * is not already attached; on M to N it may request the permission instead.
     */
    private void showVolumeAlert() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On O and later only canDrawOverlays decides, and no request is made here; the
            // permission is granted through the settings screen opened in
            // requestOverlayPermission.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                if (Settings.canDrawOverlays(this)) {
                    if (volumeAlertView != null) {
                        if(volumeAlertView.getParent() == null) {
                            // Add Overlay View
                            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                            wm.addView(volumeAlertView, volumeAlertParams);
                        }
                    }
                }
            }else {
                // On M to N the manifest permission check or canDrawOverlays is enough to add the
                // view.
                int hasDrawOverlayPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.SYSTEM_ALERT_WINDOW);
                if (hasDrawOverlayPermission == PackageManager.PERMISSION_GRANTED || Settings.canDrawOverlays(this)) {
                    if (volumeAlertView != null) {
                        if(volumeAlertView.getParent() == null) {
                            // Add Overlay View
                            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                            wm.addView(volumeAlertView, volumeAlertParams);
                        }
                    }
                } else {
                    // When neither passes, a runtime request with code 555 is made unless a
                    // rationale should be shown; onRequestPermissionsResult retries
                    // updateVolumeAlert after a grant.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW}, 555);
                    }
                }
            }
        } else  {
            if (volumeAlertView != null) {
                if(volumeAlertView.getParent() == null) {
                    // Add Overlay View
                    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    wm.addView(volumeAlertView, volumeAlertParams);
                }
            }
        }
    }

    /**
     * Uses the music stream's current level divided by its maximum: 0 gives the mute text, a ratio
     * up to 0.4 gives the low-volume text, and anything higher gives an empty string.
     */
    private String getVolumeWarningText() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int mediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int mediaMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        double volume;
        // A maximum of 0 is treated as muted, which also avoids dividing by zero.
        if (mediaMaxVolume == 0) {
            volume = 0;
        } else {
            // For example, 6 of 15 gives 0.4 and shows the low text, while 7 of 15 gives about
            // 0.47 and shows nothing.
            volume = (float) mediaVolume / (float) mediaMaxVolume;
        }
        // Exactly 0 means muted; 1 of 15 (about 0.07) falls into the low-volume branch.
        if (volume == 0) {
            int muteTextId = TranslateUtils.getStringResourceId(this, "alert_volumn_mute", MyApplication.getInstance().getSelectedLanguage());
            return getString(muteTextId);
        }else if(volume<=0.4){
            // The threshold includes 0.4 itself.
            int lowTextId = TranslateUtils.getStringResourceId(this, "alert_volumn_zoom", MyApplication.getInstance().getSelectedLanguage());
            return getString(lowTextId);
        }else{
            return "";
        }
    }

    /**
     * Shows the stored learning count on the toolbar card and copies it into the learning fragment
     * so both use the same number.
     */
    private void updateLearningCount() {
        int numLearning = MyApplication.getInstance().getLearningCount();
        String learningText = String.valueOf(numLearning);
        learningCountText.setText(learningText);
        // The fragment field is written directly; before setupPager has run, only the label is
        // updated.
        if(learningFragment!=null)
            learningFragment.numLearning = numLearning;
    }

    /**
     * Relabels the five navigation items in the current language, shows the toolbar container for
     * currentTab and hides the other four. It then tells fragments that are not current that they
     * were left.
     */
    private void updateTabs(){
        // Screen diagonal in inches; below 6 inches, non-English titles for the first three items
        // are replaced with fixed string resources.
        final double screenInches = TranslateUtils.getScreenDiagonal(this);
        Menu menu = bottomNav.getMenu();
        MenuItem navList = menu.getItem(0);
        MenuItem navSearch = menu.getItem(1);
        MenuItem navLearning = menu.getItem(2);
        MenuItem navHistory = menu.getItem(3);
        MenuItem navTranslate = menu.getItem(4);
        int language = MyApplication.getInstance().getSelectedLanguage();
        // Each title goes through the per-language resource lookup.
        int buttonTitleId = TranslateUtils.getStringResourceId(this, "title_list", language);
        String listText = getString(buttonTitleId);
        buttonTitleId = TranslateUtils.getStringResourceId(this, "title_search", language);
        String searchText = getString(buttonTitleId);
        buttonTitleId = TranslateUtils.getStringResourceId(this, "title_learning", language);
        String learningText = getString(buttonTitleId);
        buttonTitleId = TranslateUtils.getStringResourceId(this, "title_history", language);
        String historyText = getString(buttonTitleId);
        buttonTitleId = TranslateUtils.getStringResourceId(this, "title_translate", language);
        String translateText = getString(buttonTitleId);
        navList.setTitle(listText);
        navSearch.setTitle(searchText);
        navLearning.setTitle(learningText);
        navHistory.setTitle(historyText);
        navTranslate.setTitle(translateText);
        // Exactly one of the five toolbar containers is visible for each value of currentTab.
        if (currentTab == 0) {
            listView.setVisibility(View.VISIBLE);
            searchViewContainer.setVisibility(View.GONE);
            learningView.setVisibility(View.GONE);
            historyView.setVisibility(View.GONE);
            translateView.setVisibility(View.GONE);
            listViewLabel.setText(listText);
            // Only items 0 to 2 get the short titles, and only the current tab uses the selected
            // form; on tabs 3 and 4 all three use the unselected form, while the history and
            // translate items keep their localized titles.
            if(language!=0 && screenInches<6) {
                navList.setTitle(getString(R.string.title_list_selected));
                navSearch.setTitle(getString(R.string.title_search));
                navLearning.setTitle(getString(R.string.title_learning));
            }
            // The search bar is visible only on tab 1.
            searchView.setVisibility(View.GONE);
        } else if (currentTab == 1) {
            searchViewContainer.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            learningView.setVisibility(View.GONE);
            historyView.setVisibility(View.GONE);
            translateView.setVisibility(View.GONE);
            searchViewLabel.setText(searchText);
            if(language!=0 && screenInches<6) {
                navList.setTitle(getString(R.string.title_list));
                navSearch.setTitle(getString(R.string.title_search_selected));
                navLearning.setTitle(getString(R.string.title_learning));
            }
            searchView.setVisibility(View.VISIBLE);
        } else if (currentTab == 2) {
            learningView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            searchViewContainer.setVisibility(View.GONE);
            historyView.setVisibility(View.GONE);
            translateView.setVisibility(View.GONE);
            learningViewLabel.setText(learningText);
            if(language!=0 && screenInches<6) {
                navList.setTitle(getString(R.string.title_list));
                navSearch.setTitle(getString(R.string.title_search));
                navLearning.setTitle(getString(R.string.title_learning_selected));
            }
            searchView.setVisibility(View.GONE);
        } else if(currentTab == 3){
            historyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            searchViewContainer.setVisibility(View.GONE);
            learningView.setVisibility(View.GONE);
            translateView.setVisibility(View.GONE);
            historyViewLabel.setText(historyText);
            if(language!=0 && screenInches<6) {
                navList.setTitle(getString(R.string.title_list));
                navSearch.setTitle(getString(R.string.title_search));
                navLearning.setTitle(getString(R.string.title_learning));
            }
            searchView.setVisibility(View.GONE);
        }else if(currentTab == 4){
            translateView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            searchViewContainer.setVisibility(View.GONE);
            learningView.setVisibility(View.GONE);
            historyView.setVisibility(View.GONE);
            searchView.setVisibility(View.GONE);
            if(language!=0 && screenInches<6) {
                navList.setTitle(getString(R.string.title_list));
                navSearch.setTitle(getString(R.string.title_search));
                navLearning.setTitle(getString(R.string.title_learning));
            }
        }
        // Runs on every call, including at startup, so leaving search stops voice input and
        // leaving the list stops auto-play.
        if (currentTab != 1) {
            onFragmentLeft(searchFragment);
        }
        if (currentTab != 0) {
            onFragmentLeft(listFragment);
        }
    }

    /**
     * The FAB is shown only on the list tab and only when the list's mode row is 2; all other
     * cases hide it.
     */
    private void updateFabVisibility() {
        if (currentTab != 0) {
            TranslateUtils.hideFab(fab);
        } else if (listMode == 2) {
            TranslateUtils.showFab(fab);
        } else {
            TranslateUtils.hideFab(fab);
        }
    }

    /**
     * Starts the service before binding, so it keeps running after this activity unbinds; the
     * connection callback then shows its pages.
     */
    private void startChatHeadService() {
        // Start Service
        Intent serviceIntent = new Intent(MainActivity.this, ChatHeadService.class);
        // Each call starts and binds again; a repeated start reaches the service that is already
        // running.
        startService(serviceIntent);
        // Bind Service
        bindService(serviceIntent, chatHeadConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Keeps apps with a non-null bundle id other than this package whose name contains one of the
     * keywords, ignoring case. It then moves apps matching a priority list to the front in that
     * list's order.
     */
    public ArrayList filterSuggestions(List<AppResult> results) {
        ArrayList suggestionApps = new ArrayList();
        String myPackage = getPackageName();
        String[] names = new String[]{"German", "English Listening", "English Quote", "English words", "Learn English", "Bible",
                "Toeic", "Lock"};
        String[] namesVi = new String[]{"German", "Lock", "Ti\u1ebfng \u0111\u1ee9c", "Anh - \u0110\u1ee9c", "\u0110\u1ee9c - Anh",
                "Ti\u1ebfng Anh giao ti\u1ebfp", "Ng\u1eef ph\u00e1p ti\u1ebfng anh", "English Listening",
                "English Quote", "English words", "Learn English", "Bible", "Toeic", "Lock"};
        // A language other than 0 switches both keyword lists to the Vietnamese sets.
        int language = MyApplication.getInstance().getSelectedLanguage();
        if (language != 0) {
            names = namesVi;
        }
        int count = results.size();
        for (int i = 0; i < count; i++) {
            AppResult app = results.get(i);
            String bundleId = app.getBundleId();
            // Entries without a bundle id, and this app itself, are never suggested.
            if (bundleId != null && !bundleId.equals(myPackage)) {
                int len = names.length;
                // The break after the first matching keyword keeps each app from being added more
                // than once.
                for (int k = 0; k < len; k++) {
                    String name = names[k].toLowerCase();
                    if (app.getTrackName().toLowerCase().contains(name)) {
                        suggestionApps.add(app);
                        break;
                    }
                }
            }
        }
        // Names that are moved to the top of the list, in this order
        String[] list1 = new String[]{"German", "English - German", "German - English", "Lock", "English"};
        // Priority names; the earlier a name appears, the nearer to the top its matches are
        // placed.
        String[] list1Vi = new String[]{"Ti\u1ebfng \u0110\u1ee9c", "Anh - \u0110\u1ee9c", "\u0110\u1ee9c - Anh", "German", "Lock",
                "Ti\u1ebfng anh", "English"};
        if (language != 0) {
            list1 = list1Vi;
        }
        // The size stays fixed during reordering because every remove is followed by an add, so
        // the indexes stay valid.
        int count1 = suggestionApps.size();
        // Next free slot at the top of the list.
        int topIndex = 0;
        for (int i = 0; i < list1.length; i++) {
            String application = list1[i].toLowerCase();
            for (int j = 0; j < count1; j++) {
                AppResult app = (AppResult) suggestionApps.get(j);
                if (app.getTrackName().toLowerCase().contains(application)) {
                    // The selected flag is stored on the AppResult itself, so an app that was
                    // already moved keeps its place when a later priority name also matches it.
                    if (!app.isSelected()) {
                        // Trace: list [A "Learn English", B "German Words"]; the name "german"
                        // matches B at index 1, which moves to index 0, giving [B, A] with
                        // topIndex 1. Later "english" matches A at index 1, which stays at index
                        // 1.
                        suggestionApps.remove(j);
                        suggestionApps.add(topIndex, app);
                        app.setSelected(true);
                        topIndex++;
                    }
                }
            }
        }
        return suggestionApps;
    }

    /**
     * The back key closes the add-phrase popup first, then the drawer, and otherwise needs a
     * second press within one second to exit.
     */
    @Override
    public void onBackPressed() {
        // The press is consumed only when a showing popup was actually closed.
        if(dismissAddPhrasePopup(true))
            return;
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else{
            // For example, presses at t = 0 ms and t = 800 ms exit; presses at t = 0 ms and t =
            // 1200 ms just show the toast twice.
            if(lastBackPressTime + 1000 > System.currentTimeMillis()) {
                StartAppAd.onBackPressed(this);
                super.onBackPressed();
            }else{
                int language = MyApplication.getInstance().getSelectedLanguage();
                // Get Translations
                int stringId = TranslateUtils.getStringResourceId(this, "alert_back_to_exit", language);
                String message = getString(stringId);
                Toast toast = Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT);
                toast.show();
            }
            // Updated on every press that reaches this branch, including the one that shows the
            // toast.
            lastBackPressTime = System.currentTimeMillis();
        }
    }

    /**
     * Selecting a navigation drawer item only closes the drawer.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Creates the five fragments in tab order and keeps them in fields, so the activity can call
     * them directly from callbacks and receivers.
     */
    private void setupPager(ViewPager viewPager) {
        // Get Adapter
        MainPagerAdapter pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        // Initialize List Fragment
        listFragment = new PhraseListFragment();
        // The list fragment reports mode changes and its parent-level events to this activity.
        listFragment.setModeListener(this);
        listFragment.setParentListener(this);
        // Initialize Search Fragment
        searchFragment = new SearchFragment();
        searchFragment.setListener(this);
        // Initialize Learning Fragment
        learningFragment = new LearningFragment();
        // Initialize History Fragment
        historyFragment = new HistoryFragment();
        // The history fragment reports its item count, which controls the clear button.
        historyFragment.setCountListener(this);
        // Initialize Translate Fragment
        translateFragment = new TranslateFragment();
        // Add Fragments to Adapter
        pagerAdapter.addFragment(listFragment);
        pagerAdapter.addFragment(searchFragment);
        pagerAdapter.addFragment(learningFragment);
        pagerAdapter.addFragment(historyFragment);
        pagerAdapter.addFragment(translateFragment);
        // Set Adapter
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Lets volume keys change the volume first through super, then recomputes the overlay on each
     * key-down, including auto-repeats while the key is held.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // The result from super is returned unchanged, so the system volume handling still
                // applies.
                boolean handled = super.dispatchKeyEvent(event);
                if (action == KeyEvent.ACTION_DOWN) {
                    updateVolumeAlert();
                }
                return handled;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                handled = super.dispatchKeyEvent(event);
                if (action == KeyEvent.ACTION_DOWN) {
                    updateVolumeAlert();
                }
                return handled;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    /**
     * While the history page (index 3) is showing, every touch is copied to the history fragment
     * before normal dispatch; other pages are not affected.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Index 3 matches the history fragment's position in setupPager.
        if(viewPager.getCurrentItem() == 3) {
            historyFragment.dispatchTouch(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * The swipe helper's activity touch listener is attached only while the history page is
     * current.
     */
    @Override
    public void setOnActivityTouchListener(com.swipe.touch.ActivityTouchListener event) {
        if(viewPager.getCurrentItem() == 3) {
            historyFragment.setTouchListener(event);
        }
    }

    /**
     * One handler for every toolbar button, chosen by view id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.menuButton_list:
            case R.id.menuButton_search:
            case R.id.menuButton_learning:
            case R.id.menuButton_history:
                try {
                    // Each tab's toolbar has its own menu button, and all of them open the same
                    // drawer; any exception is printed instead of thrown.
                    drawerLayout.openDrawer(Gravity.LEFT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.languageButton_list:
                // The language receiver is registered only while LanguageActivity may send a
                // change; onResume unregisters it again.
                startActivity(new Intent(MainActivity.this, LanguageActivity.class));
                // The filter is created on first use and then kept.
                initLanguageFilter();
                registerLanguageReceiver();
                break;
            case R.id.gameButton_list:
                startActivity(new Intent(MainActivity.this, GameMenuActivity.class));
                break;
            case R.id.testButton_list:
                startActivity(new Intent(MainActivity.this, TestPhraseActivity.class));
                break;
            case R.id.repeatButton_list:
                // Auto-play toggles only when the list fragment's speech engine started and its
                // language check returned at least LANG_AVAILABLE (available, country or variant);
                // otherwise the user is offered the speech engine install.
                if(listFragment.ttsInitStatus== TextToSpeech.SUCCESS &&
                        listFragment.ttsLanguageStatus >= TextToSpeech.LANG_AVAILABLE) {
                    listFragment.toggleAutoPlay();
                }else{
                    showTtsSetupDialog();
                }
                break;
            case R.id.clearButton_history: {
                int language = MyApplication.getInstance().getSelectedLanguage();
                // Get Translations
                int stringId = TranslateUtils.getStringResourceId(this, "alert_clear_all_favorite", language);
                String clearFavoriteMessage = getString(stringId);
                stringId = TranslateUtils.getStringResourceId(this, "alert_clear_all_history", language);
                String clearHistoryMessage = getString(stringId);
                stringId = TranslateUtils.getStringResourceId(this, "title_ok", language);
                String okLabel = getString(stringId);
                stringId = TranslateUtils.getStringResourceId(this, "title_cancel", language);
                String cancelLabel = getString(stringId);
                // A historyMode of 0 means favorites and any other value means history, the same
                // mapping clearHistory uses.
                String message = historyMode != 0 ? clearHistoryMessage : clearFavoriteMessage;
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing happens only after confirmation, and the dialog cannot
                                // be cancelled by touching outside it.
                                clearHistory();
                            }
                        })
                        .setNegativeButton(cancelLabel, null)
                        .show();
                break;
            }
            case R.id.clearButton_search:
                // Emptying the field makes the text watcher schedule a search with empty text,
                // which calls the listener's onRefresh.
                searchInput.setText("");
                break;
            case R.id.voiceButton:
                // The voice button toggles between starting and stopping recognition based on
                // voiceListening.
                if(!voiceListening) {
                    loadingIndicator.setVisibility(View.VISIBLE);
                    startVoiceInput();
                }else{
                    loadingIndicator.setVisibility(View.INVISIBLE);
                    stopVoiceInput();
                }
                break;
            case R.id.warningButton: {
                int language = MyApplication.getInstance().getSelectedLanguage();
                // Get Translations
                int stringId = TranslateUtils.getStringResourceId(this, "alert_speech_to_text_1", language);
                String message1 = getString(stringId);
                stringId = TranslateUtils.getStringResourceId(this, "alert_speech_to_text_2", language);
                String message2 = getString(stringId);

                // The popup shows two localized lines about needing a network for speech input,
                // anchored to the left of the button.
                ArrowPopupWindow mArrowPopupWindow = new ArrowPopupWindow(MainActivity.this);
                LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                View rootView = inflater.inflate(R.layout.popup_warning,null);
                TextView text = (TextView) rootView.findViewById(R.id.tvContent);
                // The two messages are joined with the platform line separator.
                String message = message1 + System.getProperty("line.separator") + message2;
                text.setText(message);
                mArrowPopupWindow.setContent(rootView);
                mArrowPopupWindow.showAtGravity(view, Gravity.LEFT, 0.0f);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Asks whether to install a speech engine; choosing install opens the store, and the dialog
     * cannot be dismissed without a choice.
     */
    private void showTtsSetupDialog(){
        int language = MyApplication.getInstance().getSelectedLanguage();
        // Get Translations
        int stringId = TranslateUtils.getStringResourceId(this, "alert_setup_tts", language);
        String requestMessage = getString(stringId);
        stringId = TranslateUtils.getStringResourceId(this, "title_install", language);
        String installLabel = getString(stringId);
        stringId = TranslateUtils.getStringResourceId(this, "title_later", language);
        String laterLabel = getString(stringId);
        new AlertDialog.Builder(this)
                .setMessage(requestMessage)
                .setCancelable(false)
                .setPositiveButton(installLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openTtsInstall();
                    }
                })
                .setNegativeButton(laterLabel, null)
                .show();
    }

    /**
     * Tries the store app's market URI first and falls back to the Play Store web URL when no app
     * handles it.
     */
    private void openTtsInstall(){
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(TranslateUtils.getMarketUrl("com.google.android.tts"))));
        } catch (ActivityNotFoundException e) {
            // The fallback is not wrapped in a try, so a device without a browser would throw
            // here.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(TranslateUtils.getPlayStoreUrl("com.google.android.tts"))));
        }
    }

    /**
     * Clears favorites or history depending on historyMode and reloads the history fragment when
     * the returned count is not negative.
     */
    void clearHistory() {
        long number = 0;
        Context context = MyApplication.getInstance().getBaseContext();
        // Mode 0 clears favorites; any other mode clears history.
        if(historyMode==0)
            number = DatabaseManager.clearFavorites(context);
        else
            number = DatabaseManager.clearHistory(context);
        // A negative result leaves the fragment as it was.
        if (number >= 0) {
            historyFragment.reloadData();
        }
    }

    /**
     * Closes the add-phrase popup and resets the FAB and keyboard mode, returning true when it did
     * so. With check false the reset always runs; with check true it runs only if the popup is
     * showing. editingPhrase is cleared in every case.
     */
    boolean dismissAddPhrasePopup(boolean check) {
        boolean dismiss = true;
        // Clearing happens before any other check, so even a call that closes nothing ends edit
        // mode.
        if(editingPhrase!=null){
            editingPhrase = null;
        }
        if (addPhrasePopup != null) {
            // check false comes from the popup's own dismiss listener and from a successful save,
            // where the reset must run even if the popup has already started closing.
            if(!check){
                addPhrasePopup.dismiss();
                TranslateUtils.showFab(fab);
                fabExpanded = false;
                fab.animate().setDuration(300).translationX(0).translationY(0).start();
                // Restores the input mode that the FAB tap changed to ADJUST_RESIZE.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                return dismiss;
            }else if (addPhrasePopup.isShowing()) {
                addPhrasePopup.dismiss();
                TranslateUtils.showFab(fab);
                fabExpanded = false;
                fab.animate().setDuration(300).translationX(0).translationY(0).start();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                return dismiss;
            }
        }
        // Returns false when no popup exists, or when check is true and the popup is not showing;
        // onBackPressed then carries on.
        return !dismiss;
    }

    /**
     * Ads are set up only while the recording flag is false.
     */
    private void initAds(){
        // The same flag also hides the remove-ads row in the settings menu and controls the
        // upgrade receiver.
        if(!MyApplication.getInstance().isRecordingEnabled()) {
            StartAppSDK.init(this, getString(R.string.startapp_app_id), true);
            // Consent is passed with the current time.
            StartAppSDK.setUserConsent (this,
                    "pas",
                    System.currentTimeMillis(),
                    true);
            // StartApp's splash ad is turned off.
            StartAppAd.disableSplash();
            // Initialize AdMob
            MobileAds.initialize(this, getString(R.string.admob_app_id));
        }
    }
    /**
     * Request 5001 (share chooser) is ignored, 666 returns from the overlay settings screen, and
     * any other code goes to the Facebook callback manager.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        // The share chooser's result carries nothing to handle.
        if (requestCode == 5001) { // share app result
        } else {
            // After returning from the overlay settings screen, the chat head service starts only
            // if permission is now granted, and on O and later the volume overlay is shown again.
            if (requestCode == 666) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //Check if the permission is granted or not.
                    if (Settings.canDrawOverlays(this)) {
                        startChatHeadService();
                        // update Volumn alert
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            updateVolumeAlert();
                        }
                    }
                }
            } else {
                // Pass on the activity result to the helper for handling
                callbackManager.onActivityResult(requestCode, responseCode, data);
            }
        }
        super.onActivityResult(requestCode, responseCode, data);
    }

    /**
     * Creates the callback manager used in onActivityResult and, after a successful login, shows a
     * Facebook share dialog with the app's Play Store link.
     */
    private void initFacebookLogin() {
        FacebookSdk.sdkInitialize(getApplicationContext());
        // The share dialog is created once and captured by the login callback.
        final ShareDialog shareDialog = new ShareDialog(this);
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance()
                .registerCallback(callbackManager,
                        new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                Log.d("Success", "Login");
                                // Sharing is attempted only if the dialog can show link content;
                                // cancel and error do nothing.
                                if (ShareDialog.canShow(ShareLinkContent.class)) {
                                    ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
                                            .setContentUrl(Uri.parse(TranslateUtils.getPlayStoreUrl(getPackageName()) ))
                                            .build();
                                    shareDialog.show(shareLinkContent);
                                }
                            }

                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onError(FacebookException error) {

                            }
                        }
                );
    }


    /**
     * Section 0 rows filter the list by category, section 2 rows open settings actions, and
     * section 3 rows open suggested apps; the drawer closes after any click.
     */
    @Override
    public void onMenuItemClick(View v, int section, final int row) {
        // The row number indexes the categories list built by buildMenuData.
        if (section == 0) {
            Category item = categories.get(row);
            listFragment.setCategory(item.categoryId);
        } else if (section == 2) {
            // Default row layout of section 2: remove ads at 0, then help through web at 1 to 8.
            int helpIndex = 1;
            int suggestIndex = 2;
            int likeIndex = 3;
            int feedbackIndex = 4;
            int loginIndex = 5;
            int tweetIndex = 6;
            int shareIndex = 7;
            int webIndex = 8;
            int removeAdsIndex = 0;
            // Without the remove-ads row every index moves down by one, so row 0 becomes help, and
            // removeAdsIndex becomes -1, which no row matches.
            if (MyApplication.getInstance().isRecordingEnabled()) {
                removeAdsIndex = -1;
                helpIndex = 0;
                suggestIndex = 1;
                likeIndex = 2;
                feedbackIndex = 3;
                loginIndex = 4;
                tweetIndex = 5;
                shareIndex = 6;
                webIndex = 7;
            }
            if (row == removeAdsIndex) {
                startActivity(new Intent(MainActivity.this, UpgradeActivity.class));
            } else if (row == helpIndex) {
                startActivity(new Intent(MainActivity.this, AboutActivity.class));
            } else if (row == suggestIndex) {
                Intent homeIntent = new Intent(MainActivity.this, ApplicationActivity.class);
                Bundle bundle = new Bundle();
                // ApplicationActivity receives a bundle nested under EXTRA_KEY, with ADS_TYPE_KEY
                // set to 3.
                bundle.putInt("ADS_TYPE_KEY", 3);
                homeIntent.putExtra("EXTRA_KEY", bundle);
                startActivity(homeIntent);
            } else if (row == likeIndex) {
                String packageName = getPackageName();
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(TranslateUtils.getPlayStoreUrl(packageName))));
            } else if (row == feedbackIndex) {
                startActivity(new Intent(MainActivity.this, FeedbackActivity.class));
            } else if (row == loginIndex) {
                // Login asks for read permissions; a successful login opens the share dialog set
                // up in initFacebookLogin.
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_friends"));
            } else if (row == tweetIndex) {
                int language = MyApplication.getInstance().getSelectedLanguage();
                int titleStringId = TranslateUtils.getStringResourceId(this, "messsage_viewing_app", language);
                String message = getString(titleStringId);
                // Builds a tweet-intent URL from the Play Store link and the localized message.
                String url = "http://www.twitter.com/intent/tweet?url=" + TranslateUtils.getPlayStoreUrl(this.getPackageName()) +"&text=" + message;
                final Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } else if (row == shareIndex) {
                int language = MyApplication.getInstance().getSelectedLanguage();
                int titleStringId = TranslateUtils.getStringResourceId(this, "messsage_viewing_app", language);
                String viewingApp = getString(titleStringId);
                titleStringId = TranslateUtils.getStringResourceId(this, "messsage_install", language);
                String installApp = getString(titleStringId);
                titleStringId = TranslateUtils.getStringResourceId(this, "title_share_app", language);
                String shareApp = getString(titleStringId);
                String content = viewingApp + "\n" + installApp + "\n" + TranslateUtils.getPlayStoreUrl(this.getPackageName());
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String subject = "\n\n";
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, content);
                Intent chooserIntent = Intent.createChooser(sharingIntent, shareApp);
                // Started for result with code 5001, which onActivityResult ignores.
                startActivityForResult(chooserIntent, 5001);
            } else if (row == webIndex) {
                Intent homeIntent = new Intent(MainActivity.this, WebviewActivity.class);
                startActivity(homeIntent);
            }
        } else if (section == 3) {
            // Rows index the suggestions list kept by loadSuggestions.
            AppResult app = (AppResult) suggestions.get(row);
            openAppOrStore(app.getBundleId());
        }
        try {
            // Closing the drawer is wrapped so an exception only prints a stack trace.
            drawerLayout.closeDrawer(Gravity.LEFT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the app's store page by package id, trying the market URI first and the web URL if no
     * app handles it.
     */
    private void openAppOrStore(String id) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(TranslateUtils.getMarketUrl(id))));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(TranslateUtils.getPlayStoreUrl(id))));
        }
    }

    /**
     * Saves the dictionary setting. Turning it on starts the chat head service (after the overlay
     * check on M and later) and opens a page if the bound service has none; turning it off clears
     * the service's pages.
     */
    @Override
    public void onDictionaryToggled(View view, boolean isRight, int section, int row) {
        // Save setting.
        TranslateUtils.saveDictionary(isRight, this);
        // Right-position toggles mean on.
        if(isRight){
            // requestOverLayPermission.
            if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.M) {
                requestOverlayPermission();
                // If the service is not bound yet, the connection callback opens a page itself
                // once binding completes.
                if(chatHeadService!=null){
                    if(chatHeadService.getPageCount() == 0)
                        chatHeadService.openNewPage();
                }
            }else {
                // Start Service
                startChatHeadService();
                if (chatHeadService != null) {
                    if (chatHeadService.getPageCount() == 0)
                        chatHeadService.openNewPage();
                }
            }
        }else{
            // Turning the feature off only resets pages; the service is neither unbound nor
            // stopped here.
            if(chatHeadService!=null){
                if(chatHeadService.getPageCount() != 0)
                    chatHeadService.resetPages();
            }
        }
    }

    /**
     * Turning the reminder on saves scheduler index 0 and time 20:00, then opens the scheduler
     * popup with its selections reset to those values; the alarm is scheduled when that popup is
     * dismissed. Turning it off saves index -1 and cancels the alarm at once.
     */
    @Override
    public void onReminderToggled(View view, boolean isRight, int section, int row) {
        // Right-position toggles mean on.
        if(isRight){
            // Save scheduler setting.
            TranslateUtils.saveScheduler(0, this);
            // Time is stored as HH:mm text; the scheduler popup and setReminder parse the hour
            // back from it.
            TranslateUtils.saveReminderTime("20:00", this);
            showSchedulerPopup(view, true);
        }else{
            // Cancel Reminder
            TranslateUtils.saveScheduler(-1, this);
            // Passing false cancels the daily alarm and disables the boot receiver; the duration
            // is ignored.
            setReminder(false, 0);
        }
        // Update menu
        menuAdapter.notifySectionItemChanged(1, 0);
    }

    /**
     * Only saves the repeat setting; nothing else reacts here.
     */
    @Override
    public void onRepeatToggled(View view, boolean isRight, int section, int row) {
        TranslateUtils.saveRepeat(isRight, this);
    }

    /**
     * Reopens the scheduler with check false, so the adapters keep their current selections.
     */
    @Override
    public void onReminderClick(View view, int section, int row) {
        // Update Popup
        showSchedulerPopup(view, false);
    }

    /**
     * Opens the popup for choosing among four translator options.
     */
    @Override
    public void onTranslatorClick(View view, int section, int row) {
        // Slide translate
        showMenuTranslatePopup(view);
    }

    /**
     * Builds the translator popup on first use; its four rows save translator index 0 to 3 and
     * refresh menu row (1, 3). Each show places the popup 50 dp right of and 100 dp above the
     * anchor's parent.
     */
    public void showMenuTranslatePopup(View anchorView) {
        // The rows and check marks are created once, so later shows reuse the listeners captured
        // here.
        if (translatePopup == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            View view = layoutInflater.inflate(R.layout.popupwindow_menu_translate, null);
            final RelativeLayout menu1 = (RelativeLayout) view.findViewById(R.id.row_menu1);
            final RelativeLayout menu2 = (RelativeLayout) view.findViewById(R.id.row_menu2);
            final RelativeLayout menu3 = (RelativeLayout) view.findViewById(R.id.row_menu3);
            final RelativeLayout menu4 = (RelativeLayout) view.findViewById(R.id.row_menu4);

            final ImageView imageView1 = (ImageView) view.findViewById(R.id.check_menu1);
            final ImageView imageView2 = (ImageView) view.findViewById(R.id.check_menu2);
            final ImageView imageView3 = (ImageView) view.findViewById(R.id.check_menu3);
            final ImageView imageView4 = (ImageView) view.findViewById(R.id.check_menu4);

            // Stored translator index, 0 to 3.
            int indexTranslate = MyApplication.getInstance().getTranslatorIndex();
            // The +1 converts it to the 1-based numbering setCheckedMenu uses.
            setCheckedMenu(indexTranslate + 1, imageView1, imageView2, imageView3, imageView4);

            menu1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int selectedTranslate = MyApplication.getInstance().getTranslatorIndex();
                    // Tapping the option that is already selected does nothing and leaves the
                    // popup open.
                    if (selectedTranslate != 0) {
                        TranslateUtils.saveTranslateMode(0, MainActivity.this);
                        // Each row saves its index before dismissing and moving the check mark, so
                        // the refreshed menu row reads the new value.
                        translatePopup.dismiss();
                        setCheckedMenu(1, imageView1, imageView2, imageView3, imageView4);
                        // Update Main View
                        menuAdapter.notifySectionItemChanged(1, 3);
                    }
                }
            });

            menu2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int selectedTranslate = MyApplication.getInstance().getTranslatorIndex();
                    if (selectedTranslate != 1) {
                        TranslateUtils.saveTranslateMode(1, MainActivity.this);
                        translatePopup.dismiss();
                        setCheckedMenu(2, imageView1, imageView2, imageView3, imageView4);
                        // Update Main View
                        menuAdapter.notifySectionItemChanged(1, 3);
                    }
                }
            });

            menu3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int selectedTranslate = MyApplication.getInstance().getTranslatorIndex();
                    if (selectedTranslate != 2) {
                        TranslateUtils.saveTranslateMode(2, MainActivity.this);
                        translatePopup.dismiss();
                        setCheckedMenu(3, imageView1, imageView2, imageView3, imageView4);
                        // Update Main View
                        menuAdapter.notifySectionItemChanged(1, 3);
                    }
                }
            });

            menu4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int selectedTranslate = MyApplication.getInstance().getTranslatorIndex();
                    if (selectedTranslate != 3) {
                        TranslateUtils.saveTranslateMode(3, MainActivity.this);
                        translatePopup.dismiss();
                        setCheckedMenu(4, imageView1, imageView2, imageView3, imageView4);
                        // Update Main View
                        menuAdapter.notifySectionItemChanged(1, 3);
                    }
                }
            });
            // Focusable, so it takes key events and closes on back.
            translatePopup = new PopupWindow(this);
            translatePopup.setContentView(view);
            translatePopup.setWidth(RelativeLayout.LayoutParams.WRAP_CONTENT);
            translatePopup.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
            translatePopup.setFocusable(true);
            // A background drawable, here fully transparent, lets the focusable popup close on
            // outside touches.
            ColorDrawable cd = new ColorDrawable(0x00000000);
            translatePopup.setBackgroundDrawable(cd);
        }
        // The popup is positioned from the anchor's parent, not the anchor itself.
        View ownerView = (View) anchorView.getParent();
        int[] location = new int[2];
        ownerView.getLocationOnScreen(location);
        Point point = new Point();
        point.x = location[0];
        point.y = location[1];
        Resources r = getResources();
        int pixels = 50;
        // At density 3.0, 50 dp gives 150 px to the right.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixels, r.getDisplayMetrics());
        int offsetY = 100;
        // 100 dp gives 300 px, which moves the popup up from the parent's top.
        int py = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, offsetY, r.getDisplayMetrics());
        int offsetX = point.x + px;
        int offsetYNew = point.y - py;
        // No gravity means the offsets are absolute screen coordinates.
        translatePopup.showAtLocation(ownerView, Gravity.NO_GRAVITY, offsetX, offsetYNew);
    }

    /**
     * Shows only the check mark for option 1 to 4; any other value leaves all four unchanged.
     */
    private void setCheckedMenu(int category, ImageView img1, ImageView img2, ImageView img3, ImageView img4) {
        if (category == 1) {
            img1.setVisibility(View.VISIBLE);
            img2.setVisibility(View.GONE);
            img3.setVisibility(View.GONE);
            img4.setVisibility(View.GONE);
        } else if (category == 2) {
            img1.setVisibility(View.GONE);
            img2.setVisibility(View.VISIBLE);
            img3.setVisibility(View.GONE);
            img4.setVisibility(View.GONE);
        } else if (category == 3) {
            img1.setVisibility(View.GONE);
            img2.setVisibility(View.GONE);
            img3.setVisibility(View.VISIBLE);
            img4.setVisibility(View.GONE);
        } else if (category == 4) {
            img1.setVisibility(View.GONE);
            img2.setVisibility(View.GONE);
            img3.setVisibility(View.GONE);
            img4.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same as setCheckedMenu, and also colours the chosen card with the primary colour and the
     * others with the normal colour.
     */
    private void setCheckedLearningMenu(int category, ImageView img1, ImageView img2, ImageView img3, ImageView img4,
                                        CardView cardView1, CardView cardView2, CardView cardView3, CardView cardView4) {
        if (category == 1) {
            img1.setVisibility(View.VISIBLE);
            img2.setVisibility(View.GONE);
            img3.setVisibility(View.GONE);
            img4.setVisibility(View.GONE);
            cardView1.setCardBackgroundColor(getResources().getColor(R.color.colorPrimary));
            cardView2.setCardBackgroundColor(getResources().getColor(R.color.colorNormal));
            cardView3.setCardBackgroundColor(getResources().getColor(R.color.colorNormal));
            cardView4.setCardBackgroundColor(getResources().getColor(R.color.colorNormal));
        } else if (category == 2) {
            img1.setVisibility(View.GONE);
            img2.setVisibility(View.VISIBLE);
            img3.setVisibility(View.GONE);
            img4.setVisibility(View.GONE);
            cardView1.setCardBackgroundColor(getResources().getColor(R.color.colorNormal));
            cardView2.setCardBackgroundColor(getResources().getColor(R.color.colorPrimary));
            cardView3.setCardBackgroundColor(getResources().getColor(R.color.colorNormal));
            cardView4.setCardBackgroundColor(getResources().getColor(R.color.colorNormal));

        } else if (category == 3) {
            img1.setVisibility(View.GONE);
            img2.setVisibility(View.GONE);
            img3.setVisibility(View.VISIBLE);
            img4.setVisibility(View.GONE);
            cardView1.setCardBackgroundColor(getResources().getColor(R.color.colorNormal));
            cardView2.setCardBackgroundColor(getResources().getColor(R.color.colorNormal));
            cardView3.setCardBackgroundColor(getResources().getColor(R.color.colorPrimary));
            cardView4.setCardBackgroundColor(getResources().getColor(R.color.colorNormal));

        } else if (category == 4) {
            img1.setVisibility(View.GONE);
            img2.setVisibility(View.GONE);
            img3.setVisibility(View.GONE);
            img4.setVisibility(View.VISIBLE);
            cardView1.setCardBackgroundColor(getResources().getColor(R.color.colorNormal));
            cardView2.setCardBackgroundColor(getResources().getColor(R.color.colorNormal));
            cardView3.setCardBackgroundColor(getResources().getColor(R.color.colorNormal));
            cardView4.setCardBackgroundColor(getResources().getColor(R.color.colorPrimary));

        }
    }

    /**
     * Builds the learning-count popup on first use; each of its four rows saves 5, 10, 15 or 20,
     * updates the count label, closes the popup and moves the highlight. Each show places it below
     * the anchor's parent.
     */
    public void showMenuLearningPopup(final View anchorView) {
        if (learningPopup == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            View view = layoutInflater.inflate(R.layout.popupwindow_menu_learning,null);

            RelativeLayout learningMenu1 =(RelativeLayout) view.findViewById(R.id.row_menu1);
            RelativeLayout learningMenu2 =(RelativeLayout) view.findViewById(R.id.row_menu2);
            RelativeLayout learningMenu3 =(RelativeLayout) view.findViewById(R.id.row_menu3);
            RelativeLayout learningMenu4 =(RelativeLayout) view.findViewById(R.id.row_menu4);

            final CardView cardView1 =(CardView) view.findViewById(R.id.cardView_menu1);
            final CardView cardView2 =(CardView) view.findViewById(R.id.cardView_menu2);
            final CardView cardView3 =(CardView) view.findViewById(R.id.cardView_menu3);
            final CardView cardView4 =(CardView) view.findViewById(R.id.cardView_menu4);

            final ImageView imageView1 =(ImageView)view.findViewById(R.id.check_menu1) ;
            final ImageView imageView2 =(ImageView)view.findViewById(R.id.check_menu2) ;
            final ImageView imageView3 =(ImageView)view.findViewById(R.id.check_menu3) ;
            final ImageView imageView4 =(ImageView)view.findViewById(R.id.check_menu4) ;


            // Only 5, 10, 15 and 20 map to a highlighted row; any other stored count starts with
            // nothing checked.
            int learningCount = MyApplication.getInstance().getLearningCount();
            if (learningCount == 5) {
                setCheckedLearningMenu(1, imageView1, imageView2, imageView3, imageView4,cardView1,cardView2,cardView3,cardView4);

            } else if (learningCount == 10) {
                setCheckedLearningMenu(2, imageView1, imageView2, imageView3, imageView4,cardView1,cardView2,cardView3,cardView4);

            } else if (learningCount == 15) {
                setCheckedLearningMenu(3, imageView1, imageView2, imageView3, imageView4,cardView1,cardView2,cardView3,cardView4);

            } else if (learningCount == 20) {
                setCheckedLearningMenu(4, imageView1, imageView2, imageView3, imageView4,cardView1,cardView2,cardView3,cardView4);
            }

            learningMenu1.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The count is saved before updateLearningCount reads it back.
                            TranslateUtils.saveLearningMode(5, MainActivity.this);
                            // Update Learning Count
                            updateLearningCount();
                            learningPopup.dismiss();
                            setCheckedLearningMenu(1, imageView1, imageView2, imageView3,imageView4,cardView1,cardView2,cardView3,cardView4);
                        }
                    }
            );
            learningMenu2.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TranslateUtils.saveLearningMode(10, MainActivity.this);
                            // Update Learning Count
                            updateLearningCount();
                            learningPopup.dismiss();
                            setCheckedLearningMenu(2, imageView1, imageView2, imageView3,imageView4,cardView1,cardView2,cardView3,cardView4);
                        }
                    }
            );
            learningMenu3.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TranslateUtils.saveLearningMode(15, MainActivity.this);
                            // Update Learning Count
                            updateLearningCount();
                            learningPopup.dismiss();
                            setCheckedLearningMenu(3, imageView1, imageView2, imageView3,imageView4,cardView1,cardView2,cardView3,cardView4);
                        }
                    }
            );
            learningMenu4.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TranslateUtils.saveLearningMode(20, MainActivity.this);
                            updateLearningCount();
                            learningPopup.dismiss();
                            setCheckedLearningMenu(4, imageView1, imageView2, imageView3,imageView4,cardView1,cardView2,cardView3,cardView4);
                        }
                    }
            );

            // Same popup setup as the translator popup: wrap size, focusable, transparent
            // background.
            learningPopup = new PopupWindow(this);
            learningPopup.setContentView(view);
            learningPopup.setWidth(RelativeLayout.LayoutParams.WRAP_CONTENT);
            learningPopup.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
            learningPopup.setFocusable(true);
            // Sets background of the PopupWindow as Transparent
            ColorDrawable cd = new ColorDrawable(0x00000000);
            learningPopup.setBackgroundDrawable(cd);
        }
        int[] location = new int[2];
        // Positioned relative to the anchor's parent view.
        View ownerView = (View) anchorView.getParent();
        ownerView.getLocationOnScreen(location);
        Point point = new Point();
        point.x = location[0];
        point.y = location[1];
        Resources r = getResources();
        int px = ownerView.getWidth() - learningPopup.getWidth();
        // The top is the parent's screen y plus its height, which puts the popup just below the
        // parent's bottom edge.
        int py = ownerView.getHeight() + point.y;
        learningPopup.showAtLocation(ownerView, Gravity.NO_GRAVITY, px, py);
    }

    /**
     * On first use builds two lists, hours and reminder intervals, and on every dismissal
     * schedules the reminder from the interval chosen. Later calls with check true reload both
     * selections from saved settings, while calls with check false keep them.
     */
    public void showSchedulerPopup(final View anchorView, boolean check) {
        if (schedulerPopup == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            View view = layoutInflater.inflate(R.layout.popupwindow_menu_scheduler,null);

            schedulerHeader = (TextView)view.findViewById(R.id.textView_HeaderScheduler);

            timerList = (RecyclerView)view.findViewById(R.id.Recycler_Timer);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(MainActivity.this);
            timerList.setLayoutManager(layoutManager);

            schedulerList = (RecyclerView)view.findViewById(R.id.Recycler_Scheduler);
            RecyclerView.LayoutManager layoutManager2 = new LinearLayoutManager(MainActivity.this);
            schedulerList.setLayoutManager(layoutManager2);

            // The first list holds the hour rows and the second the interval rows.
            ArrayList<ArrayList<String>> items = TranslateUtils.getSchedulerOptions();
            ArrayList<String> items1 = items.get(0);
            ArrayList<String> items2 = items.get(1);

            String reminderTime = MyApplication.getInstance().getReminderTime();
            // Saved time is HH:mm; only the hour part chooses the row.
            String[] strings = reminderTime.split(":");

            // Get reminder interval index
            int indexScheduler = MyApplication.getInstance().getSchedulerIndex();
            // The hour is used directly as the row index, so row n stands for hour n; "20:00"
            // selects row 20.
            int indexTimer = Integer.valueOf(strings[0]);

            // The true and false flags passed to the two adapters differ; their meaning is defined
            // in MenuSelectedAdapter.
            timerAdapter = new MenuSelectedAdapter(this, items1, true, indexTimer);
            timerAdapter.setListener(new ViewMoveListener() {
                @Override
                public void onItemClick(View view, int row) {
                    // The selected row is turned back into time text with a leading zero below 10:
                    // row 7 gives "07:00", row 20 gives "20:00". Minutes are always 00.
                    int index = timerAdapter.selectedIndex;
                    String text;
                    // Padding keeps the saved text in the HH:mm form that setReminder splits.
                    if(index<10){
                        text = "0"+String.valueOf(index) + ":00";
                    }else{
                        text = String.valueOf(index) + ":00";
                    }
                    // Save the reminder time setting
                    TranslateUtils.saveReminderTime(text, MainActivity.this);
                    // Update menu
                    menuAdapter.notifySectionItemChanged(1, 0);
                }
            });
            timerList.setAdapter(timerAdapter);

            schedulerAdapter = new MenuSelectedAdapter(this, items2, false, indexScheduler);
            // Each tap saves the interval index and refreshes the reminder row; the alarm itself
            // waits for dismissal.
            schedulerAdapter.setListener(new ViewMoveListener() {
                @Override
                public void onItemClick(View view, int row) {
                    // Save
                    TranslateUtils.saveScheduler(schedulerAdapter.selectedIndex, MainActivity.this);
                    // Update menu
                    menuAdapter.notifySectionItemChanged(1, 0);
                }
            });
            // Scrolls so the saved hour is visible when the popup opens.
            timerList.scrollToPosition(indexTimer);
            schedulerList.setAdapter(schedulerAdapter);

            schedulerPopup = new PopupWindow(this);
            schedulerPopup.setContentView(view);
            schedulerPopup.setWidth(RelativeLayout.LayoutParams.WRAP_CONTENT);
            schedulerPopup.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
            schedulerPopup.setFocusable(true);
            // Sets background of the PopupWindow as Transparent
            ColorDrawable cd = new ColorDrawable(0x00000000);
            schedulerPopup.setBackgroundDrawable(cd);
            // Every dismissal, including outside taps and back, reschedules the reminder from the
            // current selections.
            schedulerPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Start Reminder with Scheduler
                    int intervalIndex = schedulerAdapter.selectedIndex;
                    // Interval row to duration: 0→1, 1→2, 2→3, 3→5, 4→7; any other index, such as
                    // -1 after the reminder was turned off, gives 0. The unit is defined by
                    // AlarmScheduler.scheduleDaily.
                    int duration = 0;
                    if(intervalIndex==0){
                        duration = 1;
                    }else if(intervalIndex==1){
                        duration = 2;
                    }else if(intervalIndex==2){
                        duration = 3;
                    }else if(intervalIndex==3){
                        duration = 5;
                    }else if(intervalIndex==4){
                        duration = 7;
                    }
                    setReminder(true, duration);
                }
            });
        }else if(check){
            String reminderTime = MyApplication.getInstance().getReminderTime();
            String[] strings = reminderTime.split(":");

            // Get reminder interval index
            int indexScheduler = MyApplication.getInstance().getSchedulerIndex();
            int indexTimer = Integer.valueOf(strings[0]);
            // Resyncs both adapters with the settings just saved by onReminderToggled, then
            // redraws them.
            timerAdapter.selectedIndex = indexTimer;
            schedulerAdapter.selectedIndex = indexScheduler;
            timerAdapter.notifyDataSetChanged();
            schedulerAdapter.notifyDataSetChanged();
            timerList.scrollToPosition(indexTimer);
        }

        // The header is relocalized on every show, so it follows language changes without
        // rebuilding the popup.
        int language = MyApplication.getInstance().getSelectedLanguage();
        int titleStringId = TranslateUtils.getStringResourceId(this, "title_time", language);
        String nameStrings = getString(titleStringId);
        schedulerHeader.setText(nameStrings);

        int[] location = new int[2];
        View ownerView = (View) anchorView.getParent();
        ownerView.getLocationOnScreen(location);
        Point point = new Point();
        point.x = location[0];
        point.y = location[1];
        Resources r = getResources();
        // Same placement rule as the learning popup: aligned from the parent's width and placed
        // just below its bottom edge.
        int px = ownerView.getWidth() - schedulerPopup.getWidth();
        int py = ownerView.getHeight() + point.y;
        schedulerPopup.showAtLocation(ownerView, Gravity.NO_GRAVITY, px, py);
    }

    /**
     * Turning on schedules a daily alarm at the saved hour and minute and enables the boot
     * receiver; turning off cancels the alarm and disables the receiver.
     */
    private void setReminder(boolean on, int duration) {
        if(on) {
            String reminderTime = MyApplication.getInstance().getReminderTime();
            String[] strings = reminderTime.split(":");
            // Integer.valueOf throws if the saved time is not in the HH:mm form.
            int hour = Integer.valueOf(strings[0]);
            int minute = Integer.valueOf(strings[1]);
            // Set a new Reminder
            Calendar alarmTime = Calendar.getInstance();
            // The calendar starts from now and only hour, minute and second change, so the date is
            // today even if that time has already passed.
            alarmTime.set(Calendar.HOUR_OF_DAY, hour);
            alarmTime.set(Calendar.MINUTE, minute);
            alarmTime.set(Calendar.SECOND, 0);
            AlarmScheduler.scheduleDaily(this, alarmTime, duration);
            // Enabling the boot receiver lets the alarm be set up again after a reboot.
            AlarmScheduler.enableBootReceiver(this);
        }else{
            AlarmScheduler.cancelDaily();
            AlarmScheduler.disableBootReceiver(this);
        }
    }

    /**
     * Called when a horizontal menu row is chosen. For the list menu, row 2 shows the FAB and any
     * other row hides it; for the history menu, the row becomes historyMode.
     */
    @Override
    public void onModeSelected(final int row, View view) {
        int viewId = view.getId();
        if (viewId == R.id.horizontal_menu_list) {
            // List
            if (row != 2) {
                // Hide Add Phrase FAB
                TranslateUtils.hideFab(fab);
            } else {
                // Show Add Phrase FAB
                TranslateUtils.showFab(fab);
            }
            // updateFabVisibility later reads this value to decide FAB visibility on tab changes.
            listMode = row;
        } else if (viewId == R.id.horizontal_menu_history) {
            // History
            historyMode = row;
        }
    }

    /**
     * row holds how many items were loaded: the list's repeat button and the history clear button
     * are shown only when it is above 0.
     */
    @Override
    public void onItemsLoaded(int row, View view) {
        int viewId = view.getId();
        if( viewId ==R.id.horizontal_menu_list) {
            ImageButton repeatButton = (ImageButton) findViewById(R.id.repeatButton_list);
            // The button is looked up again instead of using the repeatButton field; both refer to
            // the same view id.
            if (row > 0) {
                repeatButton.setVisibility(View.VISIBLE);
            } else {
                repeatButton.setVisibility(View.GONE);
            }
        }else if(viewId==R.id.horizontal_menu_history) {
            ImageButton clearButton = (ImageButton) findViewById(R.id.clearButton_history);
            if (row > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * When a removal leaves zero items, the same path as loading hides the action button.
     */
    @Override
    public void onItemRemoved(int row, View view) {
        if (row == 0) {
            onItemsLoaded(row, view);
        }
    }

    /**
     * Shows the mute icon while auto-play is on and the speaker icon while it is off.
     */
    @Override
    public void onAutoPlayChanged(boolean autoPlay) {
        ImageButton repeatButton = (ImageButton) findViewById(R.id.repeatButton_list);
        int resId = autoPlay ? R.drawable.ic_mute : R.drawable.ic_not_mute;
        Drawable drawable = ContextCompat.getDrawable(repeatButton.getContext(), resId);
        repeatButton.setImageDrawable(drawable);
    }

    /**
     * Stores the phrase and row, then reuses the FAB tap so the popup opens prefilled. If the FAB
     * is already expanded, the tap closes the popup and clears editingPhrase instead.
     */
    @Override
    public void onEditPhrase(int row, View view, Phrase item) {
        editingPhrase = item;
        editingPosition = row;
        // performClick runs the FAB's listener synchronously, so editingPhrase must be set first.
        fab.performClick();
    }

    /**
     * Sends an ordered broadcast asking the speech recognizer which languages it supports; when
     * the reply arrives, LanguageDetailsChecker picks the supported tag for vi-VN and stores it
     * for createSpeechRecognizer.
     */
    void requestLanguageDetails(){
        Intent detailsIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
        sendOrderedBroadcast(
                detailsIntent,
                null,
                new LanguageDetailsChecker(new ReceiverListener() {
                    @Override
                    public void onReceiverRegistered(BroadcastReceiver receiver) {
                        // Only the Vietnamese locale is looked up.
                        Locale locale = new Locale("vi", "VN");
                        recognitionLanguage = ((LanguageDetailsChecker) receiver).getSupportedLanguage(locale);
                    }
                }),
                null, Activity.RESULT_OK, null, null);
    }

    /**
     * Creates the recognizer and its intent only once; the language is fixed at that time, so a
     * detection result arriving later has no effect.
     */
    void createSpeechRecognizer(){
        if(speechRecognizer==null){
            // Falls back to "vi-VN" when language detection has not answered yet.
            String language = recognitionLanguage!=null?recognitionLanguage:"vi-VN";
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
            speechRecognizer.setRecognitionListener(new SpeechResultListener());
            recognizerIntent  = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, language);
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // Up to three candidates are requested, but onResults uses only the first.
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        }
    }

    /**
     * Returns true and makes sure the recognizer exists when recording is allowed (always below
     * M). Otherwise it requests the permission with code 527 and returns false, and
     * onRequestPermissionsResult starts listening if the user grants it.
     */
    boolean checkRecordPermission(){
        final String RECORD_AUDIO_PERMISSION = Manifest.permission.RECORD_AUDIO;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(ContextCompat.checkSelfPermission(this, RECORD_AUDIO_PERMISSION) != PackageManager.PERMISSION_GRANTED){
                // When a rationale is expected, a toast explains why the microphone is needed; the
                // request is sent either way.
                if (shouldShowRequestPermissionRationale(RECORD_AUDIO_PERMISSION)){
                    int language = MyApplication.getInstance().getSelectedLanguage();
                    // Get Translations
                    int stringId = TranslateUtils.getStringResourceId(this, "alert_require_audio", language);
                    String message = getString(stringId);
                    Toast.makeText(this,message, Toast.LENGTH_SHORT).show();
                }
                // Code 527 is matched in onRequestPermissionsResult.
                requestPermissions(new String[]{RECORD_AUDIO_PERMISSION}, 527);
            }else{
                createSpeechRecognizer();
                return true;
            }
        }else{
            createSpeechRecognizer();
            return true;
        }
        return false;
    }

    /**
     * Listens only when permission is already granted; otherwise the permission result handler
     * starts listening later.
     */
    void startListening(){
        if(checkRecordPermission())
            speechRecognizer.startListening(recognizerIntent);
    }

    void stopListening(){
        if(speechRecognizer!=null)
            speechRecognizer.stopListening();
    }

    /**
     * Shows the indicator, tries to listen, and flips the flag even if listening could not start
     * yet because permission is pending.
     */
    void startVoiceInput(){
        loadingIndicator.show();
        startListening();
        // With the flag flipped, the next voice button tap goes to stopVoiceInput.
        voiceListening = !voiceListening;
    }

    /**
     * Hides the indicator, stops the recognizer if one exists, and flips the flag back.
     */
    void stopVoiceInput(){
        loadingIndicator.hide();
        stopListening();
        voiceListening = !voiceListening;
    }

    /**
     * Of all the recognizer callbacks, only error and results act on the screen, and both move to
     * the UI thread first.
     */
    public class SpeechResultListener implements RecognitionListener {


        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onBeginningOfSpeech() {

        }

        @Override
        public void onRmsChanged(float rmsdB) {

        }

        @Override
        public void onBufferReceived(byte[] buffer) {

        }

        @Override
        public void onEndOfSpeech() {

        }

        /**
         * Any recognition error ends voice mode, but only if it is still marked as listening, so
         * the flag is not flipped twice.
         */
        @Override
        public void onError(int error) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Connectivity loss or leaving the search page may have stopped voice input
                    // already.
                    if (voiceListening)
                        stopVoiceInput();
                }
            });
        }

        @Override
        public void onResults(final Bundle results) {
            // Results are applied on the UI thread because they write to the search field.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Takes only the first recognition candidate; the loop breaks after one pass,
                    // and an empty list leaves the string empty.
                    String string = new String();
                    ArrayList entities = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    for (int i=0; i < entities.size(); i++) {
                        string +=entities.get(i);
                        break;
                    }
                    // Setting the text fires the watcher, which schedules the usual debounced
                    // search.
                    searchInput.setText(string);
                    stopVoiceInput();
                }
            });
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            Log.d("MyStt3Activity", "onPartialResults");
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
            Log.d("MyStt3Activity", "onEvent " + eventType);
        }
    }

    /**
     * 527 is the microphone request from checkRecordPermission and 555 the overlay request from
     * showVolumeAlert; any other code is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            // A grant creates the recognizer and starts listening right away, completing the
            // voice-button tap that asked for permission.
            case 527:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    createSpeechRecognizer();
                    startListening();
                }
                break;
            // A grant retries showing the volume overlay.
            case 555:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    updateVolumeAlert();
                }
                break;
        }
    }
    /**
     * Leaving the search page stops voice input through the voice button so the indicator hides
     * too; leaving the list stops auto-play.
     */
    @Override
    public void onFragmentLeft(Fragment fragment) {
        if(fragment==searchFragment){
            if(voiceListening){
                // performClick goes through onClick, which hides the indicator and calls
                // stopVoiceInput.
                voiceButton.performClick();
            }
        }else if(fragment==listFragment){
            if(listFragment.autoPlay){
                listFragment.stopPlayback();
            }
        }
    }

    /**
     * Releases the speech recognizer before finishing so it does not outlive the activity.
     */
    @Override
    public void finish() {
        if(speechRecognizer!=null){
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
        super.finish();
    }

    /**
     * Builds the add or edit popup on first use and afterwards finds its fields in the existing
     * content view. On each show it relocalizes labels and hints, fills the fields from the phrase
     * or clears them, and shows the popup centred at full size.
     */
    private void showAddPhrasePopup(View anchorView, final Phrase phrase){
        final EditText germanEdit;
        final EditText vietnameseEdit;
        final EditText noteEdit;
        // The save listener is created once and reads editingPhrase when tapped, so one popup
        // handles both adding and editing.
        if (addPhrasePopup == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            View view = layoutInflater.inflate(R.layout.popupwindow_menu_addphrase,null);

            mainLanguageText =(TextView)view.findViewById(R.id.textView_MainLanguage);
            subLanguageText =(TextView)view.findViewById(R.id.textView_SubLanguage);
            noteTitleText =(TextView)view.findViewById(R.id.textView_NoteTitle);

            germanEdit = (EditText)view.findViewById(R.id.tf_ChineseName);
            vietnameseEdit = (EditText)view.findViewById(R.id.tf_VietnameseName);
            noteEdit = (EditText) view.findViewById(R.id.tf_NoteName);

            final ImageButton imageButton = (ImageButton) view.findViewById(R.id.fab1);
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissAddPhrasePopup(true);
                }
            });

            savePhraseButton = (Button) view.findViewById(R.id.btn_savePhrase);
            savePhraseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String germanString = germanEdit.getText().toString().trim();
                    String vietnameseString = vietnameseEdit.getText().toString().trim();
                    String noteString = noteEdit.getText().toString().trim();
                    // Both language fields are required after trimming; the note may be empty.
                    if(germanString.length()>0 && vietnameseString.length()>0){
                        // Remove Vietnamese Accents
                        String unsignedVietnamese = TranslateUtils.removeVietnameseAccents(vietnameseString);
                        // Quotes stay as typed: the values reach the database as parameters
                        String storedNote = noteString;
                        // The accent-stripped Vietnamese is stored alongside the original for
                        // accent-free matching.
                        String storedGerman = germanString;
                        // German text, and the note when it is not empty, are encrypted before
                        // storage; if encryption throws, the stack trace is printed and the text
                        // is stored as typed.
                        try {
                            // Encrypt
                            storedGerman = AESCrypt.encrypt(storedGerman);
                            if(storedNote.length()>0)
                                storedNote = AESCrypt.encrypt(storedNote);
                        } catch (GeneralSecurityException e) {
                            e.printStackTrace();
                        }
                        // No editing phrase means insert, otherwise update.
                        if(editingPhrase==null) {
                            // Add Phrase
                            Context context = MyApplication.getInstance().getBaseContext();
                            int language = MyApplication.getInstance().getSelectedLanguage();
                            // Get Translations
                            int stringId = TranslateUtils.getStringResourceId(context, "add_phrase_successfully", language);
                            String addPhraseSuccessfully = getString(stringId);
                            stringId = TranslateUtils.getStringResourceId(context, "add_phrase_unsuccessfully", language);
                            String addPhraseUnsuccessfullly = getString(stringId);
                            stringId = TranslateUtils.getStringResourceId(context, "add_phrase_exist", language);
                            String addPhraseExist = getString(stringId);

                            // Existence is checked with the encrypted German string, the form
                            // stored in the database.
                            boolean checkExist = DatabaseManager.phraseExists(context, storedGerman, vietnameseString);
                            if (!checkExist) {
                                // Add phrase ID
                                int phraseID = TranslateUtils.randomNumber();
                                // New ids are random and redrawn until no existing phrase has one.
                                Phrase item = DatabaseManager.getPhraseById(context, phraseID);
                                while (item != null) {
                                    phraseID = TranslateUtils.randomNumber();
                                    item = DatabaseManager.getPhraseById(context, phraseID);
                                }
                                Phrase phrase = new Phrase();
                                phrase.phraseId = phraseID;
                                phrase.german = storedGerman;

                                // Language 0 stores the second field as English; any other
                                // language stores Vietnamese together with its accent-stripped
                                // form.
                                if (language == 0)
                                    phrase.english = vietnameseString;
                                else {
                                    phrase.vietnamese = vietnameseString;
                                    phrase.unsignVietnamese = unsignedVietnamese;
                                }
                                // User-added phrases are given category id 30, the same value the
                                // update branch writes.
                                phrase.categoryId = 30;
                                phrase.note = storedNote;
                                long success = DatabaseManager.insertPhrase(context, phrase);
                                // Any non-negative result counts as success.
                                if (success >= 0) {
                                    // dismiss add phrase popup
                                    dismissAddPhrasePopup(false);
                                    // reset input data
                                    clearInputs(germanEdit, vietnameseEdit, noteEdit);
                                    Toast.makeText(context, addPhraseSuccessfully, Toast.LENGTH_SHORT).show();
                                    // reload data
                                    listFragment.reloadPhrases();
                                } else {
                                    Toast.makeText(context, addPhraseUnsuccessfullly, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(context, addPhraseExist, Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            // Update Phrase
                            editingPhrase.german = storedGerman;
                            // The edited phrase object is changed in place before the database
                            // update.
                            int language = MyApplication.getInstance().getSelectedLanguage();
                            if(language==0)
                                editingPhrase.english = vietnameseString;
                            else{
                                editingPhrase.vietnamese = vietnameseString;
                                editingPhrase.unsignVietnamese = unsignedVietnamese;
                            }
                            // The accent-stripped field is written in both language branches.
                            editingPhrase.unsignVietnamese = unsignedVietnamese;
                            editingPhrase.categoryId = 30;
                            editingPhrase.note = storedNote;
                            Context context = MyApplication.getInstance().getBaseContext();
                            // Get Translations
                            int stringId = TranslateUtils.getStringResourceId(context, "update_phrase_successfully", language);
                            String updatePhraseSuccessfully = getString(stringId);
                            stringId = TranslateUtils.getStringResourceId(context, "update_phrase_unsuccessfully", language);
                            String updatePhraseUnSuccessfully = getString(stringId);
                            // As with insert, a non-negative result counts as success.
                            long success = DatabaseManager.updatePhrase(context, editingPhrase);
                            // Check Condition
                            if(success >= 0) {
                                // dismiss add phrase popup
                                dismissAddPhrasePopup(false);
                                // reset input data
                                clearInputs(germanEdit, vietnameseEdit, noteEdit);
                                // On success the popup closes with check false, which also clears
                                // editingPhrase; the edited row is then passed to the list
                                // fragment.
                                Toast.makeText(context, updatePhraseSuccessfully, Toast.LENGTH_SHORT).show();
                                // reload list
                                listFragment.setSwipeDeletePosition(editingPosition);
                            }else{
                                Toast.makeText(context, updatePhraseUnSuccessfully, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }else{
                        // Missing German or second-language text shows a localized input error,
                        // and the popup stays open.
                        Context context = MyApplication.getInstance().getBaseContext();
                        int language = MyApplication.getInstance().getSelectedLanguage();
                        // Get Translations
                        int stringId = TranslateUtils.getStringResourceId(context, "add_phrase_error_input_data", language);
                        String inputData = getString(stringId);
                        Toast.makeText(context,inputData, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // Initialize Popup
            addPhrasePopup = new PopupWindow(this);
            // The later setOutsideTouchable(false) overrides this call, so only the final value
            // takes effect.
            addPhrasePopup.setOutsideTouchable(true);
            addPhrasePopup.setContentView(view);
            addPhrasePopup.setWidth(RecyclerView.LayoutParams.MATCH_PARENT);
            addPhrasePopup.setHeight(RecyclerView.LayoutParams.MATCH_PARENT);
            addPhrasePopup.setFocusable(true);
            // Outside touches do not dismiss this full-screen popup; it closes through its close
            // button, the FAB, back or a save.
            addPhrasePopup.setOutsideTouchable(false);
            // A background drawable is set so the focusable popup can handle dismissal.
            addPhrasePopup.setBackgroundDrawable(new BitmapDrawable());
            addPhrasePopup.update();
            // Every way of closing the popup runs the full reset so the FAB, fabExpanded and
            // keyboard mode are restored.
            addPhrasePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    dismissAddPhrasePopup(false);
                }
            });
        }else {
            // Later shows reuse the inflated view, so the fields are found in its content view.
            View layout = addPhrasePopup.getContentView();
            germanEdit = (EditText)layout.findViewById(R.id.tf_ChineseName);
            vietnameseEdit = (EditText)layout.findViewById(R.id.tf_VietnameseName);
            noteEdit = (EditText)layout.findViewById(R.id.tf_NoteName);
        }
        // Labels and hints are reloaded on every show so they follow the current language.
        int language = MyApplication.getInstance().getSelectedLanguage();
        // Get Translations
        int stringId = TranslateUtils.getStringResourceId(this, "title_save", language);
        String save = getString(stringId);
        stringId = TranslateUtils.getStringResourceId(this, "title_chinese", language);
        String mainLanguage = getString(stringId);
        stringId = TranslateUtils.getStringResourceId(this, "title_note", language);
        String noteHere = getString(stringId);
        stringId = TranslateUtils.getStringResourceId(this, "title_chinese_example", language);
        String germanInputText = getString(stringId);
        stringId = TranslateUtils.getStringResourceId(this, "title_pro_example", language);
        String englishInputText = getString(stringId);
        stringId = TranslateUtils.getStringResourceId(this, "title_vietnamese_example", language);
        String vietnameseInputText = getString(stringId);
        stringId = TranslateUtils.getStringResourceId(this, "title_input_note", language);
        String noteInputText = getString(stringId);

        savePhraseButton.setText(save);
        mainLanguageText.setText(mainLanguage);
        noteTitleText.setText(noteHere);
        // The second field's label is English for language 0 and Vietnamese otherwise.
        String subLanguage =  language==0 ? getString(TranslateUtils.getStringResourceId(this, "title_english", language)):
                getString(TranslateUtils.getStringResourceId(this, "title_vietnamese", language));
        subLanguageText.setText(subLanguage);
        germanEdit.setHint(germanInputText);
        vietnameseEdit.setHint(vietnameseInputText);
        noteEdit.setHint(noteInputText);

        // Editing fills the fields, decrypting the stored German text and note; the phrase's text
        // fields are expected to be non-null.
        if(phrase!=null){
            // Set German text
            if(phrase.german.length()>0)
                germanEdit.setText(TranslateUtils.decryptString(phrase.german));
            else
                germanEdit.setText("");
            // Set English/Vietnamese text
            String subText = language==0 ? phrase.english : phrase.vietnamese;
            // The second field shows the English or Vietnamese text to match the label chosen
            // above.
            if(subText.length()>0)
                vietnameseEdit.setText(subText);
            else
                vietnameseEdit.setText("");
            // Set Note text
            if(phrase.note.length()>0)
                noteEdit.setText(TranslateUtils.decryptString(phrase.note));
            else
                noteEdit.setText("");
        }else{
            // Adding starts from empty fields.
            clearInputs(germanEdit, vietnameseEdit, noteEdit);
        }
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        Point point = new Point();
        point.x = location[0];
        point.y = location[1];
        Resources r = getResources();
        int pixels = 150;
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixels, r.getDisplayMetrics());
        int py = point.y;
        // The popup is centred in the window whatever the anchor's position.
        addPhrasePopup.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
    }

    /**
     * Clears the three fields on the UI thread; the clearing is posted, so it can happen after the
     * caller returns.
     */
    void clearInputs(final EditText germanEdit, final EditText vietnameseEdit, final EditText noteEdit){
        // Reset Text Views
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                germanEdit.setText("");
                vietnameseEdit.setText("");
                noteEdit.setText("");
            }
        });
    }

    /**
     * The filter is created only when missing, so it is rebuilt after unregisterUpgradeReceiver
     * sets it to null.
     */
    private void initUpgradeFilter(){
        if(upgradeFilter==null) {upgradeFilter = new IntentFilter();
            upgradeFilter.addAction("UPGRADE_VERSION_BROADCAST_KEY");
        }
    }

    /**
     * Registers only when a filter exists; exceptions are swallowed.
     */
    public void registerUpgradeReceiver(){
        try {
            if(upgradeFilter!=null)
                registerReceiver(upgradeReceiver, upgradeFilter);
        }catch (Exception e){

        }
    }

    /**
     * Setting the filter to null marks the receiver as unregistered; exceptions, such as from a
     * receiver that was never registered, are swallowed.
     */
    public void unregisterUpgradeReceiver(){
        try {
            if(upgradeFilter!=null){
                unregisterReceiver(upgradeReceiver);
                // onResume creates the filter again the next time the recording flag is false.
                upgradeFilter = null;
            }
        } catch (Exception e) {

        }
    }

    // Create an anonymous implementation of BroadcastReceiver
    public BroadcastReceiver upgradeReceiver = new BroadcastReceiver() {
        // Reacts only to the upgrade action.
        @Override
        public void onReceive(Context context, Intent intent) {
            // check broadcast intent here
            String action = intent.getAction();
            // Removes row 0 of section 2, the remove-ads row that onMenuItemClick expects first,
            // stops listening, and tells other components to hide ads.
            if(action.equals("UPGRADE_VERSION_BROADCAST_KEY")){
                // Update main menu.
                menuAdapter.removeItem(2, 0);
                // Unregistering here keeps a second broadcast from removing another row.
                unregisterUpgradeReceiver();
                // Send Remove ADS Broadcast
                sendRemoveAdsBroadcast();
            }
        }
    };

    /**
     * Created once and kept; onResume registers with it on every resume.
     */
    private void initDictionaryFilter(){
        if(dictionaryFilter==null) {
            dictionaryFilter = new IntentFilter();
            dictionaryFilter.addAction("DICTIONARY_BROADCAST_KEY");
        }
    }

    /**
     * Exceptions from registering are swallowed.
     */
    public void registerDictionaryReceiver(){
        try {
            if(dictionaryFilter!=null)
                registerReceiver(dictionaryReceiver, dictionaryFilter);
        }catch (Exception e){

        }
    }

    // Create an anonymous implementation of BroadcastReceiver
    public BroadcastReceiver dictionaryReceiver = new BroadcastReceiver() {
        // Reacts only to the dictionary action.
        @Override
        public void onReceive(Context context, Intent intent) {
            // check broadcast intent here
            String action = intent.getAction();
            if(action.equals("DICTIONARY_BROADCAST_KEY")){
                // Only an enabled dictionary is switched off, and then menu row (1, 1) is
                // refreshed.
                if(MyApplication.getInstance().isDictionaryEnabled()){
                    MyApplication.getInstance().setDictionaryEnabled(false);
                    // Update main menu.
                    menuAdapter.notifySectionItemChanged(1, 1);
                }
            }
        }
    };

    /**
     * Sends the remove-ads action for other components to handle.
     */
    public void sendRemoveAdsBroadcast(){
        Intent intent = new Intent("REMOVE_ADS_BROADCAST_KEY");
        sendBroadcast(intent);
    }

    /**
     * Created on the first language-button tap and kept afterwards.
     */
    private void initLanguageFilter(){
        if(languageFilter==null) {
            languageFilter = new IntentFilter();
            languageFilter.addAction("UPDATE_LANGUAGE_BROADCAST_KEY");
        }
    }

    /**
     * Exceptions from registering are swallowed.
     */
    public void registerLanguageReceiver(){
        try {
            if(languageFilter!=null)
                registerReceiver(languageReceiver, languageFilter);
        }catch (Exception e){

        }
    }

    /**
     * The filter is never cleared, so later calls try to unregister again and any exception is
     * swallowed.
     */
    public void unregisterLanguageReceiver(){
        try {
            if(languageFilter!=null){
                unregisterReceiver(languageReceiver);
            }
        } catch (Exception e) {

        }
    }

    // Create an anonymous implementation of BroadcastReceiver
    public BroadcastReceiver languageReceiver = new BroadcastReceiver() {
        // Reacts only to the language-update action.
        @Override
        public void onReceive(Context context, Intent intent) {
            // check broadcast intent here
            String action = intent.getAction();
            // Relabels everything that shows language-dependent text: tabs, drawer menu, each
            // fragment, search hint, scheduler intervals and chat head pages, then reloads
            // suggestions.
            if(action.equals("UPDATE_LANGUAGE_BROADCAST_KEY")){
                refreshLanguage();
                // Update menu
                ArrayList menuData = buildMenuData();
                int language = MyApplication.getInstance().getSelectedLanguage();
                // The menu data is rebuilt, which also refreshes the categories list used by
                // section 0 clicks.
                menuAdapter.populate(menuData, language);
                // Notify data changed
                menuAdapter.notifyAllSectionsDataSetChanged();
                // Refresh List Fragment
                if(listFragment!=null) {
                    listFragment.refreshAll();
                    // In list mode 2 the phrase list is also reloaded.
                    if(listMode==2)
                        listFragment.reloadPhrases();
                }
                // Refresh Search Fragment
                if(searchFragment!=null) {
                    // Refresh View
                    searchFragment.refreshView();
                }
                // Refresh Learning Fragment
                if(learningFragment!=null) {
                    learningFragment.refreshData();
                }
                // Refresh History Fragment
                if(historyFragment!=null) {
                    historyFragment.refresh();
                }
                // Refresh Translate Fragment
                if(translateFragment!=null) {
                    translateFragment.refreshLanguage();
                }
                // Refresh Search Hint
                int stringId = TranslateUtils.getStringResourceId(MainActivity.this, "title_search_here", language);
                // Same hint lookup as in onCreate, now with the new language.
                String searchHereText = getString(stringId);
                searchInput.setHint(searchHereText);

                // Refresh Scheduler Popup
                if(schedulerAdapter!=null){
                    // Only the interval list gets new items; the hour list stays as it was.
                    ArrayList<ArrayList<String>> items = TranslateUtils.getSchedulerOptions();
                    ArrayList<String> items1 = items.get(0);
                    ArrayList<String> items2 = items.get(1);
                    // set new items
                    schedulerAdapter.setItems(items2);
                }

                // Refresh Dictionary Page
                if(chatHeadService!=null){
                    // Chat head labels are refreshed only when the service has open pages.
                    if(chatHeadService.getPageCount() != 0)
                        chatHeadService.refreshLabels(false);
                }

                // Posted so it runs after this receiver returns; the title of the new suggestion
                // section uses the new language.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        loadSuggestions();
                    }
                });
            }
        }
    };

    /**
     * Only the tab titles and toolbar labels are refreshed here; the rest of the language refresh
     * runs in the receiver.
     */
    private void refreshLanguage(){
        // Refresh Toolbar Titles
        updateTabs();
    }
}
