/*
 * Exercises the phrase list tab of MainActivity under Robolectric: paging, switching between menu
 * entries, the row buttons, auto play with its one-second steps, swipe editing of the user's own
 * list, and ad rows. Each test launches the activity anew after setUp has prepared the server and
 * database. The tests check state by reading the fragment's fields (phrases, adapter, mediaPlayer,
 * autoPlay) directly, so those fields must stay reachable from this package. Every clip reports a
 * 100 ms length, so playback ends quickly enough for auto play to step through rows within a test.
 */
package com.zalretro.book.giaotieptiengduc;

import static com.zalretro.book.giaotieptiengduc.TabsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.darwindeveloper.horizontalscrollmenulibrary.custom_views.HorizontalScrollMenuView;
import com.zalretro.book.giaotieptiengduc.data.DatabaseManager;
import com.zalretro.book.giaotieptiengduc.model.entity.Phrase;
import com.zalretro.book.giaotieptiengduc.viewholder.RowViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PhraseListFragmentTest {
    @Before
    public void setUp() throws Exception {
        // Runs before every test. The media info provider is static Robolectric state, so each
        // player created later reports a 100 ms duration and no preparation delay, which lets
        // completion fire soon after start.
        startServerAndDatabase();
        // every raw clip plays for 100 ms
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /**
     * Menu entries 1 and 2 are the ones the tests switch to. Entry 2 lists category 30, the user's
     * own phrases, as the swipe test shows.
     */
    private static HorizontalScrollMenuView menu(MainActivity main) {
        return main.findViewById(R.id.horizontal_menu_list);
    }

    @Test
    public void listShowsAllPhrasesPagesOnAndSwitchesToRandomAndMyList() throws Exception {
        MainActivity main = launch();
        PhraseListFragment list = main.listFragment;
        // The first page holds 30 phrases plus a null at index 30, a trailing placeholder row.
        // Binding the last adapter row loads more, and the list then settles at 42 entries with no
        // null (30 plus 12).
        assertEquals(31, list.phrases.size());
        assertNull(list.phrases.get(30));
        holder(list.recyclerView, list.adapter.getItemCount() - 1);
        waitFor(() -> list.phrases.size() == 42 && !list.phrases.contains(null));

        // Binds the top row again before switching entries, so the list is scrolled away from the
        // placeholder.
        holder(list.recyclerView, 0);
        tapMenu(menu(main), 1);
        assertEquals(31, list.phrases.size());
        tapMenu(menu(main), 2);
        // Entry 2 is empty by default, so the empty view must show the no-data title and the
        // floating button must be visible.
        assertEquals(0, list.phrases.size());
        assertEquals(View.VISIBLE, list.emptyView.getVisibility());
        assertEquals(text("title_no_data"), ((TextView) list.emptyView.findViewById(R.id.emptyView_Title)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab).getVisibility());
        // auto play finds no row to start from on the empty list and plays nothing
        list.toggleAutoPlay();
        assertNull(list.mediaPlayer);
    }

    @Test
    public void rowActionsPlayFavouriteOpenCopyAndLookUp() throws Exception {
        MainActivity main = launch();
        PhraseListFragment list = main.listFragment;
        Phrase phrase = list.phrases.get(0);
        RowViewHolder row = (RowViewHolder) holder(list.recyclerView, 0);

        // A tap on the row body raises studyCount from 0 to 1. The holder is then fetched again so
        // the buttons below belong to the row now bound at position 0.
        row.rowForeground.performClick();
        assertEquals(1, phrase.studyCount);
        row = (RowViewHolder) holder(list.recyclerView, 0);
        row.audioButton.performClick();
        // Playing a row records it in history. Entries are read from offset 0 with a page size of
        // 30.
        assertTrue(contains(DatabaseManager.getHistoryPhrases(app(), 0, 30), phrase));
        row.favoriteButton.performClick();
        assertTrue(contains(DatabaseManager.getFavoritePhrases(app(), 0, 30), phrase));

        row.detailButton.performClick();
        Intent detail = nextStarted(main);
        assertEquals(DetailPhraseActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen receives the row position as the string "0", not as an int.
        assertEquals("0", detail.getBundleExtra("EXTRA_KEY").getString("INDEX_ITEM_KEY"));
        row.writeButton.performClick();
        Intent write = nextStarted(main);
        assertEquals(WritePhraseActivity.class.getName(), write.getComponent().getClassName());
        assertEquals(phrase.phraseId, ((Phrase) write.getBundleExtra("EXTRA_KEY").getSerializable("PHRASE_KEY")).phraseId);

        row.copyButton.performClick();
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(phrase.german, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Translate opens a dialog whose WebView loads the German text in lower case. Tapping
        // dictionary entry 1 reloads the same WebView with another service.
        row.translateButton.performClick();
        WebView page = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.webView_dic_pop);
        assertEquals("https://translate.google.com/m/translate#de/en/" + phrase.german.toLowerCase(), shadowOf(page).getLastLoadedUrl());
        tapMenu(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.horizontal_menu_dic_pop), 1);
        assertEquals("https://glosbe.com/de/en/" + phrase.german.toLowerCase(), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void autoPlayRunsThroughTheRowsAndTheLoopSettingRepeatsAClip() throws Exception {
        MainActivity main = launch();
        PhraseListFragment list = main.listFragment;
        // Category 1 is scrolled so row 2 is at the top. Auto play then starts from that row
        // ("Goodbye!").
        list.setCategory(1);
        list.layoutManager.scrollToPositionWithOffset(2, 0);
        idle();
        // Snapshot of the live threads, compared once auto play is stopped to show that its timers
        // ended their pool threads.
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        main.findViewById(R.id.repeatButton_list).performClick();
        assertTrue(list.autoPlay);
        assertEquals(1, list.phrases.get(0).studyCount);
        // "Goodbye!" has a clip; when it ends the next row plays one second later
        assertTrue(list.mediaPlayer.isPlaying());
        // After the 100 ms clip completes, row 3 is in studyState 1 and row 2 is back to 0, which
        // shows auto play moved on by one row.
        waitFor(() -> list.phrases.get(3).studyState == 1 && list.phrases.get(2).studyState == 0);
        main.findViewById(R.id.repeatButton_list).performClick();
        assertFalse(list.autoPlay);
        // the one-second step timers leave no thread behind
        waitFor(() -> noNewPoolThread(threads));

        // With repeat enabled, a tapped clip loops. A second tap on the same row stops it and
        // clears mediaPlayer.
        MyApplication.getInstance().setRepeatEnabled(true);
        RowViewHolder row = (RowViewHolder) holder(list.recyclerView, 2);
        row.audioButton.performClick();
        assertTrue(list.mediaPlayer.isLooping());
        row.audioButton.performClick();
        assertNull(list.mediaPlayer);
    }

    @Test
    public void aSecondClipReleasesTheFirstAndGermanSpeechWorksAtCountryLevel() throws Exception {
        // Registered before launch so the fragment's engine finds German with its country when it
        // sets the voice.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("de", "DE"));
        MainActivity main = launch();
        PhraseListFragment list = main.listFragment;
        list.setCategory(1);
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every player made from here on, so the test can check that each earlier one has
        // been released.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // "Goodbye!" and "Hello!" have clips
        RowViewHolder goodbye = (RowViewHolder) holder(list.recyclerView, 2);
        RowViewHolder hello = (RowViewHolder) holder(list.recyclerView, 3);
        goodbye.audioButton.performClick();
        hello.audioButton.performClick();
        // Every player except the newest must be in END state, meaning tapping "Hello!" released
        // the "Goodbye!" player. Only the last one plays.
        for (MediaPlayer player : players.subList(0, players.size() - 1)) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
        assertTrue(list.mediaPlayer.isPlaying());

        // "Good evening!" has no clip and is spoken
        TextToSpeech tts = ReflectionHelpers.getField(list, "tts");
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ((RowViewHolder) holder(list.recyclerView, 0)).audioButton.performClick();
        assertEquals("Guten Abend!", shadowOf(tts).getLastSpokenText());
        // auto play starts with that voice too
        main.findViewById(R.id.repeatButton_list).performClick();
        assertTrue(list.autoPlay);
        main.findViewById(R.id.repeatButton_list).performClick();
    }

    @Test
    public void myListRowsAreDeletedBySwipeOrEdited() throws Exception {
        // Inserts two phrases into category 30. Their ids are 1000 + length*10 + first char, so
        // "Eins" gives 1000+40+69=1109 and "Zwei" gives 1000+40+90=1130, which keeps them
        // distinct.
        for (String german : new String[]{"Eins", "Zwei"}) {
            Phrase own = new Phrase();
            own.phraseId = 1000 + german.length() * 10 + german.charAt(0);
            own.german = german;
            own.english = german + " (en)";
            own.vietnamese = german + " (vi)";
            own.categoryId = 30;
            own.note = "";
            DatabaseManager.insertPhrase(app(), own);
        }
        MainActivity main = launch();
        PhraseListFragment list = main.listFragment;
        tapMenu(menu(main), 2);
        assertEquals(2, list.phrases.size());

        Phrase first = list.phrases.get(0);
        // Swiping row 0 uncovers the update button. Tapping it stores the phrase as the activity's
        // editingPhrase and opens the add popup with the German text filled in.
        swipeAndTap(list.recyclerView, holder(list.recyclerView, 0).itemView, R.id.btnUpdate_BG);
        assertEquals(first, main.editingPhrase);
        assertTrue(main.addPhrasePopup.isShowing());
        EditText german = main.addPhrasePopup.getContentView().findViewById(R.id.tf_ChineseName);
        assertEquals(first.german, german.getText().toString());
        // After saving, row 0 must be rebound with the new text, so the list is refreshed in
        // place.
        save(main, first.german, "One, please");
        assertEquals("One, please", ((RowViewHolder) holder(list.recyclerView, 0)).mainText.getText().toString());

        // The delete button removes the row both from the list and from the database, leaving one
        // of the two phrases.
        swipeAndTap(list.recyclerView, holder(list.recyclerView, 0).itemView, R.id.btnDelete_BG);
        assertEquals(1, list.phrases.size());
        assertEquals(1, DatabaseManager.getPhrasesByCategory(app(), 30, 0, 30).size());
        assertFalse(contains(DatabaseManager.getPhrasesByCategory(app(), 30, 0, 30), first));
    }

    @Test
    public void everyTenthRowIsAnAdUnlessTheAppIsUnlocked() {
        PhraseListFragment list = launch().listFragment;
        // 34 rows are the 31 entries plus three ad rows. The loop checks the first 30 positions,
        // where only 10 and 20 carry an ad view type (above 2).
        assertEquals(34, list.adapter.getItemCount());
        for (int position = 0; position < 30; position++) {
            assertEquals(position > 0 && position % 10 == 0, list.adapter.getItemViewType(position) > 2);
        }

        // Enabling recording unlocks the app. After relaunching, no ads are inserted, so there are
        // exactly 31 rows and position 10 is an ordinary row of type 1.
        MyApplication.getInstance().setRecordingEnabled(true);
        list = launch().listFragment;
        assertEquals(31, list.adapter.getItemCount());
        assertEquals(1, list.adapter.getItemViewType(10));
    }
}
