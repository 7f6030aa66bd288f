package com.zalretro.book.giaotieptiengduc;

import static com.zalretro.book.giaotieptiengduc.TabsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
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
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {
    @Before
    public void setUp() throws Exception {
        startServerAndDatabase();
    }

    private static SearchFragment searchTab(MainActivity main) {
        showTab(main, R.id.navigation_search);
        return main.searchFragment;
    }

    @Test
    public void typingOrSpeakingSearchesInTheChosenLanguage() throws Exception {
        shadowOf((Application) app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = launch();
        SearchFragment search = searchTab(main);
        main.searchInput.setText("thank");
        waitFor(() -> search.phrases.size() == 1);
        assertEquals(4, search.phrases.get(0).phraseId);

        main.findViewById(R.id.voiceButton).performClick();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("goodbye")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        waitFor(() -> search.phrases.size() == 1 && search.phrases.get(0).phraseId == 5);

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
        assertEquals("https://translate.google.com/m/translate#de/en/hallo!", shadowOf(page).getLastLoadedUrl());
    }
}
