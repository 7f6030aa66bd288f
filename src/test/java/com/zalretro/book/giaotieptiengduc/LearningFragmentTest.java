/*
 * Tests of the learning tab, on the local server and database started through TabsTestSupport.
 * setUp moves the default time zone west of UTC and tearDown restores it, so grouping by day is
 * checked where reading a date as UTC would shift it. Tests seed learning rows through
 * DatabaseManager or raw SQL and set the daily goal with setLearningCount. The tab is then opened
 * either through the bottom navigation or as a fresh fragment added with commitNow. The checks
 * cover sections, paging, row buttons, started screens, media players and text to speech.
 */
package com.zalretro.book.giaotieptiengduc;

import static com.zalretro.book.giaotieptiengduc.TabsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.zalretro.book.giaotieptiengduc.data.DatabaseManager;
import com.zalretro.book.giaotieptiengduc.data.ImageDbHelper;
import com.zalretro.book.giaotieptiengduc.model.entity.LearningData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class LearningFragmentTest {
    /**
     * Read when the test object is built, before setUp changes the zone, so tearDown can put back
     * the zone other tests expect.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        // west of UTC, where a local "yyyy-MM-dd" read as UTC midnight falls on the day before
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        startServerAndDatabase();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private static LearningFragment learningTab(MainActivity main) {
        showTab(main, R.id.navigation_learning);
        return main.learningFragment;
    }

    /** The tab as the system makes it anew (e.g. after the app was ended): its view is made before it resumes. */
    private static LearningFragment madeAnew(MainActivity main) {
        // commitNow runs the add at once, so the fragment has gone through its start-up when this
        // returns. The null is the tag.
        LearningFragment learning = new LearningFragment();
        main.getSupportFragmentManager().beginTransaction().add(learning, null).commitNow();
        return learning;
    }

    /** What the row's play button does, for the phrase's row. */
    private static void play(LearningFragment learning, int phraseId) {
        // Every list entry with the id is played in turn. getPositionInfo gives the section and
        // item index as strings, which are parsed for onPlayClick; the view argument is null.
        for (int index = 0; index < learning.phrases.size(); index++) {
            if (learning.phrases.get(index).phrase.phraseId == phraseId) {
                Map<String, String> at = learning.adapter.getPositionInfo(index);
                learning.onPlayClick(null, Integer.parseInt(at.get("sectionIndex")), Integer.parseInt(at.get("itemIndex")), index);
            }
        }
    }

    /** The first phrase row of the list. */
    private static View firstRow(RecyclerView list) {
        // There is no upper bound. The loop stops at the first row with an audio button, and
        // holder() fails once it runs past the list.
        for (int position = 0; ; position++) {
            View row = holder(list, position).itemView;
            if (row.findViewById(R.id.audioButton) != null) {
                return row;
            }
        }
    }

    @Test
    public void theDaysSetFollowsTheGoalAndTheHistoryIsGroupedByDay() throws Exception {
        // 10 phrases learnt yesterday and 2 on an earlier day; today's set is drawn on start
        for (int id = 1; id <= 10; id++) {
            // The true flag is what makes these ten entries appear under yesterday in the test.
            DatabaseManager.insertLearning(app(), DatabaseManager.createLearningData(DatabaseManager.getPhraseById(app(), id)), true);
        }
        SQLiteDatabase db = new ImageDbHelper(app(), null).getWritableDatabase();
        // Raw SQL stores a bare date with no time, which is the case the west-of-UTC zone tests.
        db.execSQL("INSERT INTO learningdata (phraseId, isListen, isWrite, created_learning_time) VALUES (11, 0, 0, '2026-01-05'), (12, 0, 0, '2026-01-05')");
        db.close();
        // A goal of 20 makes today's drawn set 20 phrases.
        MyApplication.getInstance().setLearningCount(20);
        LearningFragment learning = learningTab(launch());
        assertEquals(Arrays.asList(text("today"), text("yesterday")), learning.sectionKeys);
        assertEquals(20, learning.sectionItems.get(text("today")).size());

        // Binding the last row loads the next page: 20 today, 10 yesterday and 2 older make 32
        // phrases and a third section.
        holder(learning.recyclerView, learning.recyclerView.getAdapter().getItemCount() - 1);
        waitFor(() -> learning.phrases.size() == 32);
        assertEquals(3, learning.adapter.getNumberOfSections());

        int rows = learning.recyclerView.getAdapter().getItemCount();
        // Tapping the first header collapses the today section, taking its 20 rows out of the
        // adapter count.
        holder(learning.recyclerView, 0).itemView.findViewById(R.id.id_header_item_view).performClick();
        assertTrue(learning.adapter.isSectionCollapsed(0));
        assertEquals(rows - 20, learning.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void rowsPlayOpenTheDetailAndWritingTheTestTakesTheWholeListAndTheBannerShows() {
        // Goal 5, yet the tab holds ten phrases here, so the count is not the goal alone.
        MyApplication.getInstance().setLearningCount(5);
        MainActivity main = launch();
        LearningFragment learning = learningTab(main);
        assertEquals(10, learning.phrases.size());
        // not unlocked: the banner loads (whatever the dictionary bubble setting)
        assertEquals(1, ((ViewGroup) learning.getView().findViewById(R.id.banner_container_facebook)).getChildCount());
        LearningData first = learning.phrases.get(0);

        // Playing the first row marks the newest learning-history entry as listened (isListen 1).
        firstRow(learning.recyclerView).findViewById(R.id.audioButton).performClick();
        assertEquals(1, DatabaseManager.getLearningHistory(app(), 0, 30).get(0).isListen);

        // The row body opens the detail screen with the whole list of ten. The write button passes
        // just that row's entry, matched by learningId.
        firstRow(learning.recyclerView).findViewById(R.id.view_item_row).performClick();
        Intent detail = nextStarted(main);
        assertEquals(DetailPhraseActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(10, ((ArrayList<?>) detail.getBundleExtra("EXTRA_KEY").getSerializable("ARRAY_LEARNING_KEY")).size());
        firstRow(learning.recyclerView).findViewById(R.id.writeButton).performClick();
        Intent write = nextStarted(main);
        assertEquals(WritePhraseActivity.class.getName(), write.getComponent().getClassName());
        assertEquals(first.learningId, ((LearningData) write.getBundleExtra("EXTRA_KEY").getSerializable("LEARNING_KEY")).learningId);

        // The test button passes all ten entries to the test screen.
        main.findViewById(R.id.testButton_learning).performClick();
        Intent test = nextStarted(main);
        assertEquals(TestPhraseActivity.class.getName(), test.getComponent().getClassName());
        assertEquals(10, ((ArrayList<?>) test.getBundleExtra("EXTRA_KEY").getSerializable("ARRAY_LEARNING_KEY")).size());
    }

    @Test
    public void aTabMadeAnewDrawsTheDaysSetOfTheGoal() {
        // A tab made anew after launch draws today's set from the goal of 15 and also shows a
        // yesterday section.
        MyApplication.getInstance().setLearningCount(15);
        LearningFragment learning = madeAnew(launch());
        assertEquals(Arrays.asList(text("today"), text("yesterday")), learning.sectionKeys);
        assertEquals(15, learning.sectionItems.get(text("today")).size());
    }

    @Test
    public void playingReleasesEachPlayerAndAGermanVoiceWithItsCountrySpeaks() {
        // clips play for a minute; every player made is kept to see it released
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // learnt yesterday: "Hallo!" has a clip, "Guten Morgen!" has none
        for (int id = 1; id <= 2; id++) {
            DatabaseManager.insertLearning(app(), DatabaseManager.createLearningData(DatabaseManager.getPhraseById(app(), id)), true);
        }
        LearningFragment learning = madeAnew(launch());
        // the engine has German with its country (LANG_COUNTRY_VAR_AVAILABLE)
        ShadowTextToSpeech.addLanguageAvailability(new Locale("de", "DE"));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // onInit is run by hand with SUCCESS after German with its country is made available, so
        // the fragment chooses its voice with that language present.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Players made while the tab was set up are dropped, so only those from the plays below
        // are counted.
        players.clear();
        // Two plays of phrase 1 make four players. The first three are released and only the last
        // is held.
        play(learning, 1);
        play(learning, 1);
        // only the player of the last play is still held
        assertEquals(4, players.size());
        for (MediaPlayer player : players.subList(0, 3)) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }

        // Phrase 2 has no clip, so its German text is spoken by text to speech instead.
        play(learning, 2);
        assertEquals("Guten Morgen!", shadowOf(tts).getLastSpokenText());
    }
}
