/*
 * Exercises the search tab of MainActivity: typed and spoken queries, switching the search
 * language, the row buttons, player release when playback is stopped or replaced, and speech for
 * phrases without a clip. Each test launches the activity after the server and database are
 * started, then opens the tab through searchTab. Results are read from the fragment's phrases list
 * once the query has been applied.
 */
package com.zalretro.book.giaotieptiengduc;

import static com.zalretro.book.giaotieptiengduc.TabsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.WebView;

import com.zalretro.book.giaotieptiengduc.data.DatabaseManager;
import com.zalretro.book.giaotieptiengduc.model.entity.Phrase;
import com.zalretro.book.giaotieptiengduc.viewholder.RowViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {
    @Before
    public void setUp() throws Exception {
        startServerAndDatabase();
    }

    /**
     * Shows the search tab first, so the activity's searchFragment field is set before it is
     * returned.
     */
    private static SearchFragment searchTab(MainActivity main) {
        showTab(main, R.id.navigation_search);
        return main.searchFragment;
    }

    @Test
    public void typingOrSpeakingSearchesInTheChosenLanguage() throws Exception {
        // RECORD_AUDIO is granted up front so that the voice button goes on to create a speech
        // recognizer instead of stopping at the permission.
        shadowOf((Application) app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = launch();
        SearchFragment search = searchTab(main);
        main.searchInput.setText("thank");
        // "thank" matches exactly one phrase, id 4.
        waitFor(() -> search.phrases.size() == 1);
        assertEquals(4, search.phrases.get(0).phraseId);

        // The test feeds "goodbye" as the recognizer's result. It is used as the query and finds
        // phrase 5.
        main.findViewById(R.id.voiceButton).performClick();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("goodbye")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        waitFor(() -> search.phrases.size() == 1 && search.phrases.get(0).phraseId == 5);

        // With language 1 selected, the query "cảm ơn" finds the same phrase 4 as "thank". An
        // unmatched query empties the results and shows the empty view.
        MyApplication.getInstance().setSelectedLanguage(1);
        main.searchInput.setText("cảm ơn");
        waitFor(() -> search.phrases.size() == 1 && search.phrases.get(0).phraseId == 4);
        main.searchInput.setText("xyz");
        waitFor(() -> search.phrases.isEmpty());
        assertEquals(View.VISIBLE, search.emptyView.getVisibility());
    }

    @Test
    public void resultRowsPlayFavouriteOpenAndLookUp() throws Exception {
        MainActivity main = launch();
        SearchFragment search = searchTab(main);
        main.searchInput.setText("hello");
        waitFor(() -> search.phrases.size() == 1);
        Phrase phrase = search.phrases.get(0);
        RowViewHolder row = (RowViewHolder) holder(search.recyclerView, 0);

        row.rowForeground.performClick();
        assertEquals(1, phrase.studyCount);
        row = (RowViewHolder) holder(search.recyclerView, 0);
        row.audioButton.performClick();
        assertTrue(contains(DatabaseManager.getHistoryPhrases(app(), 0, 30), phrase));
        row.favoriteButton.performClick();
        assertTrue(contains(DatabaseManager.getFavoritePhrases(app(), 0, 30), phrase));
        row.detailButton.performClick();
        Intent detail = nextStarted(main);
        assertEquals(DetailPhraseActivity.class.getName(), detail.getComponent().getClassName());
        row.translateButton.performClick();
        WebView page = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.webView_dic_pop);
        // "hello" finds the phrase whose German is "Hallo!", loaded in lower case.
        assertEquals("https://translate.google.com/m/translate#de/en/hallo!", shadowOf(page).getLastLoadedUrl());
        // another dictionary is picked: its page loads
        tapMenu(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.horizontal_menu_dic_pop), 1);
        assertEquals("https://glosbe.com/de/en/hallo!", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void playingReleasesItsPlayersAndAGermanVoiceWithItsCountrySpeaks() throws Exception {
        // clips play for a minute; every player made is kept to see it released
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Launched before the language is registered, so the availability added below is what the
        // search tab's engine sees when it speaks.
        MainActivity main = launch();
        // the search tab's engine has German with its country (LANG_COUNTRY_VAR_AVAILABLE)
        ShadowTextToSpeech.addLanguageAvailability(new Locale("de", "DE"));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The test invokes the init listener with SUCCESS itself, so the fragment treats the
        // engine as ready.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        SearchFragment search = searchTab(main);
        main.searchInput.setText("hello");
        waitFor(() -> search.phrases.size() == 1);
        RowViewHolder row = (RowViewHolder) holder(search.recyclerView, 0);
        // Clears players made during launch and search, so only the two taps are counted below.
        players.clear();
        row.audioButton.performClick();
        // a second tap on the playing row stops it
        row.audioButton.performClick();
        // The two taps made two players, and both must reach END, so stopping a row releases its
        // player.
        assertEquals(2, players.size());
        for (MediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }

        // "morning" finds phrase 2, which has no clip, so it is spoken with the German voice.
        main.searchInput.setText("morning");
        waitFor(() -> search.phrases.size() == 1 && search.phrases.get(0).phraseId == 2);
        ((RowViewHolder) holder(search.recyclerView, 0)).audioButton.performClick();
        assertEquals("Guten Morgen!", shadowOf(tts).getLastSpokenText());
    }
}
