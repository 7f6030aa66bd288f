/*
 * Robolectric tests of the writing practice screen. Each test starts the screen through
 * DetailTestSupport's intent helper with a LEARNING_KEY or PHRASE_KEY extra and the value 3, which
 * the write broadcast later reports as INDEX_ITEM_KEY. The tests drive the screen through its
 * buttons and check answer checking with the recorded lesson and broadcast, the timed hint, clip
 * playback, speech and favourites. They also cover voice input with the recognizer's language
 * list, the offline warning bubble, and the banner and promotion screen. setUp prepares the shared
 * state with true, and one test prepares it again with false.
 */
package com.zalretro.book.giaotieptiengduc;

import static com.zalretro.book.giaotieptiengduc.DetailTestSupport.iconOf;
import static com.zalretro.book.giaotieptiengduc.DetailTestSupport.intent;
import static com.zalretro.book.giaotieptiengduc.DetailTestSupport.phrases;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalretro.book.giaotieptiengduc.data.DatabaseManager;
import com.zalretro.book.giaotieptiengduc.model.entity.LearningData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The writing practice screen, started by its intent with phrases of the shipped database. */
@RunWith(RobolectricTestRunner.class)
public class WritePhraseActivityTest {
    /**
     * Application from DetailTestSupport.prepare, used for broadcasts, permissions, popups and
     * database reads.
     */
    private Application app;

    @Before
    public void setUp() {
        app = DetailTestSupport.prepare(true);
    }

    /**
     * Builds and sets up the screen with the extra under the given key, then idles the main looper
     * so posted work has run before asserting.
     */
    private WritePhraseActivity start(String key, Serializable value) {
        WritePhraseActivity activity = Robolectric.buildActivity(WritePhraseActivity.class,
                intent(WritePhraseActivity.class, key, value, 3)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Current text of a TextView of the activity, as a String.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void typedAnswerIsCheckedAndARightOneRecordsTheLesson() {
        WritePhraseActivity activity = start("LEARNING_KEY", DetailTestSupport.learning(8));
        assertEquals("Write the phrase", text(activity, R.id.textView_title_detail));
        assertEquals("My name is Anna.", text(activity, R.id.mainText));
        EditText input = activity.findViewById(R.id.tf_write_phrase);
        ImageView result = activity.findViewById(R.id.icon_result_test);

        // An empty field only gets a toast asking for the German phrase.
        activity.findViewById(R.id.submitButton_write).performClick();
        assertEquals("Please type the German phrase.", ShadowToast.getTextOfLatestToast());
        // "heisse" instead of "heiße" is judged wrong: the false icon shows and the first learning
        // history entry keeps isWrite 0.
        input.setText("Ich heisse Anna");
        activity.findViewById(R.id.submitButton_write).performClick();
        assertEquals(R.drawable.icon_false, iconOf(result));
        assertEquals(0, DatabaseManager.getLearningHistory(app, 0, 1).get(0).isWrite);

        // Leading and trailing spaces, lower case and no final full stop still count as right for
        // "Ich heiße Anna.". The true icon shows and isWrite becomes 1.
        input.setText("  ich heiße anna ");
        activity.findViewById(R.id.submitButton_write).performClick();
        assertEquals(R.drawable.icon_true, iconOf(result));
        assertEquals(View.VISIBLE, result.getVisibility());
        assertEquals(1, DatabaseManager.getLearningHistory(app, 0, 1).get(0).isWrite);
        // The last broadcast is the write update, carrying the index as the String "3" under
        // INDEX_ITEM_KEY inside the EXTRA_KEY bundle.
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent sent = broadcasts.get(broadcasts.size() - 1);
        assertEquals("UPDATE_LEARNING_WRITE_BROADCAST_KEY", sent.getAction());
        assertEquals("3", sent.getBundleExtra("EXTRA_KEY").getString("INDEX_ITEM_KEY"));

        // Clear empties the input.
        activity.findViewById(R.id.clearButton_write).performClick();
        assertEquals("", input.getText().toString());
    }

    @Test
    public void hintShowsTheAnswerForAMomentThenTheOwnText() throws Exception {
        WritePhraseActivity activity = start("PHRASE_KEY", phrases(8).get(0));
        EditText input = activity.findViewById(R.id.tf_write_phrase);
        input.setText("Ich");
        // The hint replaces the typed text with the answer and makes submit unclickable. After
        // 1700 ms of wall-clock sleep and an idle, the typed "Ich" is back and submit is clickable
        // again.
        activity.findViewById(R.id.hintButton_write).performClick();
        assertEquals("Ich heiße Anna.", input.getText().toString());
        assertFalse(activity.findViewById(R.id.submitButton_write).isClickable());
        Thread.sleep(1700);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ich", input.getText().toString());
        assertTrue(activity.findViewById(R.id.submitButton_write).isClickable());
    }

    @Test
    public void listenPlaysTheClipOrSpeaksAndFavouriteIsSaved() {
        // Every player the shadow makes gets a 200 ms clip with no preparation delay, so phrase
        // 1's clip starts playing on the first click.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        WritePhraseActivity withClip = start("PHRASE_KEY", phrases(1).get(0));
        ImageButton play = withClip.findViewById(R.id.audioButton_write);
        // Playing switches the button to its "on" icon and raises phrase 1's history to 1. The
        // heart then stores favorite 1 and switches its own icon.
        play.performClick();
        assertTrue(withClip.mediaPlayer.isPlaying());
        assertEquals(R.drawable.speak_small_on, iconOf(play));
        assertEquals(1, DatabaseManager.getPhraseById(app, 1).history);
        ImageButton heart = withClip.findViewById(R.id.favoriteButton_write);
        heart.performClick();
        assertEquals(1, DatabaseManager.getPhraseById(app, 1).favorite);
        assertEquals(R.drawable.favorite_small_on, iconOf(heart));
        // listening again frees the earlier player, and leaving frees the last one
        MediaPlayer first = withClip.mediaPlayer;
        play.performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        MediaPlayer second = withClip.mediaPlayer;
        withClip.findViewById(R.id.backButton).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());

        // For learning item 2 the test expects speech: once the engine reports SUCCESS the click
        // speaks "Guten Morgen!" and the first learning entry's isListen becomes 1.
        WritePhraseActivity spoken = start("LEARNING_KEY", DetailTestSupport.learning(2));
        TextToSpeech tts = DetailTestSupport.initSpeech(TextToSpeech.SUCCESS);
        spoken.findViewById(R.id.audioButton_write).performClick();
        assertEquals("Guten Morgen!", shadowOf(tts).getLastSpokenText());
        assertEquals(1, DatabaseManager.getLearningHistory(app, 0, 1).get(0).isListen);
    }

    @Test
    public void germanVoiceWithItsCountryIsSpoken() {
        // Here the screen starts before Locale.GERMANY is registered and the init listener runs
        // after that, yet the click still speaks the German text.
        WritePhraseActivity activity = start("PHRASE_KEY", phrases(2).get(0));
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        activity.findViewById(R.id.audioButton_write).performClick();
        assertEquals("Guten Morgen!", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void voiceInputListensInTheRecognizersGermanAndFillsTheAnswer() {
        // A receiver answers the language-details request with three supported tags. The
        // recognizer intent is then expected to ask for "de-DE", the only German tag in the list.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle details = new Bundle();
                details.putStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES,
                        new ArrayList<>(Arrays.asList("en-US", "de-DE", "vi-VN")));
                setResultExtras(details);
            }
        }, new IntentFilter(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS));
        // Microphone permission and a connected network are set before the screen starts; with
        // both, the warning button stays hidden.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MyApplication.getInstance().setNetworkConnected(true);
        WritePhraseActivity activity = start("PHRASE_KEY", phrases(8).get(0));
        assertEquals(View.GONE, activity.findViewById(R.id.warningButton_write).getVisibility());

        activity.findViewById(R.id.voiceButton_write).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.avindicator_write).getVisibility());
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertEquals("de-DE", shadowOf(recognizer).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        Bundle results = new Bundle();
        // Three candidates are delivered, and only the first, "Ich heiße Anna", lands in the
        // input, after which the listening indicator hides.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("Ich heiße Anna", "ich heiße anna", "Ich heiße Hanna")));
        shadowOf(recognizer).triggerOnResults(results);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ich heiße Anna", text(activity, R.id.tf_write_phrase));
        assertEquals(View.GONE, activity.findViewById(R.id.avindicator_write).getVisibility());
    }

    @Test
    public void offlineTheMicrophoneWarningExplains() {
        // Starting offline shows the warning. Clicking it opens a popup whose two messages are
        // joined by the platform line separator.
        MyApplication.getInstance().setNetworkConnected(false);
        WritePhraseActivity activity = start("PHRASE_KEY", phrases(8).get(0));
        View warning = activity.findViewById(R.id.warningButton_write);
        assertEquals(View.VISIBLE, warning.getVisibility());
        warning.performClick();
        PopupWindow bubble = shadowOf(app).getLatestPopupWindow();
        assertTrue(bubble.isShowing());
        assertEquals("Speech recognition is not available." + System.lineSeparator()
                + "Please check your Internet connection.",
                ((TextView) bubble.getContentView().findViewById(R.id.tvContent)).getText().toString());
    }

    @Test
    public void lockedAppShowsTheBannerAndOnTheNinthOpeningThePromotion() {
        // prepare(false) replaces the setUp state, and eight launches are counted before this
        // start. The test then expects one child in the banner container and an intent for
        // ApplicationActivity.
        DetailTestSupport.prepare(false);
        for (int i = 0; i < 8; i++) {
            MyApplication.getInstance().incrementLaunchCount();
        }
        WritePhraseActivity activity = start("PHRASE_KEY", phrases(8).get(0));
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.banner_container_facebook)).getChildCount());
        Intent promotion = shadowOf(activity).getNextStartedActivity();
        assertEquals(ApplicationActivity.class.getName(), promotion.getComponent().getClassName());

        // After loading the interstitial and idling, the private interstitialAd field, read by
        // reflection, still reports not loaded.
        activity.loadFacebookInterstitial();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((com.facebook.ads.InterstitialAd) ReflectionHelpers.getField(activity, "interstitialAd")).isAdLoaded());
    }
}
