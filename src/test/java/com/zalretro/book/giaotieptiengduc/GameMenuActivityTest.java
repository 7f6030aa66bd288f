/*
 * Robolectric tests that drive the game menu through its life and check what it shows, starts and
 * plays. Each test seeds MyApplication's stored scores, ranks, player name and switches first,
 * because the menu reads them when start() builds it. start() sets up the activity and drains the
 * main looper, so the rows and the music are ready before anything is checked. Tests then click or
 * swipe rows, send broadcasts or activity results, and read back the started intents, the latest
 * dialog, the stored scores and the media player's state.
 */
package com.zalretro.book.giaotieptiengduc;

import static com.zalretro.book.giaotieptiengduc.GameActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.zalretro.book.giaotieptiengduc.utils.TranslateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;

/** The game menu: modes with best score and rank, starting a game, sharing, sign-in, ads gate. */
@RunWith(RobolectricTestRunner.class)
public class GameMenuActivityTest {
    /**
     * Kept so tests can drive later lifecycle steps (pause, resume, destroy) on the same activity
     * after start().
     */
    private ActivityController<GameMenuActivity> controller;
    private MyApplication app;

    @Before
    public void setUp() {
        // a long clip: the menu music loops, and a short looping clip keeps the looper busy
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        // The application singleton carries the menu's stored state. Recording is turned on and
        // the name emptied here, so each test starts the same way unless it sets them itself.
        app = MyApplication.getInstance();
        app.setRecordingEnabled(true);
        app.setPlayerName("");
    }

    /**
     * setup() runs create, start and resume. Idling the main looper then runs work the menu
     * posted, such as binding rows and starting the music, before the caller looks.
     */
    private GameMenuActivity start() {
        controller = Robolectric.buildActivity(GameMenuActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * findViewHolderForAdapterPosition gives null for a position that is not laid out, so only
     * rows on screen can be read; any other position throws a NullPointerException here.
     */
    private static View row(GameMenuActivity menu, int position) {
        RecyclerView list = menu.findViewById(R.id.Recycler_GameMenu);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Assumes the newest dialog is an AlertDialog. If another kind was shown last the cast fails,
     * and if none was shown the call fails.
     */
    private static String latestDialogMessage() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void showsModesWithScoreAndRankAndStartsAGame() {
        app.setGameMusicOn(true);
        app.setChooseFalseScore(12);
        app.setChooseFalseRank(3);
        GameMenuActivity menu = start();
        // Three game modes are listed. The second row shows the choose-false score 12 and rank 3
        // stored before start.
        assertEquals(3, ((RecyclerView) menu.findViewById(R.id.Recycler_GameMenu)).getAdapter().getItemCount());
        View mode2 = row(menu, 1);
        assertEquals(text("text_mode_2_title"), ((TextView) mode2.findViewById(R.id.modeNameText)).getText().toString());
        assertEquals(text("score") + ": 12", ((TextView) mode2.findViewById(R.id.pointText)).getText().toString());
        assertEquals(text("rank") + ": 3", ((TextView) mode2.findViewById(R.id.rankText)).getText().toString());
        assertTrue(menu.mediaPlayer.isPlaying());

        // Tapping the third row's foreground starts GameActivity for a result. Its bundle carries
        // mode 3, that mode's title and the true/false leaderboard id.
        row(menu, 2).findViewById(R.id.rowFG).performClick();
        ShadowActivity.IntentForResult game = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(GameActivity.class.getName(), game.intent.getComponent().getClassName());
        assertEquals(5001, game.requestCode);
        Bundle extras = game.intent.getBundleExtra("EXTRA_KEY");
        assertEquals(3, extras.getInt("GAME_MODE_KEY"));
        assertEquals(text("text_mode_3_title"), extras.getString("TITLE_KEY"));
        assertEquals(menu.getString(R.string.leaderboard_true_false_leaderborad), extras.getString("LEADER_BOARD_IDENTIFIER"));

        // the game's music switch reaches the menu's player
        LocalBroadcastManager.getInstance(menu).sendBroadcast(new Intent("ON_OFF_MUSIC_GAME_BROADCAST_KEY").putExtra("ON_OFF_MUSIC_GAME_KEY", false));
        // LocalBroadcastManager delivers on the main looper, so the looper is drained before the
        // player is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(menu.mediaPlayer.isPlaying());

        // leaving the menu frees its music player
        MediaPlayer music = menu.mediaPlayer;
        // The controller must pass through pause and stop before destroy. After destroy the player
        // that was held is in the END state, meaning it was released.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
    }

    /** Swipes the row left to reveal its options, then taps the option. */
    private static void swipeAndTap(GameMenuActivity menu, int position, int optionId) {
        // Delegates to TabsTestSupport, which does the swipe on the menu's list and taps the
        // revealed option of the given row.
        TabsTestSupport.swipeAndTap(menu.findViewById(R.id.Recycler_GameMenu), row(menu, position), optionId);
    }

    @Test
    public void swipedRowSharesTheScoreOrAsksToSignIn() {
        app.setChooseTrueScore(9);
        app.setChooseTrueRank(2);
        app.setPlayerName("Anna");
        GameMenuActivity menu = start();
        // The first row's share uses the choose-true score 9, rank 2 and player name Anna. The
        // menu starts a chooser for a result, and the real send intent sits inside its
        // EXTRA_INTENT.
        swipeAndTap(menu, 0, R.id.btnshare_BG);
        Intent chooser = shadowOf(menu).getNextStartedActivityForResult().intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Worked example of the shared text: the share title, then "Anna.", the score label and
        // "9.", the rank label and "2.", the install line, and the Play Store link built from the
        // package name. The separators are newlines, some followed by a space.
        assertEquals(text("title_share_game") + "Anna.\n" + text("title_score") + "9.\n " + text("title_rank") + "2.\n "
                + text("title_install_together") + "\n" + TranslateUtils.getPlayStoreUrl(menu.getPackageName()),
                send.getStringExtra(Intent.EXTRA_TEXT));

        // No score is set for the second mode in this test, so sharing gives the zero-score dialog
        // instead of a chooser.
        swipeAndTap(menu, 1, R.id.btnshare_BG);
        assertEquals(text("title_share_error_zero"), latestDialogMessage());
        // The rank option while nobody is signed in shows the connection error dialog.
        swipeAndTap(menu, 2, R.id.btnRank_BG);
        assertEquals(text("title_share_error_connect"), latestDialogMessage());
    }

    @Test
    public void accountPopupOffersSignInAndReportsItsFailure() {
        GameMenuActivity menu = start();
        // With no account signed in, the popup offers the sign-in card, hides the logout card and
        // explains why to sign in.
        menu.findViewById(R.id.accountButton).performClick();
        assertTrue(menu.loginPopup.isShowing());
        assertEquals(View.VISIBLE, menu.signInCard.getVisibility());
        assertEquals(View.GONE, menu.logoutCard.getVisibility());
        assertEquals(text("sign_in_why"), menu.accountMessage.getText().toString());

        menu.signInCard.performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(9001, signIn.requestCode);
        // A cancelled result with no data is handled as a failed sign-in. Only the start of the
        // dialog message, the code before the colon, is checked.
        shadowOf(menu).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertTrue(latestDialogMessage().startsWith("8: "));
    }

    @Test
    public void signedInPlayerGetsGreetedAndAGameResultBecomesTheBestScore() throws Exception {
        GameMenuActivity menu = start();
        // onSignedIn is private, so it is reached by reflection. GoogleSignInAccount.createDefault
        // gives an account without a real sign-in.
        Method onSignedIn = GameMenuActivity.class.getDeclaredMethod("onSignedIn", GoogleSignInAccount.class);
        onSignedIn.setAccessible(true);
        onSignedIn.invoke(menu, GoogleSignInAccount.createDefault());
        shadowOf(Looper.getMainLooper()).idle();
        // After the looper runs, the player id is filled and the player name the menu holds is
        // also stored in the application.
        assertNotNull(menu.playerId);
        assertEquals(menu.playerName, app.getPlayerName());
        assertTrue(menu.loginPopup.isShowing());

        // Opening the first mode's game first, so a score broadcast from that game follows.
        row(menu, 0).findViewById(R.id.rowFG).performClick();
        Intent score = new Intent("SAVE_SCORE_GAME_BROADCAST_KEY")
                .putExtra("SCORE_IDENTIFIER", 7L)
                .putExtra("LEADER_BOARD_IDENTIFIER", menu.getString(R.string.leaderboard_true_leaderborad));
        // only the game inside the app reaches the menu, not a system-wide broadcast
        menu.sendBroadcast(score);
        shadowOf(Looper.getMainLooper()).idle();
        // A system-wide broadcast does not reach the menu's local receiver, so the stored
        // choose-true score stays 0.
        assertEquals(0, app.getChooseTrueScore());
        LocalBroadcastManager.getInstance(menu).sendBroadcast(score);
        shadowOf(Looper.getMainLooper()).idle();
        // The same intent sent locally stores the long score 7 for the choose-true leaderboard
        // named in it.
        assertEquals(7, app.getChooseTrueScore());

        // back from the game: the row is refreshed from the leaderboard, rank 1 of one player
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // With one player on the leaderboard, the refreshed rank is 1, and the first row shows the
        // new score 7.
        assertEquals(1, app.getChooseTrueRank());
        assertEquals(text("score") + ": 7", ((TextView) row(menu, 0).findViewById(R.id.pointText)).getText().toString());
    }

    @Test
    public void adsFollowTheUnlockNotTheDictionarySwitch() {
        // Dictionary on and recording off. Eight launches are counted before the menu is built.
        app.setDictionaryEnabled(true);
        app.setRecordingEnabled(false);
        for (int i = 0; i < 8; i++) {
            app.incrementLaunchCount();
        }
        GameMenuActivity menu = start();
        // Building the menu counts one more launch: 8 + 1 = 9, the launch on which the banner
        // shows and the one-time offer opens.
        assertEquals(9, app.getLaunchCount());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.banner_container_admob).getVisibility());
        // ninth screen: the one-time offer, here the suggested-apps screen
        Intent offer = shadowOf(menu).getNextStartedActivity();
        assertEquals(ApplicationActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals(2, offer.getBundleExtra("EXTRA_KEY").getInt("ADS_TYPE_KEY"));

        // With recording on, a second menu hides the banner. The count is still 9, so this second
        // build does not raise it.
        app.setRecordingEnabled(true);
        menu = start();
        assertEquals(9, app.getLaunchCount());
        assertEquals(View.GONE, menu.findViewById(R.id.banner_container_admob).getVisibility());
    }
}
