/*
 * Checks the word-lookup popup of DetailPhraseActivity against a local server started for each
 * test, whose address reaches GlosbeApi through the app.glosbe.url system property. lookUp opens
 * the screen with one phrase and selects a word through onTextAction. It then waits until the
 * popup's loading flag clears and returns the popup, whose meanings, sentences, adapter sections
 * and views the tests read. The tests cover both lookup directions, the empty and fail views, a
 * stale answer, an error status, opening a result, copying and saving the word, and speech.
 */
package com.zalretro.book.giaotieptiengduc.popup;

import static com.zalretro.book.giaotieptiengduc.DetailTestSupport.idleUntil;
import static com.zalretro.book.giaotieptiengduc.DetailTestSupport.intent;
import static com.zalretro.book.giaotieptiengduc.DetailTestSupport.phrases;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalretro.book.giaotieptiengduc.DetailPhraseActivity;
import com.zalretro.book.giaotieptiengduc.DetailTestSupport;
import com.zalretro.book.giaotieptiengduc.MyApplication;
import com.zalretro.book.giaotieptiengduc.R;
import com.zalretro.book.giaotieptiengduc.api.GlosbeApi;
import com.zalretro.book.giaotieptiengduc.data.DatabaseManager;
import com.zalretro.book.giaotieptiengduc.model.entity.Phrase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Locale;

import server.LocalServer;

/** The word lookup of the phrase screen: selected text, "translate", the Glosbe API of the local server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DetailTestSupport.SpeakingTts.class)
public class DictionaryPopupTest {
    private Application app;
    private DetailPhraseActivity activity;

    @Before
    public void setUp() throws Exception {
        app = DetailTestSupport.prepare(true);
        // The URL must be set before the first request, since GlosbeApi keeps a built client in
        // its static glosbeRetrofit field; a new URL takes effect only after that field is
        // cleared.
        System.setProperty("app.glosbe.url", "http://127.0.0.1:" + LocalServer.start() + "/gapi_v0_1/");
        // Marked online; when offline, search shows the fail view, as one test below checks.
        MyApplication.getInstance().setNetworkConnected(true);
    }

    /** Opens the phrase and translates the word at start of its German (sub) or translated (main) text. */
    private DictionaryPopup lookUp(int phraseId, int textId, String word) throws Exception {
        // The activity gets a one-phrase list with index 0, so the pager page tagged
        // VIEW_PAGER_ITEM0 holds it.
        activity = Robolectric.buildActivity(DetailPhraseActivity.class,
                intent(DetailPhraseActivity.class, "ARRAY_PHRASE_KEY", phrases(phraseId), 0)).setup().get();
        // Idling the main looper lets the pager build its page before its views are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = activity.findViewById(R.id.viewpager_detail);
        TextView text = pager.findViewWithTag("VIEW_PAGER_ITEM0").findViewById(textId);
        // The word must occur in the text, since its first index sets the selection range passed
        // on.
        int start = text.getText().toString().indexOf(word);
        activity.onTextAction(text, word, start, start + word.length(), 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The popup is a private activity field read by reflection; idleUntil then waits for the
        // asynchronous answer to clear loading.
        DictionaryPopup popup = ReflectionHelpers.getField(activity, "phrasePopup");
        idleUntil(() -> !popup.loading);
        return popup;
    }

    /**
     * Joins the item count of each adapter section with spaces. One meaning and one example give
     * "1 1", and no sections give "".
     */
    private static String sections(DictionaryPopup popup) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < popup.adapter.getNumberOfSections(); i++) {
            text.append(popup.adapter.getNumberOfItemsInSection(i)).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void germanWordGivesTranslationsThenExamples() throws Exception {
        DictionaryPopup popup = lookUp(11, R.id.subText, "Bahnhof");
        // Looking up from the German text gives English meanings first, then examples whose second
        // part is English. The popup title shows the word itself.
        assertEquals("station", popup.meanings.get(0).getPhrase().getText());
        assertEquals("Where is the station?", popup.sentences.get(0).getSecond());
        assertEquals("1 1", sections(popup));
        assertEquals(View.GONE, popup.emptyView.getVisibility());
        assertEquals("Bahnhof", popup.titleView.getText().toString());
    }

    @Test
    public void translatedWordIsLookedUpTowardsGerman() throws Exception {
        DictionaryPopup popup = lookUp(13, R.id.mainText, "train");
        // Looking up from the translated text sets languageMode to 1 and returns German meanings
        // and German examples.
        assertEquals(1, popup.languageMode);
        assertEquals("Zug", popup.meanings.get(0).getPhrase().getText());
        assertEquals("Der Zug fährt um acht Uhr ab.", popup.sentences.get(0).getSecond());
    }

    @Test
    public void unknownWordShowsTheEmptyViewAndOfflineTheFailView() throws Exception {
        DictionaryPopup popup = lookUp(27, R.id.subText, "Montag");
        // With no entries for the word, the empty view shows and the adapter has no sections.
        assertEquals(View.VISIBLE, popup.emptyView.getVisibility());
        assertEquals("", sections(popup));

        MyApplication.getInstance().setNetworkConnected(false);
        // Offline, search shows the fail view and hides the empty view.
        popup.setWord("Heute");
        popup.search();
        assertEquals(View.VISIBLE, popup.failView.getVisibility());
        assertEquals(View.GONE, popup.emptyView.getVisibility());
    }

    @Test
    public void aNewWordDropsTheOldWordsAnswer() throws Exception {
        DictionaryPopup popup = lookUp(27, R.id.subText, "Montag");
        popup.setWord("Bahnhof");
        popup.search();
        Thread.sleep(500); // the answer for "Bahnhof" now waits on the main looper
        // The answer for Bahnhof arrives after Montag has been asked for. The popup must drop it,
        // so no meanings remain and the empty view stays.
        popup.setWord("Montag");
        popup.search();
        idleUntil(() -> !popup.loading);
        assertEquals(0, popup.meanings.size());
        assertEquals(View.VISIBLE, popup.emptyView.getVisibility());
    }

    @Test
    public void anErrorStatusShowsTheFailView() throws Exception {
        System.setProperty("app.glosbe.url", System.getProperty("app.glosbe.url").replace("/gapi_v0_1/", "/missing/"));
        // The /missing/ path makes the server answer with an error status, and clearing
        // glosbeRetrofit makes the client be built again with this URL.
        ReflectionHelpers.setStaticField(GlosbeApi.class, "glosbeRetrofit", null);
        try {
            DictionaryPopup popup = lookUp(11, R.id.subText, "Bahnhof");
            assertEquals(View.VISIBLE, popup.failView.getVisibility());
        } finally {
            // The client is reset and setUp runs again so the system property points back at the
            // normal path for later tests.
            ReflectionHelpers.setStaticField(GlosbeApi.class, "glosbeRetrofit", null);
            setUp();
        }
    }

    @Test
    public void resultOpensAsPhraseAndTheWordIsCopiedAndSaved() throws Exception {
        DictionaryPopup popup = lookUp(11, R.id.subText, "Bahnhof");
        // Clicking the first row closes the popup and starts a detail screen. Its EXTRA_KEY bundle
        // sets FROM_DICTIONARY and holds a phrase built from the word and its first meaning.
        popup.onRowClick(0, 0, 0);
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertTrue(detail.getBundleExtra("EXTRA_KEY").getBoolean("FROM_DICTIONARY"));
        Phrase opened = ((ArrayList<Phrase>) detail.getBundleExtra("EXTRA_KEY").getSerializable("ARRAY_PHRASE_KEY")).get(0);
        assertEquals("Bahnhof", opened.german);
        assertEquals("station", opened.english);

        popup.copyButton.performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Bahnhof", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The favourite button opens an add-phrase form with the meaning filled in. Saving stores
        // a phrase found by word and meaning and shows the English success toast.
        popup.favoriteButton.performClick();
        PopupWindow form = shadowOf(app).getLatestPopupWindow();
        assertEquals("station", ((EditText) form.getContentView().findViewById(R.id.tf_VietnameseName)).getText().toString());
        form.getContentView().findViewById(R.id.btn_savePhrase).performClick();
        assertEquals(app.getString(R.string.add_phrase_successfully_en), ShadowToast.getTextOfLatestToast());
        assertTrue(DatabaseManager.phraseExists(app, "Bahnhof", "station"));
    }

    @Test
    public void speakUsesTheGermanVoiceOrOffersTheEngine() throws Exception {
        DictionaryPopup popup = lookUp(11, R.id.subText, "Bahnhof");
        // When the voice reports success, the audio button speaks the looked-up word.
        TextToSpeech tts = DetailTestSupport.initSpeech(TextToSpeech.SUCCESS);
        popup.audioButton.performClick();
        assertEquals("Bahnhof", shadowOf(tts).getLastSpokenText());

        // After an init error, the audio button shows an alert dialog instead of speaking.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.ERROR);
        popup.audioButton.performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aVoiceForGermanySpeaksToo() throws Exception {
        DictionaryPopup popup = lookUp(11, R.id.subText, "Bahnhof");
        // A voice that is only available for de-DE is enough: after a successful init the word is
        // spoken.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("de", "DE"));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        popup.audioButton.performClick();
        assertEquals("Bahnhof", shadowOf(tts).getLastSpokenText());
    }
}
