/*
 * Robolectric tests of GameActivity's rules. A local receiver collects the score and music
 * broadcasts the game sends to the menu. start launches a chosen game mode. pick reads the current
 * question and round type from the activity's fields to press the right or wrong button. Most
 * checks idle the main looper. The countdown test waits real time because the timer ticks on its
 * own thread. tearDown destroys the activity so no tick reaches a later test, and it unregisters
 * the receiver.
 */
package com.zalretro.book.giaotieptiengduc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;

import com.zalretro.book.giaotieptiengduc.data.DatabaseManager;
import com.zalretro.book.giaotieptiengduc.model.entity.PhraseSet;
import com.zalretro.book.giaotieptiengduc.utils.TranslateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The game's rules through GameActivity: scoring, one life, the countdown, the best score. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * Kept so tearDown can pause, stop and destroy the last started game.
     */
    private ActivityController<GameActivity> controller;
    /** What the game sent to the menu, inside the app. */
    private static final List<Intent> sent = new ArrayList<>();
    /**
     * Collects every matching local broadcast into sent, which setUp empties before each test.
     */
    private final BroadcastReceiver menu = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent);
        }
    };

    @Before
    public void setUp() {
        sent.clear();
        // Only the score and music actions are captured; both arrive through
        // LocalBroadcastManager.
        IntentFilter filter = new IntentFilter("SAVE_SCORE_GAME_BROADCAST_KEY");
        filter.addAction("ON_OFF_MUSIC_GAME_BROADCAST_KEY");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(menu, filter);
        DatabaseManager.initDatabase(RuntimeEnvironment.getApplication());
        // Any sound source reports 100 ms with no preparation delay, so the game's sounds can be
        // prepared.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // full version: no ad network is loaded during the game
        MyApplication.getInstance().setRecordingEnabled(true);
    }

    /** Stops the countdown thread so no tick reaches a later test. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(menu);
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    static String text(String base) {
        android.content.Context c = RuntimeEnvironment.getApplication();
        // Resolves a base string name to the resource for the selected language, so expectations
        // follow the language the app is set to.
        return c.getString(TranslateUtils.getStringResourceId(c, base, MyApplication.getInstance().getSelectedLanguage()));
    }

    private GameActivity start(int mode) {
        Bundle extras = new Bundle();
        extras.putString("TITLE_KEY", "Mode " + mode);
        extras.putInt("GAME_MODE_KEY", mode);
        // The leaderboard id becomes "board" + mode; mode 1 gives "board1", checked in the score
        // broadcast.
        extras.putString("LEADER_BOARD_IDENTIFIER", "board" + mode);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("EXTRA_KEY", extras);
        controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        return controller.get();
    }

    /** The button holding the word W in a choose-true round, the other one in a choose-false round. */
    private static Button pick(GameActivity game, boolean right) {
        // questionCount is 1-based, so the current question is at questionCount - 1.
        PhraseSet q = game.questions.get(game.questionCount - 1);
        // Mode 1 always asks for the true button, mode 2 never, and mode 3 only when answerOrder
        // is 1.
        boolean chooseTrue = game.gameMode == 1 || (game.gameMode == 3 && game.answerOrder == 1);
        boolean aHoldsWord = q.question == q.reply;
        // Example: a choose-true round where A holds the word, asked for the right button: (true
        // == true) == true gives A; in a choose-false round the same case gives B.
        return (aHoldsWord == chooseTrue) == right ? game.aButton : game.bButton;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Intent> scoreBroadcasts() {
        // Idling first delivers queued local broadcasts; music broadcasts are then filtered out.
        idle();
        List<Intent> scores = new ArrayList<>(sent);
        scores.removeIf(i -> !"SAVE_SCORE_GAME_BROADCAST_KEY".equals(i.getAction()));
        return scores;
    }

    /** Waits real time (the countdown runs on a java.util.Timer) until the shown count drops below from. */
    private static long waitForTick(GameActivity game, int from, long t0, long limitMs) throws InterruptedException {
        // Polls every 10 ms until the count falls below from or limitMs passes; idling runs the UI
        // updates the timer posts. Returns the elapsed milliseconds either way.
        while (game.timeLeft >= from && (System.nanoTime() - t0) / 1_000_000 < limitMs) {
            Thread.sleep(10);
            idle();
        }
        return (System.nanoTime() - t0) / 1_000_000;
    }

    @Test
    public void rightAnswerScoresWrongAnswerEndsGameBestIsKept() {
        // A stored best of 1 means a final mark of 0 must not trigger a score broadcast.
        MyApplication.getInstance().setChooseTrueScore(1);
        GameActivity game = start(1);
        assertEquals(30, game.questions.size());
        assertEquals("0", game.markView.getText().toString());

        // one wrong answer ends the run; the mark 0 is below the stored best 1
        pick(game, false).performClick();
        assertEquals(View.VISIBLE, game.failMessageView.getVisibility());
        // The game-over popup follows the fail message after a delay, so the looper is advanced
        // one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(game.gameOverPopup.isShowing());
        assertEquals(text("fail_answer"), game.gameOverContentView.getText().toString());
        assertEquals("1", game.gameOverMaxMarkView.getText().toString());
        assertTrue(scoreBroadcasts().isEmpty());

        // replay: two right answers score 2, a new best is broadcast for the menu to store
        game.playButton.performClick();
        assertFalse(game.gameOverPopup.isShowing());
        // Replay starts again at question 1 with the mark reset.
        assertEquals(1, game.questionCount);
        pick(game, true).performClick();
        pick(game, true).performClick();
        assertEquals("2", game.markView.getText().toString());
        // Two right answers move from question 1 to question 3.
        assertEquals(3, game.questionCount);
        pick(game, false).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("2", game.gameOverMarkView.getText().toString());
        assertEquals("2", game.gameOverMaxMarkView.getText().toString());
        Intent best = scoreBroadcasts().get(0);
        // The new best 2 beats the stored 1, so it is broadcast as a long together with this
        // mode's leaderboard id.
        assertEquals(2L, best.getLongExtra("SCORE_IDENTIFIER", 0));
        assertEquals("board1", best.getStringExtra("LEADER_BOARD_IDENTIFIER"));
    }

    @Test
    public void chooseFalseRoundsInvertTheJudgement() {
        // In mode 2 every round asks for the false button, so pick's right button scores here too.
        GameActivity game = start(2);
        pick(game, true).performClick();
        assertEquals("1", game.markView.getText().toString());
        assertEquals(text("text_choose_false"), game.chooseTitleView.getText().toString());
    }

    @Test
    public void countdownShortensPerQuestionAndTimeoutEndsGame() throws InterruptedException {
        GameActivity game = start(3);
        long t0 = System.nanoTime();
        pick(game, true).performClick();
        // question 2: one tick every 2.9 s
        long tick = waitForTick(game, 10, t0, 6000);
        // The bounds leave slack around the expected 2.9 s tick for scheduling delay.
        assertTrue("question 2 tick " + tick, tick >= 2850 && tick < 5000);
        assertEquals("9", game.timerText.getText().toString());
        // from question 23 on: one tick every 0.8 s
        while (game.questionCount < 22) {
            pick(game, true).performClick();
        }
        t0 = System.nanoTime();
        pick(game, true).performClick();
        // Each new question restarts the countdown at 10.
        assertEquals(10, game.timeLeft);
        tick = waitForTick(game, 10, t0, 3000);
        assertTrue("question 23 tick " + tick, tick >= 790 && tick < 2500);
        // the tenth tick of a question ends the game
        waitForTick(game, 1, t0, 12000);
        assertTrue(game.gameOverPopup.isShowing());
        assertEquals(text("hurry_up"), game.gameOverContentView.getText().toString());
        assertEquals("22", game.gameOverMarkView.getText().toString());
    }

    @Test
    public void pauseOnReturnThenResume() {
        GameActivity game = start(1);
        pick(game, false).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        game.playButton.performClick();

        // A pause and resume during play must bring up the pause popup without the stop button.
        controller.pause().resume();
        assertTrue(game.gameOverPopup.isShowing());
        assertEquals(text("game_is_pause"), game.gameOverContentView.getText().toString());
        assertEquals(View.GONE, game.stopButton.getVisibility());
        int left = game.timeLeft;
        game.playButton.performClick();
        assertFalse(game.gameOverPopup.isShowing());
        // Continuing is expected to raise the shown time by one and keep the same question.
        assertEquals(left + 1, game.timeLeft);
        assertEquals(1, game.questionCount);
    }

    @Test
    public void musicSwitchAndQuit() {
        MyApplication.getInstance().setGameMusicOn(true);
        GameActivity game = start(1);
        game.musicButton.performClick();
        assertFalse(MyApplication.getInstance().isGameMusicOn());
        idle();
        // The music broadcast is the first one captured, since no score was sent before it.
        Intent music = sent.get(0);
        assertEquals("ON_OFF_MUSIC_GAME_BROADCAST_KEY", music.getAction());
        assertFalse(music.getBooleanExtra("ON_OFF_MUSIC_GAME_KEY", true));

        game.findViewById(R.id.backButton_game).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(text("confirm_stop_game"), shadowOf(dialog).getMessage().toString());
        // Confirming the stop dialog should finish the game after the looper runs the click.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(game.isFinishing());
    }
}
