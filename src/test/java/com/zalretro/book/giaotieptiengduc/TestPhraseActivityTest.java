/*
 * Robolectric tests for the phrase quiz screen. setUp initialises the database and enables
 * recording. Each test then starts the activity from an intent and drives it through its answer
 * rows, popup menu, audio buttons and back button. Small helpers find the right answer slot of a
 * question, tap one slot of a given question row and click a popup menu item. The tests then
 * assert on the questions list, phrase priorities, dialog messages, the text-to-speech shadow and
 * the media player.
 */
package com.zalretro.book.giaotieptiengduc;

import static com.zalretro.book.giaotieptiengduc.GameActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zalretro.book.giaotieptiengduc.data.DatabaseManager;
import com.zalretro.book.giaotieptiengduc.model.entity.LearningData;
import com.zalretro.book.giaotieptiengduc.model.entity.Phrase;
import com.zalretro.book.giaotieptiengduc.model.entity.PhraseSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Locale;

/** The phrase test: building the questions, picking answers, checking, re-testing, listening. */
@RunWith(RobolectricTestRunner.class)
public class TestPhraseActivityTest {
    /**
     * Answer row view ids in slot order 0 to 3. This is the same order as question, answer,
     * dialogue, example in rightSlot, so a slot index from rightSlot picks the matching row.
     */
    private static final int[] ROWS = {R.id.viewAnswer1, R.id.viewAnswer2, R.id.viewAnswer3, R.id.viewAnswer4};

    /**
     * Runs before every test, so each activity is built on an initialised database with recording
     * enabled.
     */
    @Before
    public void setUp() {
        DatabaseManager.initDatabase(RuntimeEnvironment.getApplication());
        MyApplication.getInstance().setRecordingEnabled(true);
    }

    /**
     * Builds and sets up the activity, then drains the main looper so work posted during setup
     * (list binding, dialogs) has run before the caller asserts.
     */
    private static TestPhraseActivity start(Intent intent) {
        TestPhraseActivity test = Robolectric.buildActivity(TestPhraseActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return test;
    }

    /**
     * Returns which of the four slots holds the tested phrase. q.reply is compared by reference
     * (==), not by phraseId, so it must be the very object stored in a slot: if reply is the same
     * object as q.dialogue the result is 2. If no slot matches, it throws, so the test fails
     * instead of tapping an arbitrary row.
     */
    private static int rightSlot(PhraseSet q) {
        Phrase[] slots = {q.question, q.answer, q.dialogue, q.example};
        for (int i = 0; i < 4; i++) {
            if (slots[i] == q.reply) return i;
        }
        throw new AssertionError("no slot holds the tested phrase");
    }

    /**
     * The row is scrolled to and the looper idled first, because findViewHolderForAdapterPosition
     * gives null for a row that has not been laid out. Then the answer view of the given slot is
     * clicked.
     */
    private static void tap(TestPhraseActivity test, int question, int slot) {
        RecyclerView list = test.findViewById(R.id.Recycler_TestPhrase);
        list.scrollToPosition(question);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(question).itemView.findViewById(ROWS[slot]).performClick();
    }

    /**
     * The menu button is clicked first, and the item is then looked up inside the content view of
     * the activity's popupMenu.
     */
    private static void menu(TestPhraseActivity test, int item) {
        test.findViewById(R.id.menuButton_test).performClick();
        test.popupMenu.getContentView().findViewById(item).performClick();
    }

    @Test
    public void checkCountsRightAndWrongPicksAndRetestStartsOver() {
        TestPhraseActivity test = start(new Intent(RuntimeEnvironment.getApplication(), TestPhraseActivity.class));
        assertEquals(10, test.questions.size());
        PhraseSet first = test.questions.get(0);
        PhraseSet second = test.questions.get(1);
        // One slot past the right one, wrapping after 3, so it can never be the right answer: a
        // right slot of 3 gives (3 + 1) % 4 = 0.
        int wrong = (rightSlot(second) + 1) % 4;
        tap(test, 0, rightSlot(first));
        tap(test, 1, wrong);
        // A right pick alone already sets the tested phrase's priority to 1000; checking changes
        // it again below.
        assertEquals(1000, first.reply.priority);

        // Expected result: 10 questions, 1 right and 9 wrong. The one wrong pick plus the eight
        // untouched questions make up the nine wrong ones.
        String result = text("number_question") + 10 + "\n" + text("number_answer_true") + 1 + "\n" + text("number_answer_false") + 9;
        menu(test, R.id.view_menu_test_check);
        assertEquals(result, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // After checking, the right reply goes from 1000 to 1001, the reply of the wrongly
        // answered question becomes 1003 and the phrase that was wrongly picked becomes 1002.
        assertEquals(1001, first.reply.priority);
        assertEquals(1003, second.reply.priority);
        Phrase[] secondSlots = {second.question, second.answer, second.dialogue, second.example};
        assertEquals(1002, secondSlots[wrong].priority);
        // checking again counts the same
        menu(test, R.id.view_menu_test_check);
        assertEquals(result, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // Reset builds ten questions again, and every reply's priority is back at -1.
        menu(test, R.id.view_menu_test_reset);
        assertEquals(10, test.questions.size());
        for (PhraseSet q : test.questions) {
            assertEquals(-1, q.reply.priority);
        }
    }

    @Test
    public void learningModeTestsTheDaysWords() {
        // Twelve random phrases are wrapped as LearningData with their phrase object attached.
        // They are then passed as a Serializable list under ARRAY_LEARNING_KEY inside the
        // EXTRA_KEY bundle.
        ArrayList<LearningData> words = new ArrayList<>();
        for (Phrase phrase : DatabaseManager.getRandomPhrasesExcluding(RuntimeEnvironment.getApplication(), -1, 0, 12, null)) {
            LearningData word = DatabaseManager.createLearningData(phrase);
            word.phrase = phrase;
            words.add(word);
        }
        // The learning count is 15, more than the 12 words given, yet the test expects exactly 12
        // questions, one per word and in the same order.
        MyApplication.getInstance().setLearningCount(15);
        Bundle extras = new Bundle();
        extras.putSerializable("ARRAY_LEARNING_KEY", words);
        TestPhraseActivity test = start(new Intent(RuntimeEnvironment.getApplication(), TestPhraseActivity.class).putExtra("EXTRA_KEY", extras));
        assertEquals(12, test.questions.size());
        for (int i = 0; i < 12; i++) {
            assertEquals(words.get(i).phrase.phraseId, test.questions.get(i).reply.phraseId);
        }
    }

    @Test
    public void listenQuestionSpeaksTheGermanPhrase() {
        // German is registered as available before the activity creates its engine. The init
        // listener is then invoked by hand with SUCCESS.
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
        TestPhraseActivity test = start(new Intent(RuntimeEnvironment.getApplication(), TestPhraseActivity.class));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Score 3 is set on the first question and its row is rebound; the test then expects that
        // row's audio button to be visible.
        test.questions.get(0).score = 3;
        test.adapter.notifyItemChanged(0);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = test.findViewById(R.id.Recycler_TestPhrase);
        View audio = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.audioQuestion);
        assertEquals(View.VISIBLE, audio.getVisibility());
        audio.performClick();
        // The click speaks the greeting's German text and records row 0 as the playing index.
        assertEquals(test.questions.get(0).greeting.german, shadowOf(tts).getLastSpokenText());
        assertEquals(0, test.playingIndex);
    }

    @Test
    public void germanVoiceWithItsCountryIsSpoken() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY);
        TestPhraseActivity test = start(new Intent(RuntimeEnvironment.getApplication(), TestPhraseActivity.class));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // With only Locale.GERMANY registered and an empty voice name, a click on row 0 with no
        // view still speaks the German text.
        test.questions.get(0).greeting.voice = "";
        test.onAudioClick(null, 0);
        assertEquals(test.questions.get(0).greeting.german, shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void anotherRowsClipStopsAndFreesThePreviousOne() {
        // Every MediaPlayer the shadow creates reports a 200 ms clip with no preparation delay, so
        // players can be prepared and started at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        TestPhraseActivity test = start(new Intent(RuntimeEnvironment.getApplication(), TestPhraseActivity.class));
        // Clip names on the first two greetings lead the clicks to the media player instead of
        // speech.
        test.questions.get(0).greeting.voice = "v_hello";
        test.questions.get(1).greeting.voice = "v_bye";
        test.onAudioClick(null, 0);
        MediaPlayer first = test.mediaPlayer;
        test.onAudioClick(null, 1);
        // Starting row 1 must leave the first player in END state, while the new player plays and
        // the playing index moves to 1.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(test.mediaPlayer.isPlaying());
        assertEquals(1, test.playingIndex);
    }

    @Test
    public void leavingShowsTheResultFirst() {
        TestPhraseActivity test = start(new Intent(RuntimeEnvironment.getApplication(), TestPhraseActivity.class));
        // Back first asks for confirmation. Confirming shows the result, where all ten unanswered
        // questions count as wrong, and confirming the result finishes the activity.
        test.findViewById(R.id.backButton).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(text("confirm_stop_game"), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(result).getMessage().toString().contains(text("number_answer_false") + 10));
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(test.isFinishing());
    }
}
