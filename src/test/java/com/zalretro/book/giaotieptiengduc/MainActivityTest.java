/*
 * Robolectric tests of the main screen and the splash that opens it, on the local server and
 * database started in setUp. tearDown clears the server's update version so a later test gets no
 * update dialog. Drawer rows are found by their shown text: findText walks the view tree,
 * findInDrawer scrolls the drawer list to bring rows into view, and tapRow and switchOfRow climb
 * from the text to the clickable row or its switch. The saved settings are read back from the
 * SETING_TRANSLATE_KEY preferences to see what switches and popups stored. Tests cover navigation,
 * the drawer, the server suggestions, the add/edit phrase popup, the update dialog, back-to-exit,
 * translation, voice and typed search, and the reminder intent.
 */
package com.zalretro.book.giaotieptiengduc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zalretro.book.giaotieptiengduc.TabsTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.view.WindowManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.darwindeveloper.horizontalscrollmenulibrary.custom_views.HorizontalScrollMenuView;
import com.github.angads25.toggle.LabeledSwitch;
import com.zalretro.book.giaotieptiengduc.api.DropboxApi;
import com.zalretro.book.giaotieptiengduc.data.AppResult;
import com.zalretro.book.giaotieptiengduc.data.DatabaseManager;
import com.zalretro.book.giaotieptiengduc.model.entity.Phrase;
import com.zalretro.book.giaotieptiengduc.utils.TranslateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import okhttp3.OkHttpClient;

import server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Application context from TabsTestSupport, used for preferences, databases and system
     * services.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        startServerAndDatabase();
        app = app();
    }

    @After
    public void tearDown() {
        LocalServer.setUpdateVersion(null);
    }

    /**
     * Depth-first and returns the first TextView whose trimmed text equals the given text, or null
     * when none does.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Scrolls the drawer list from its top until a row shows the text. */
    private static View findInDrawer(MainActivity main, String text) {
        // Starts again from the top each time, since an earlier search may have left the list
        // scrolled.
        RecyclerView list = main.findViewById(R.id.id_stick_menu);
        list.scrollToPosition(0);
        idle();
        View found = findText(list, text);
        // At most 20 scrolls of half the list height. Each idle lets the RecyclerView lay out new
        // rows, and null is returned if the text never shows.
        for (int i = 0; found == null && i < 20; i++) {
            list.scrollBy(0, list.getHeight() / 2);
            idle();
            found = findText(list, text);
        }
        return found;
    }

    /** Taps the drawer row that shows the text: the nearest view with a click listener. */
    private static void tapRow(MainActivity main, String text) {
        // Climbs parents until one has a click listener. If the text is not found, or no ancestor
        // is clickable, the walk throws.
        View view = findInDrawer(main, text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    private static LabeledSwitch switchOfRow(MainActivity main, String text) {
        View view = findInDrawer(main, text);
        // Climbs until a ViewGroup whose subtree holds a labeledSwitch, that is, the drawer row
        // that contains both the text and its switch.
        while (!(view instanceof ViewGroup) || ((ViewGroup) view).findViewById(R.id.labeledSwitch) == null) {
            view = (View) view.getParent();
        }
        return view.findViewById(R.id.labeledSwitch);
    }

    private SharedPreferences settings() {
        // The file where the app keeps its settings, named as it stands.
        return app.getSharedPreferences("SETING_TRANSLATE_KEY", Context.MODE_PRIVATE);
    }

    @Test
    public void splashInstallsTheDatabaseLoadsTheSettingsAndOpensTheMainScreen() throws Exception {
        // Deleting the installed database makes the splash install it again. The assertion also
        // proves the database existed first.
        assertTrue(app.getDatabasePath("images4").delete());
        // A goal of 15 is saved before the splash, which loads it into MyApplication.
        settings().edit().putInt("SETING_LEARNING_KEY", 15).commit();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // The splash does not start the main screen at once, so waitFor polls until it has.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(app.getDatabasePath("images4").exists());
        assertEquals(15, MyApplication.getInstance().getLearningCount());
        // The splash also stores the default reminder time "20:00".
        assertEquals("20:00", settings().getString("SETING_TIME_KEY", null));
    }

    @Test
    public void bottomNavigationSwitchesTheTabsAndTheToolbar() {
        MainActivity main = launch();
        BottomNavigationView nav = main.findViewById(R.id.navigation);
        assertEquals(text("title_list"), ((TextView) main.findViewById(R.id.textView_listview)).getText().toString());

        // Search is page 1, history page 3 and translate page 4 of the non-scrolling pager. Each
        // tab shows its own toolbar, and the search field only on search.
        nav.setSelectedItemId(R.id.navigation_search);
        assertEquals(1, ((PageViewNotScroll) main.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar_view_search).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.simpleSearchView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.toolbar_view_list).getVisibility());

        nav.setSelectedItemId(R.id.navigation_history);
        assertEquals(3, ((PageViewNotScroll) main.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(text("title_history"), ((TextView) main.findViewById(R.id.textView_historyview)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.simpleSearchView).getVisibility());

        nav.setSelectedItemId(R.id.navigation_translate);
        assertEquals(4, ((PageViewNotScroll) main.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar_view_translate).getVisibility());
        assertTrue(nav.getMenu().getItem(4).isChecked());
        assertEquals(text("title_translate"), nav.getMenu().getItem(4).getTitle().toString());
    }

    @Test
    public void drawerCategoriesFilterTheListAndSettingsRowsOpenTheirScreens() {
        MainActivity main = launch();
        // The "Travel" row filters the list to topic 2. Null entries in the list are skipped, and
        // every phrase that is present has category 2.
        tapRow(main, "Travel");
        assertEquals(2, main.listFragment.topicId);
        for (Phrase phrase : main.listFragment.phrases) {
            if (phrase != null) {
                assertEquals(2, phrase.categoryId);
            }
        }

        tapRow(main, text("title_information"));
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tapRow(main, text("title_relatedapp"));
        Intent related = shadowOf(main).getNextStartedActivity();
        assertEquals(ApplicationActivity.class.getName(), related.getComponent().getClassName());
        // The related-apps row opens ApplicationActivity with ads type 3.
        assertEquals(3, related.getBundleExtra("EXTRA_KEY").getInt("ADS_TYPE_KEY"));
        tapRow(main, text("title_upgrade_price"));
        assertEquals(UpgradeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tapRow(main, text("title_share_facebook"));
        // Sharing to Facebook opens the SDK's activity, checked by its class name as a string.
        assertEquals("com.facebook.FacebookActivity", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerSwitchesSaveRepeatScheduleTheReminderAndChooseTheTranslator() {
        MainActivity main = launch();
        // The repeat switch saves true in preferences and in MyApplication.
        switchOfRow(main, text("title_repeat")).performClick();
        assertTrue(settings().getBoolean("SETING_REPEAT_KEY", false));
        assertTrue(MyApplication.getInstance().isRepeatEnabled());

        // Turning the reminder on shows the scheduler popup. Once it is dismissed, a daily
        // repeating alarm is set and index 0 is saved; turning it off again removes the alarm and
        // sets the index to -1.
        switchOfRow(main, text("title_notification")).performClick();
        assertTrue(main.schedulerPopup.isShowing());
        main.schedulerPopup.dismiss();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(AlarmManager.INTERVAL_DAY, shadowOf(alarms).getNextScheduledAlarm().interval);
        assertEquals(0, settings().getInt("SETING_SCHEDULER_KEY", -1));
        switchOfRow(main, text("title_notification")).performClick();
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertEquals(-1, MyApplication.getInstance().getSchedulerIndex());

        // The translator row shown as "Google" opens a popup. Its second row saves translator 1,
        // and the drawer then shows "Glose".
        tapRow(main, "Google");
        assertTrue(main.translatePopup.isShowing());
        main.translatePopup.getContentView().findViewById(R.id.row_menu2).performClick();
        idle();
        assertEquals(1, settings().getInt("SETING_TRANSLATE_KEY", 0));
        assertNotNull(findInDrawer(main, "Glose"));
    }

    @Test
    public void dictionarySwitchStartsTheBubbleAndLowVolumeShowsTheBanner() {
        // Overlay drawing is allowed so the bubble service can start. Music volume 0 makes the
        // main screen show the mute banner.
        ShadowSettings.setCanDrawOverlays(true);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // Binding to the bubble service returns the binder of a real ChatHeadService built by
        // Robolectric.
        Intent bubble = new Intent(app, ChatHeadService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(bubble.getComponent(),
                Robolectric.buildService(ChatHeadService.class, bubble).create().get().onBind(bubble));
        MainActivity main = launch();
        assertEquals(ChatHeadService.class.getName(), shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());
        boolean banner = false;
        // The mute banner is added through the window manager, not the activity layout, so it is
        // looked for among the window manager's views.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(main.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            banner |= view instanceof TextView && text("alert_volumn_mute").equals(((TextView) view).getText().toString());
        }
        assertTrue(banner);

        // The first tap turns the dictionary off. The second turns it on again and starts the
        // bubble service once more.
        switchOfRow(main, text("title_dictionary")).performClick();
        assertFalse(settings().getBoolean("SETING_DICTIONARY_KEY", true));
        switchOfRow(main, text("title_dictionary")).performClick();
        assertTrue(settings().getBoolean("SETING_DICTIONARY_KEY", false));
        assertEquals(ChatHeadService.class.getName(), shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void relatedAppsSectionComesFromTheServerFiltered() throws Exception {
        MainActivity main = launch();
        // The drawer gets a fourth section once the suggestions arrive, and waitFor polls for it.
        waitFor(() -> main.menuAdapter.getNumberOfSections() == 4);
        StringBuilder names = new StringBuilder();
        for (Object app : main.suggestions) {
            names.append(((AppResult) app).getTrackName()).append('|');
        }
        // The four app names kept, in the order the drawer holds them.
        assertEquals("German Words Daily|Photo Lock|English words every day|Toeic Practice Tests|", names.toString());
        idle();
        assertNotNull(findInDrawer(main, text("title_suggestion")));
    }

    @Test
    public void anErrorStatusFromTheSuggestionServerAddsNoSection() throws Exception {
        // The Dropbox base is pointed at a path the local server does not serve. The finally block
        // restores it, because the property is global and the Retrofit is cached.
        String base = System.getProperty("app.dropbox.url");
        LocalServerSettings.useDropboxBase(base + "missing/");
        try {
            MainActivity main = launch();
            // Waits until the Retrofit's OkHttp dispatcher has no running calls, so the failed
            // response is handled. idle then runs the callbacks on the main thread, and the drawer
            // keeps three sections.
            OkHttpClient client = (OkHttpClient) DropboxApi.getDropboxRetrofit().callFactory();
            waitFor(() -> client.dispatcher().runningCallsCount() == 0);
            idle();
            assertEquals(3, main.menuAdapter.getNumberOfSections());
        } finally {
            LocalServerSettings.useDropboxBase(base);
        }
    }

    private void openAddPopup(MainActivity main) {
        // The fab opens the add-phrase popup; idle lets it show.
        main.fab.performClick();
        idle();
        assertTrue(main.addPhrasePopup.isShowing());
    }

    @Test
    public void fabAddsOwnPhrasesWithRequiredFieldsAndDuplicateCheckAndEditsThem() {
        MainActivity main = launch();
        // Menu item 2 of the list tab is where the fab is shown.
        tapMenu(main.findViewById(R.id.horizontal_menu_list), 2);
        assertEquals(View.VISIBLE, main.fab.getVisibility());

        openAddPopup(main);
        // An empty English field gives the input error toast. Filling it saves the phrase, closes
        // the popup and puts the new phrase first in the list with category 30.
        save(main, "Gute Reise!", "");
        assertEquals(text("add_phrase_error_input_data"), ShadowToast.getTextOfLatestToast());
        save(main, "Gute Reise!", "Have a good trip!");
        assertEquals(text("add_phrase_successfully"), ShadowToast.getTextOfLatestToast());
        assertFalse(main.addPhrasePopup.isShowing());
        assertTrue(DatabaseManager.phraseExists(app, "Gute Reise!", "Have a good trip!"));
        Phrase added = main.listFragment.phrases.get(0);
        assertEquals(30, added.categoryId);

        openAddPopup(main);
        // The same German and English pair again gives the already-exists toast. Back closes the
        // popup.
        save(main, "Gute Reise!", "Have a good trip!");
        assertEquals(text("add_phrase_exist"), ShadowToast.getTextOfLatestToast());
        main.onBackPressed();

        // onEditPhrase fills the popup with the phrase. Saving then updates that phrase's English
        // in place.
        main.onEditPhrase(0, null, added);
        idle();
        View popup = main.addPhrasePopup.getContentView();
        assertEquals("Gute Reise!", ((EditText) popup.findViewById(R.id.tf_ChineseName)).getText().toString());
        save(main, "Gute Reise!", "Safe travels!");
        assertEquals(text("update_phrase_successfully"), ShadowToast.getTextOfLatestToast());
        assertEquals("Safe travels!", DatabaseManager.getPhraseById(app, added.phraseId).english);

        // Text with an apostrophe is saved and found again.
        openAddPopup(main);
        save(main, "Wie geht's?", "How's it going?");
        assertTrue(DatabaseManager.phraseExists(app, "Wie geht's?", "How's it going?"));
    }

    @Test
    public void updateFileWithANewerVersionOffersThePlayPage() throws Exception {
        // The server offers version 9.9. The dialog names it, and its positive button opens the
        // app's Play Store page; premium stays off.
        LocalServer.setUpdateVersion("9.9");
        MainActivity main = launch();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("9.9"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(),
                shadowOf(main).getNextStartedActivity().getDataString());
        assertFalse(MyApplication.getInstance().isPremium());
    }

    @Test
    public void secondBackWithinASecondExits() {
        MainActivity main = launch();
        // The first back only shows the exit toast. A second back right after finishes the
        // activity.
        main.onBackPressed();
        assertEquals(text("alert_back_to_exit"), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void translateTabLoadsTheChosenTranslatorAndALanguageChangeRelabelsTheScreen() {
        MainActivity main = launch();
        showTab(main, R.id.navigation_translate);
        View page = main.translateFragment.getView();
        WebView web = page.findViewById(R.id.webView1);
        ((EditText) main.findViewById(R.id.tf_search_translate)).setText("Guten Tag");
        main.findViewById(R.id.searchButton_translate).performClick();
        // Google Translate is loaded with the lower-cased text, with the space left as it is.
        // Source item 1 loads Glosbe with the same text.
        assertEquals("https://translate.google.com/m/translate#de/en/guten tag", shadowOf(web).getLastLoadedUrl());
        HorizontalScrollMenuView sources = page.findViewById(R.id.horizontal_menu);
        tapMenu(sources, 1);
        assertEquals("https://glosbe.com/de/en/guten tag", shadowOf(web).getLastLoadedUrl());

        main.findViewById(R.id.languageButton_list).performClick();
        // Saving language 1 and sending the update broadcast resets the source menu to item 0,
        // reloads with target language vi and relabels the bottom navigation.
        TranslateUtils.saveLanguage(1, main);
        app.sendBroadcast(new Intent("UPDATE_LANGUAGE_BROADCAST_KEY"));
        idle();
        assertTrue(sources.menuItems.get(0).isSelected());
        assertEquals("https://translate.google.com/m/translate#de/vi/guten tag", shadowOf(web).getLastLoadedUrl());
        assertEquals(app.getString(R.string.title_translate),
                ((BottomNavigationView) main.findViewById(R.id.navigation)).getMenu().getItem(4).getTitle().toString());
    }

    @Test
    public void voiceSearchPutsTheBestResultIntoTheSearchField() {
        // With RECORD_AUDIO granted, the voice button starts the recogniser with language vi-VN
        // and shows the listening indicator.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = launch();
        showTab(main, R.id.navigation_search);
        View indicator = main.findViewById(R.id.avindicator);
        main.findViewById(R.id.voiceButton).performClick();
        assertEquals(View.VISIBLE, indicator.getVisibility());
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertEquals("vi-VN", shadowOf(recognizer).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        Bundle results = new Bundle();
        // The first of the results, "guten tag", goes into the search field and the indicator
        // hides.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("guten tag", "gute nacht")));
        shadowOf(recognizer).triggerOnResults(results);
        idle();
        assertEquals("guten tag", ((EditText) main.findViewById(R.id.tf_search_view)).getText().toString());
        assertFalse(indicator.getVisibility() == View.VISIBLE);

        main.findViewById(R.id.clearButton_search).performClick();
        main.findViewById(R.id.voiceButton).performClick();
        assertEquals(View.VISIBLE, indicator.getVisibility());

        // A no-match error also hides the indicator, and the button can start listening again.
        shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        idle();
        assertFalse(indicator.getVisibility() == View.VISIBLE);
        main.findViewById(R.id.voiceButton).performClick();
        assertEquals(View.VISIBLE, indicator.getVisibility());
    }

    @Test
    public void typedSearchesRunAndLeaveNoWorkerThreads() throws Exception {
        MainActivity main = launch();
        showTab(main, R.id.navigation_search);
        // Threads are taken before typing. Three quick edits must end in a search for "gut", and
        // no new pool thread may be left afterwards.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        EditText search = main.findViewById(R.id.tf_search_view);
        for (String text : new String[] {"g", "gu", "gut"}) {
            search.setText(text);
        }
        waitFor(() -> "gut".equals(main.lastSearchText));
        waitFor(() -> noNewPoolThread(before));
    }

    @Test
    public void reminderNotificationSearchesItsPhrase() {
        Phrase phrase = DatabaseManager.getPhraseById(app, 3);
        // An intent carrying phrase id 3, as from the reminder notification, opens the search tab
        // with that phrase's English in the search field.
        Intent intent = new Intent(app, MainActivity.class).putExtra("NOTIFICATION_PHRASEID_KEY", 3);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(phrase.english, ((EditText) main.findViewById(R.id.tf_search_view)).getText().toString());
        assertEquals(1, ((PageViewNotScroll) main.findViewById(R.id.viewpager)).getCurrentItem());
    }
}
