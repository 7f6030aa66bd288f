/*
 * Tests of the history tab, on the local server and database started through TabsTestSupport.
 * favourite() marks phrases with a favourite time, either through the app's own call or with raw
 * SQL for a fixed time. That lets one list hold today, yesterday and older dated sections.
 * historyTab() switches the main activity to the tab, and row() finds the holder that shows a
 * phrase. The tests check sections, mode switching, swipe delete, audio players, the dictionary
 * popup, clear-all and loading further pages.
 */
package com.zalretro.book.giaotieptiengduc;

import static com.zalretro.book.giaotieptiengduc.TabsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import com.darwindeveloper.horizontalscrollmenulibrary.custom_views.HorizontalScrollMenuView;
import com.zalretro.book.giaotieptiengduc.data.DatabaseManager;
import com.zalretro.book.giaotieptiengduc.data.ImageDbHelper;
import com.zalretro.book.giaotieptiengduc.model.entity.Phrase;
import com.zalretro.book.giaotieptiengduc.viewholder.RowViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {
    /**
     * Computed once when the class loads: the current time minus 24 hours, in local time and in
     * the same text form as the fixed dates used in the tests.
     */
    private static final String YESTERDAY = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            .format(new Date(System.currentTimeMillis() - 24L * 3600 * 1000));

    @Before
    public void setUp() throws Exception {
        startServerAndDatabase();
    }

    /** Marks phrases as favourites at the given time; "now" uses the app's own call. */
    private static void favourite(String time, int... ids) {
        // A connection of the test's own, used only for the raw updates and closed once all ids
        // are done.
        SQLiteDatabase db = new ImageDbHelper(app(), null).getWritableDatabase();
        for (int id : ids) {
            // A null time goes through DatabaseManager.setFavorite, so the stored time is whatever
            // the app writes for now.
            if (time == null) {
                DatabaseManager.setFavorite(app(), DatabaseManager.getPhraseById(app(), id), 1);
            } else {
                // Bind arguments put the time text and id in without quoting.
                db.execSQL("UPDATE phrase SET favorite = 1, favorite_time = ? WHERE _id = ?", new Object[]{time, id});
            }
        }
        db.close();
    }

    private static HistoryFragment historyTab(MainActivity main) {
        showTab(main, R.id.navigation_history);
        return main.historyFragment;
    }

    /** The row holder that shows the phrase. */
    private static RowViewHolder row(RecyclerView list, Phrase phrase) {
        // holder() lays out each position as needed. Header holders fail the instanceof check and
        // are skipped.
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            RecyclerView.ViewHolder holder = holder(list, position);
            // Matches when the row's main text contains the phrase's English text. The first
            // matching row wins.
            if (holder instanceof RowViewHolder && ((RowViewHolder) holder).mainText.getText().toString().contains(phrase.english)) {
                return (RowViewHolder) holder;
            }
        }
        throw new AssertionError("no row for " + phrase.english);
    }

    @Test
    public void favouritesAndHistoryAreGroupedTodayYesterdayAndByDate() {
        // Phrases 1 and 2 are favourites today, 3 yesterday and 4 on a fixed older day. Phrase 5
        // is only in history, so the favourites view has three sections and four phrases.
        favourite(null, 1, 2);
        favourite(YESTERDAY, 3);
        favourite("2026-01-05 10:00:00", 4);
        DatabaseManager.setHistory(app(), DatabaseManager.getPhraseById(app(), 5), 1);
        MainActivity main = launch();
        HistoryFragment history = historyTab(main);
        // The older day is labelled with its date, "Jan 5, 2026", not a relative word.
        assertEquals(Arrays.asList(text("today"), text("yesterday"), "Jan 5, 2026"), history.sectionDates);
        assertEquals(4, history.phrases.size());

        // Menu item 1 switches to history mode, where only phrase 5 is listed, under today.
        tapMenu((HorizontalScrollMenuView) main.findViewById(R.id.horizontal_menu_history), 1);
        assertEquals(1, main.historyMode);
        assertEquals(Arrays.asList(text("today")), history.sectionDates);
        assertEquals(5, history.phrases.get(0).phraseId);
    }

    @Test
    public void swipeDeleteRemovesARowAndTheRowsBelowKeepTheirPhrases() {
        favourite(null, 1);
        favourite(YESTERDAY, 2);
        favourite("2026-01-05 10:00:00", 3);
        // The list holds one phrase per day in order today, yesterday, older, so index 1 is
        // yesterday's and index 2 the older one.
        HistoryFragment history = historyTab(launch());
        Phrase yesterday = history.phrases.get(1);
        Phrase older = history.phrases.get(2);

        // deleting the only row of a day drops its section
        swipeAndTap(history.recyclerView, row(history.recyclerView, yesterday).itemView, R.id.btnDelete_BG);
        assertEquals(Arrays.asList(text("today"), "Jan 5, 2026"), history.sectionDates);
        // After the delete the older row has moved up. Tapping its favourite button unmarks phrase
        // 3, which shows that the shifted row still holds its own phrase; only phrase 1 stays a
        // favourite.
        row(history.recyclerView, older).favoriteButton.performClick();
        assertEquals(1, DatabaseManager.getFavoritePhrases(app(), 0, 30).size());
        assertEquals(1, DatabaseManager.getFavoritePhrases(app(), 0, 30).get(0).phraseId);
    }

    @Test
    public void aSecondClipReleasesTheFirstAndTheDictionaryLooksUpThePhrase() {
        // Short 100 ms clips for the audio taps below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        favourite(null, 1, 5);
        MyApplication.getInstance().setTranslatorIndex(1);
        HistoryFragment history = historyTab(launch());
        RowViewHolder first = row(history.recyclerView, history.phrases.get(0));
        RowViewHolder second = row(history.recyclerView, history.phrases.get(1));
        List<MediaPlayer> players = new ArrayList<>();
        // The listener is set after launch, so only players made by the two taps are collected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // "Hello!" and "Goodbye!" have clips
        first.audioButton.performClick();
        second.audioButton.performClick();
        // The two taps make four players in all. The first three are released, and only the last
        // one plays.
        assertEquals(4, players.size());
        for (MediaPlayer player : players.subList(0, 3)) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
        assertTrue(history.player.isPlaying());

        Phrase phrase = history.phrases.get(0);
        // The row is looked up again after tapping the foreground before its translate button is
        // used.
        first.rowForeground.performClick();
        row(history.recyclerView, phrase).translateButton.performClick();
        WebView page = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.webView_dic_pop);
        // Translator index 1 makes the dictionary popup open Glosbe with the lower-cased German
        // text. Menu item 0 in the popup switches the same page to Google Translate.
        assertEquals("https://glosbe.com/de/en/" + phrase.german.toLowerCase(), shadowOf(page).getLastLoadedUrl());
        tapMenu(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.horizontal_menu_dic_pop), 0);
        assertEquals("https://translate.google.com/m/translate#de/en/" + phrase.german.toLowerCase(), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void clearAllAsksFirstThenEmptiesTheTab() {
        favourite(null, 1, 2);
        MainActivity main = launch();
        HistoryFragment history = historyTab(main);
        main.findViewById(R.id.clearButton_history).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Declining keeps both favourites. Confirming clears them and shows the empty view.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // idle() drains posted work so the declined dialog has finished before counting.
        idle();
        assertEquals(2, DatabaseManager.getFavoritePhrases(app(), 0, 30).size());

        main.findViewById(R.id.clearButton_history).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, DatabaseManager.getFavoritePhrases(app(), 0, 30).size());
        assertEquals(View.VISIBLE, history.emptyView.getVisibility());
    }

    @Test
    public void loadingMoreAddsTheNextPagesDays() throws Exception {
        // Thirty favourites made now, plus two yesterday and one older. The first load shows only
        // the today section, so the other days come only from a later page.
        for (int id = 1; id <= 30; id++) {
            favourite(null, id);
        }
        favourite(YESTERDAY, 31, 32);
        favourite("2026-01-05 10:00:00", 33);
        HistoryFragment history = historyTab(launch());
        assertEquals(1, history.historyAdapter.getNumberOfSections());

        // Binding the last adapter position makes the tab load more. waitFor polls until all 33
        // phrases are held, and then the two older days add their sections.
        holder(history.recyclerView, history.recyclerView.getAdapter().getItemCount() - 1);
        waitFor(() -> history.phrases.size() == 33);
        assertEquals(3, history.historyAdapter.getNumberOfSections());
        // row() must find the 33rd phrase, so the newly loaded rows are bound too.
        row(history.recyclerView, history.phrases.get(32));
    }
}
