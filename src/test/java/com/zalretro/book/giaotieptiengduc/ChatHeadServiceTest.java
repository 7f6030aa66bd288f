/*
 * Drives ChatHeadService, the floating dictionary, under Robolectric against a local HTTP server
 * that answers the dictionary API. Class setup starts the server once and points the app's system
 * properties at it. Before each test the service is created, bound, given a shown page and
 * expanded by a click on its bubble, and the test waits until the service marks the network
 * reachable. Tests type into the search field and poll with waitFor, because results arrive
 * asynchronously. DatabaseManager is initialised so that saving to the phrase list works.
 */
package com.zalretro.book.giaotieptiengduc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.flipkart.chatheads.ui.ChatHead;
import com.zalretro.book.giaotieptiengduc.api.GlosbeApi;
import com.zalretro.book.giaotieptiengduc.data.DatabaseManager;
import com.zalretro.book.giaotieptiengduc.model.entity.Phrase;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

import server.LocalServer;

/** The floating dictionary, bound as MainActivity binds it, looking words up on the local server. */
@RunWith(RobolectricTestRunner.class)
public class ChatHeadServiceTest {
    private Application app;
    private ChatHeadService service;

    @BeforeClass
    public static void pointAtLocalServer() throws Exception {
        // The properties are set before any service exists, so the API client and the reachability
        // probe are built against this host and port.
        int port = LocalServer.start();
        System.setProperty("app.glosbe.url", "http://127.0.0.1:" + port + "/gapi_v0_1/");
        System.setProperty("app.glosbe.probe.host", "127.0.0.1");
        System.setProperty("app.glosbe.probe.port", String.valueOf(port));
    }

    @Before
    public void bindAndExpand() {
        app = RuntimeEnvironment.getApplication();
        DatabaseManager.initDatabase(app);
        Intent intent = new Intent(app, ChatHeadService.class);
        // Started with flags 0 and start id 1 like a started service. onBind is then called on the
        // same instance to get the binder.
        ChatHeadService created = Robolectric.buildService(ChatHeadService.class, intent).create().startCommand(0, 1).get();
        // as MainActivity.chatHeadConnection.onServiceConnected
        service = ((ChatHeadService.LocalBinder) created.onBind(intent)).getService();
        service.showHomePage();
        // Opens a page only when showHomePage left none, so showCurrentPage has a page to show.
        if (service.getPageCount() == 0) {
            service.openNewPage();
        }
        service.showCurrentPage();
        bubbleWindow().performClick();
        // Searches begin only after the probe has reported the network reachable, so no test races
        // the probe.
        waitFor(() -> service.networkReachable);
    }

    @Test
    public void lookupShowsTranslationsThenExamplesOrTheEmptyState() {
        type("Haus");
        waitFor(() -> service.matchedSentences.size() > 0);
        assertEquals("house", service.matchedWords.get(0).getPhrase().getText());
        // Checks for more than two items in the list once sentences have arrived.
        assertTrue(service.adapter.getItemCount() > 2);

        type("Bank");
        // Both conditions are awaited together, since the word count alone can be reached before
        // the list is made visible.
        waitFor(() -> service.matchedWords.size() == 2 && service.recyclerView.getVisibility() == View.VISIBLE);
        assertEquals("bench", service.matchedWords.get(1).getPhrase().getText());

        type("Quatschwort");
        waitFor(() -> service.emptyView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, service.recyclerView.getVisibility());
        // A word the server has no entry for shows the empty state with its no-data title and
        // hides the list.
        assertEquals(app.getString(R.string.title_no_data_en), service.emptyTitleView.getText().toString());
    }

    @Test
    public void aNewQueryDropsTheOldAnswerAndLeavesNoSearchThread() throws Exception {
        // A snapshot of the live threads taken before any search, so noNewPoolThread can later
        // prove the lookups left no extra pool thread.
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        type("Haus");
        while (!"Haus".equals(service.searchWord)) Thread.sleep(50);
        Thread.sleep(500); // the answer for "Haus" now waits on the main looper
        // Typing again while the "Haus" result is still queued. The "bread" assertion below shows
        // that the stale result is not applied over the new query.
        type("Brot");
        while (!"Brot".equals(service.searchWord)) Thread.sleep(50);
        waitFor(() -> service.matchedSentences.size() > 0);
        assertEquals("bread", service.matchedWords.get(0).getPhrase().getText());
        waitFor(() -> TabsTestSupport.noNewPoolThread(threads));
    }

    @Test
    public void anErrorStatusShowsTheFailView() {
        String url = System.getProperty("app.glosbe.url");
        // Swaps in a path the server does not serve, so the request gets an error status.
        System.setProperty("app.glosbe.url", url.replace("/gapi_v0_1/", "/missing/"));
        // Clears the cached client so the next request builds one from the changed property. The
        // finally block clears it again so later tests rebuild against the working URL.
        ReflectionHelpers.setStaticField(GlosbeApi.class, "glosbeRetrofit", null);
        try {
            type("Haus");
            // Also waits for loading to end, so the fail view is checked after the request has
            // finished.
            waitFor(() -> service.failView.getVisibility() == View.VISIBLE && !service.loading);
            assertEquals(View.GONE, service.recyclerView.getVisibility());
        } finally {
            System.setProperty("app.glosbe.url", url);
            ReflectionHelpers.setStaticField(GlosbeApi.class, "glosbeRetrofit", null);
        }
    }

    @Test
    public void directionMenuLooksTheOtherWay() {
        type("house");
        // In the starting direction the English word finds nothing.
        waitFor(() -> service.emptyView.getVisibility() == View.VISIBLE);
        service.footerChooseLayout.performClick();
        // row_menu2 reverses the direction, so "house" now finds "Haus" and the title shows the
        // other direction's label.
        service.menuPopup.getContentView().findViewById(R.id.row_menu2).performClick();
        waitFor(() -> service.matchedWords.size() > 0);
        assertEquals("Haus", service.matchedWords.get(0).getPhrase().getText());
        assertEquals(app.getString(R.string.vietnamese_chinese_en), service.titleView.getText().toString());
    }

    @Test
    public void languageChangeRelabelsAndSearchesAgain() {
        type("Haus");
        waitFor(() -> service.matchedWords.size() > 0);
        MyApplication.getInstance().setSelectedLanguage(1);
        // refreshLabels relabels the page for the new language and runs the current word's search
        // again. The first match then comes from the new language.
        service.refreshLabels(false);
        waitFor(() -> service.matchedWords.size() > 0);
        assertEquals("ng\u00f4i nh\u00e0", service.matchedWords.get(0).getPhrase().getText());
        assertEquals(app.getString(R.string.title_search_here), service.searchField.getHint().toString());
    }

    @Test
    public void speechWithoutAReadyEngineOffersTheInstallOverOtherApps() {
        type("Quatschwort");
        // Reports ERROR from the engine's init callback, so the service holds no ready speech
        // engine.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        service.audioButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A service has no activity window, so the dialog must use the overlay window type to
        // appear.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, dialog.getWindow().getAttributes().type);
        assertEquals(app.getString(R.string.alert_setup_tts_en), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Zero idle time still runs tasks already due, which is enough for the started activity to
        // be recorded.
        idle(0);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.google.android.tts", store.getDataString());
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        waitFor(() -> service.emptyView.getVisibility() == View.VISIBLE);
    }

    @Test
    @Config(shadows = DetailTestSupport.SpeakingTts.class)
    public void voicesForACountrySpeakWithOneEngineAtATime() {
        // Availability is registered for both locales so that either direction can speak.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("de", "DE"));
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "US"));
        // The last engine created so far is the one made when the service was set up. Its
        // successful init makes it ready to speak the typed word.
        TextToSpeech german = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(german).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        type("Quatschwort");
        service.audioButton.performClick();
        assertEquals("Quatschwort", shadowOf(german).getLastSpokenText());

        service.footerChooseLayout.performClick();
        service.menuPopup.getContentView().findViewById(R.id.row_menu2).performClick();
        service.audioButton.performClick();
        TextToSpeech english = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Switching direction makes a new engine and shuts the previous one down, so only one
        // engine is live at a time.
        assertTrue(shadowOf(german).isShutdown());
        shadowOf(english).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Quatschwort", shadowOf(english).getLastSpokenText());
        waitFor(() -> service.emptyView.getVisibility() == View.VISIBLE);
        // Destroying the service must shut down the engine it still holds.
        service.onDestroy();
        assertTrue(shadowOf(english).isShutdown());
    }

    @Test
    public void resultOpensDetailThatCopiesOpensTheWebAndSavesToMyPhrases() {
        type("Brot");
        waitFor(() -> service.matchedSentences.size() > 0);
        // Result rows carry a bullet prefix in their titles. rowShowing returns the clickable
        // inner view of the matching row.
        rowShowing("• bread").performClick();
        // Advances the looper clock 400 ms so delayed work from the click runs before the detail
        // layout is checked.
        idle(400);
        assertEquals(View.VISIBLE, service.detailLayout.getVisibility());
        assertEquals("bread", service.phraseTitleView.getText().toString());

        service.dictionaryView.findViewById(R.id.copyButton_detail).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the German source word, not the translation, on the clipboard.
        assertEquals("Brot", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        service.dictionaryView.findViewById(R.id.translateButton_detail).performClick();
        // The translate page is built from the language direction and the lower-cased word, so
        // "Brot" becomes "brot".
        assertEquals("https://translate.google.com/m/translate#de/en/brot", shadowOf(service.translateWebView).getLastLoadedUrl());
        ArrayList<View> tabs = new ArrayList<>();
        service.translatePopup.getContentView().findViewsWithText(tabs, "Glose", View.FIND_VIEWS_WITH_TEXT);
        // The tab labelled "Glose" loads the dictionary site's page for the same word and
        // direction.
        tabs.get(0).performClick();
        assertEquals("https://glosbe.com/de/en/brot", shadowOf(service.translateWebView).getLastLoadedUrl());
        service.translatePopup.dismiss();

        service.dictionaryView.findViewById(R.id.favoriteButton_detail).performClick();
        service.addPhrasePopup.dismiss(); // the back key
        // The first popup was dismissed as if by the back key. A second click must open it again.
        service.dictionaryView.findViewById(R.id.favoriteButton_detail).performClick();
        assertTrue(service.addPhrasePopup.isShowing());
        View form = service.addPhrasePopup.getContentView();
        assertEquals("Brot", ((TextView) form.findViewById(R.id.tf_ChineseName)).getText().toString());
        ((TextView) form.findViewById(R.id.tf_ChineseName)).setText("Brot's");
        form.findViewById(R.id.btn_savePhrase).performClick();
        assertEquals(app.getString(R.string.add_phrase_successfully_en), ShadowToast.getTextOfLatestToast());
        Phrase saved = null;
        // Scans the phrases read back for the category and keeps the one with the edited German
        // text.
        for (Phrase phrase : DatabaseManager.getPhrasesByCategory(app, 30, 0, 100)) {
            if ("Brot's".equals(phrase.german)) {
                saved = phrase;
            }
        }
        assertNotNull(saved);
        assertEquals("bread", saved.english);
        // Saving also closes the form.
        assertFalse(service.addPhrasePopup.isShowing());
    }

    @Test
    public void droppingTheBubbleAtTheBottomBroadcastsAndItCanComeBack() {
        View page = service.dictionaryView;
        View bubble = bubbleWindow();
        // The screen height is used as the drop point so the bubble ends at the bottom edge.
        int bottom = app.getResources().getDisplayMetrics().heightPixels;
        long t = SystemClock.uptimeMillis();
        // Down, move and up share one timestamp, so the gesture has no duration. Dropping at the
        // bottom closes the dictionary, sends DICTIONARY_BROADCAST_KEY and leaves no page.
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, bottom, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, bottom, 0));
        boolean sent = false;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            sent |= "DICTIONARY_BROADCAST_KEY".equals(broadcast.getAction());
        }
        assertTrue(sent);
        assertEquals(0, service.getPageCount());

        // switched on again from the drawer (MainActivity.onDictionaryToggled)
        service.openNewPage();
        bubbleWindow().performClick();
        assertEquals(1, service.getPageCount());
        // Reopening builds a new dictionary view and attaches it to a window instead of reusing
        // the old one.
        assertNotSame(page, service.dictionaryView);
        assertNotNull(service.dictionaryView.getParent());
    }

    private void type(String text) {
        service.searchField.setText(text);
    }

    private View rowShowing(String title) {
        // Only attached children are searched, so the wanted row must already be laid out on
        // screen.
        for (int i = 0; i < service.recyclerView.getChildCount(); i++) {
            View row = service.recyclerView.getChildAt(i);
            TextView text = row.findViewById(R.id.textView_TitlePhrase);
            if (text != null && title.equals(text.getText().toString())) {
                return row.findViewById(R.id.view_item_row);
            }
        }
        throw new AssertionError("no row " + title);
    }

    private View bubbleWindow() {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadow = (ShadowWindowManagerImpl) shadowOf(windowManager);
        for (View view : shadow.getViews()) {
            // The bubble window is recognised as a view group whose first child is a ChatHead.
            if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0 && ((ViewGroup) view).getChildAt(0) instanceof ChatHead) {
                return view;
            }
        }
        throw new AssertionError("no bubble window");
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by the given time and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds; the debounce, probe and HTTP run on real threads. */
    private static void waitFor(BooleanSupplier condition) {
        // A 15-second wall-clock limit, measured separately from the looper's own clock.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle(50);
            if (condition.getAsBoolean()) {
                // A further 50 ms after success lets tasks posted by the same update run before
                // the caller asserts.
                idle(50);
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
