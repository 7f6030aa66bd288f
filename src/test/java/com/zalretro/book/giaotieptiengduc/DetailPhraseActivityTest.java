/*
 * Robolectric tests for the phrase card screen. Each test builds a launch intent with
 * DetailTestSupport.intent, which carries a list of phrases or learning rows and a start index.
 * start launches the activity from it, and page moves the ViewPager to a card. The test then
 * clicks the card's buttons and checks views, database rows, speech and media shadows, dialogs,
 * toasts and started intents. State shared across steps lives in the MyApplication singleton, the
 * shipped database and Robolectric's static "latest" holders (last speech engine, latest dialog,
 * latest toast), so each check reads the most recent one.
 */
package com.zalretro.book.giaotieptiengduc;

import static com.zalretro.book.giaotieptiengduc.DetailTestSupport.iconOf;
import static com.zalretro.book.giaotieptiengduc.DetailTestSupport.intent;
import static com.zalretro.book.giaotieptiengduc.DetailTestSupport.phrases;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalretro.book.giaotieptiengduc.data.DatabaseManager;
import com.zalretro.book.giaotieptiengduc.model.entity.LearningData;
import com.zalretro.book.giaotieptiengduc.model.entity.Phrase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Locale;

/** The phrase card screen, started by its intent with phrases of the shipped database. */
@RunWith(RobolectricTestRunner.class)
public class DetailPhraseActivityTest {
    /**
     * Context returned by prepare; used for database lookups, string resources and system
     * services.
     */
    private Application app;

    @Before
    public void setUp() {
        // Runs before every test: resets the MyApplication settings and reloads the database in
        // the unlocked setup; the two ad tests call prepare(false) again to switch it.
        app = DetailTestSupport.prepare(true);
    }

    private DetailPhraseActivity start(String key, ArrayList<?> list, int index) {
        // setup() drives the activity through create, start and resume; the index reaches it as a
        // string under INDEX_ITEM_KEY, as written by the intent helper.
        DetailPhraseActivity activity = Robolectric.buildActivity(DetailPhraseActivity.class,
                intent(DetailPhraseActivity.class, key, list, index)).setup().get();
        // Drains main-looper work posted during setup, so the pager, title and subtitle are filled
        // before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The page of the item, focused as a tap on its text focuses it. */
    private static View page(DetailPhraseActivity activity, int index) {
        ViewPager pager = activity.findViewById(R.id.viewpager_detail);
        // Idling after setCurrentItem lets the pager build that page and run its page-change
        // handling (subtitle, autoplay) before the page is looked up.
        pager.setCurrentItem(index);
        shadowOf(Looper.getMainLooper()).idle();
        // Pages are found by tag; for index 2 the tag is "VIEW_PAGER_ITEM2".
        View page = pager.findViewWithTag("VIEW_PAGER_ITEM" + index);
        page.findViewById(R.id.mainText).requestFocus();
        return page;
    }

    private static String text(View root, int id) {
        // Throws if the id is missing or is not a TextView, which fails the test at that lookup.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void cardsShowThePhrasesOfTheIntentWithTitleAndPosition() {
        ArrayList<Phrase> list = phrases(1, 2, 3);
        // The trailing null must not be counted: with three real phrases and start index 1 the
        // subtitle reads "2 of 3" (index + 1 of the phrase count).
        list.add(null);
        DetailPhraseActivity activity = start("ARRAY_PHRASE_KEY", list, 1);
        assertEquals("Guten Morgen!", text(activity.getWindow().getDecorView(), R.id.textView_title_detail));
        assertEquals("2 of 3", text(activity.getWindow().getDecorView(), R.id.textView_subtitle_detail));
        View first = page(activity, 0);
        assertEquals("Hello!", text(first, R.id.mainText));
        assertEquals("Hallo!", text(first, R.id.subText));
        assertEquals("Note:", text(first, R.id.noteTitleText));
        assertEquals("Informell und formell.", text(first, R.id.noteText));
        // Paging back to card 0 rewrites the shared subtitle to "1 of 3".
        assertEquals("1 of 3", text(activity.getWindow().getDecorView(), R.id.textView_subtitle_detail));

        // prepare turned autoplay off, so one click switches it on in MyApplication and shows the
        // mute icon.
        activity.findViewById(R.id.autoplayButton).performClick();
        assertTrue(MyApplication.getInstance().isDetailAutoPlay());
        assertEquals(R.drawable.ic_mute, iconOf((ImageButton) activity.findViewById(R.id.autoplayButton)));
        page(activity, 2);
        // With autoplay on, showing card 2 alone makes the most recent speech engine say that
        // card's German text; no play button is pressed.
        assertEquals("Guten Abend!", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        activity.findViewById(R.id.backButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playUsesTheBundledClipElseGermanSpeechAndRecordsProgress() {
        // Any data source reports a 200 ms clip with no preparation delay, so a bundled clip can
        // be prepared and played at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ArrayList<LearningData> lessons = new ArrayList<>();
        lessons.add(DetailTestSupport.learning(1));
        lessons.add(DetailTestSupport.learning(2));
        DetailPhraseActivity activity = start("ARRAY_LEARNING_KEY", lessons, 0);
        // Completes the engine's start with success and only a country-less German voice
        // available.
        TextToSpeech tts = DetailTestSupport.initSpeech(TextToSpeech.SUCCESS);

        ImageButton play = page(activity, 0).findViewById(R.id.audioButton);
        play.performClick();
        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals(R.drawable.speak_small_on, iconOf(play));
        // One play should raise the phrase's history counter to exactly 1 in the database.
        assertEquals(1, DatabaseManager.getPhraseById(app, 1).history);

        View second = page(activity, 1);
        second.findViewById(R.id.audioButton).performClick();
        // For phrase 2 the test expects the speech engine rather than a media clip to read the
        // German text.
        assertEquals("Guten Morgen!", shadowOf(tts).getLastSpokenText());
        assertEquals(1, DatabaseManager.getPhraseById(app, 2).history);
        assertEquals(View.VISIBLE, second.findViewById(R.id.check_done_audio).getVisibility());
        // Every learning row returned (at most 50) must be marked as listened once each passed
        // lesson has been played.
        for (LearningData lesson : DatabaseManager.getLearningHistory(app, 0, 50)) {
            assertEquals(1, lesson.isListen);
        }
    }

    @Test
    public void anotherClipStopsAndFreesThePreviousOne() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        DetailPhraseActivity activity = start("ARRAY_PHRASE_KEY", phrases(1, 4), 0);
        page(activity, 0).findViewById(R.id.audioButton).performClick();
        // Keeps the first player, because the activity's field is replaced by the second clip.
        MediaPlayer first = activity.mediaPlayer;
        page(activity, 1).findViewById(R.id.audioButton).performClick();
        // END in the shadow means the earlier player was stopped and released, not merely paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(activity.mediaPlayer.isPlaying());
    }

    @Test
    public void germanVoiceWithItsCountryIsSpoken() {
        DetailPhraseActivity activity = start("ARRAY_PHRASE_KEY", phrases(2), 0);
        // The Germany locale is registered before the init callback runs, so the language check in
        // the activity sees a German voice with its country.
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        page(activity, 0).findViewById(R.id.audioButton).performClick();
        assertEquals("Guten Morgen!", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void withoutAGermanVoiceTheEngineInstallIsOffered() {
        DetailPhraseActivity activity = start("ARRAY_PHRASE_KEY", phrases(2), 0);
        // A failed engine start is expected to make the play button offer a setup dialog instead
        // of speaking.
        DetailTestSupport.initSpeech(TextToSpeech.ERROR);
        page(activity, 0).findViewById(R.id.audioButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.alert_setup_tts_en), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's click handler start the store activity before
        // getNextStartedActivity reads it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.google.android.tts",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void favouriteAndEditsAreSavedAndShown() {
        DetailPhraseActivity activity = start("ARRAY_PHRASE_KEY", phrases(2, 3), 0);
        View page = page(activity, 0);
        ImageButton heart = page.findViewById(R.id.favoriteButton);
        // The heart writes favorite = 1 to the database and switches its icon to the filled
        // drawable.
        heart.performClick();
        assertEquals(1, DatabaseManager.getPhraseById(app, 2).favorite);
        assertEquals(R.drawable.favorite_small_on, iconOf(heart));

        page.findViewById(R.id.editButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The edit dialog is prefilled with the phrase's current German text.
        EditText field = dialog.findViewById(R.id.tf_edit_phrase);
        assertEquals("Guten Morgen!", field.getText().toString());
        // A single space is rejected as empty input: a toast appears and nothing is saved.
        field.setText(" ");
        dialog.findViewById(R.id.doneButton_edit).performClick();
        assertEquals(app.getString(R.string.add_phrase_error_input_data_en), ShadowToast.getTextOfLatestToast());
        field.setText("Wie geht's, Anna?");
        dialog.findViewById(R.id.doneButton_edit).performClick();
        // The accepted text is stored as the phrase's German field and redrawn on the open card.
        assertEquals("Wie geht's, Anna?", DatabaseManager.getPhraseById(app, 2).german);
        assertEquals("Wie geht's, Anna?", text(page, R.id.subText));

        page.findViewById(R.id.writeNoteButton).performClick();
        // The note dialog is a new dialog that reuses the same field and done-button ids as the
        // edit dialog, so it must be fetched again.
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.tf_edit_phrase)).setText("Anna's Notiz.");
        dialog.findViewById(R.id.doneButton_edit).performClick();
        assertEquals("Anna's Notiz.", DatabaseManager.getPhraseById(app, 2).note);
        assertEquals("Anna's Notiz.", text(page, R.id.noteText));
    }

    @Test
    public void writingPracticeOpensAndItsFavouriteComesBack() {
        DetailPhraseActivity activity = start("ARRAY_PHRASE_KEY", phrases(2, 3), 1);
        View page = page(activity, 1);
        // Card 1 holds phrase 3; the write screen gets the index as the string "1" and the phrase
        // object under PHRASE_KEY.
        page.findViewById(R.id.writeButton).performClick();
        Intent write = shadowOf(activity).getNextStartedActivity();
        assertEquals(WritePhraseActivity.class.getName(), write.getComponent().getClassName());
        Bundle extras = write.getBundleExtra("EXTRA_KEY");
        assertEquals("1", extras.getString("INDEX_ITEM_KEY"));
        assertEquals(3, ((Phrase) extras.getSerializable("PHRASE_KEY")).phraseId);

        // A fresh copy is read from the database and only its field is set, so a filled heart
        // afterwards can come only from the broadcast payload, not the database.
        Phrase liked = phrases(3).get(0);
        liked.favorite = 1;
        // The payload is the same bundle layout the write screen receives: phrase under PHRASE_KEY
        // and index "1", which points the update at card 1.
        app.sendBroadcast(new Intent("UPDATE_FAVORITE_PHRASE_BROADCAST_KEY").putExtra("EXTRA_KEY",
                intent(WritePhraseActivity.class, "PHRASE_KEY", liked, 1).getBundleExtra("EXTRA_KEY")));
        // Idling delivers the system broadcast to the activity's receiver on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.favorite_small_on, iconOf((ImageButton) page.findViewById(R.id.favoriteButton)));
    }

    @Test
    public void addPhraseFormClosedWithBackOpensAgain() {
        DetailPhraseActivity activity = start("ARRAY_PHRASE_KEY", phrases(2), 0);
        activity.onAddPhrase(phrases(2).get(0));
        // Dismissing stands in for closing the form with back; the second call must still show a
        // form.
        activity.addPhrasePopup.dismiss();
        activity.onAddPhrase(phrases(2).get(0));
        assertTrue(activity.addPhrasePopup.isShowing());
    }

    @Test
    public void copyAndTheWebDictionaryUseTheGermanText() {
        DetailPhraseActivity activity = start("ARRAY_PHRASE_KEY", phrases(2), 0);
        View page = page(activity, 0);
        page.findViewById(R.id.copyButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the card's German text as the first item of the primary clip.
        assertEquals("Guten Morgen!", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied 'Guten Morgen!'", ShadowToast.getTextOfLatestToast());

        page.findViewById(R.id.translateButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        WebView web = dialog.findViewById(R.id.webView_dic_pop);
        // The expected address carries the German text lower-cased and unencoded, with its space
        // and punctuation kept.
        assertEquals("https://translate.google.com/m/translate#de/en/guten morgen!", shadowOf(web).getLastLoadedUrl());
        ArrayList<View> tabs = new ArrayList<>();
        // The dictionary tab is found by its label among the views of the horizontal menu;
        // clicking it reloads the same WebView with that site's address for the text.
        dialog.findViewById(R.id.horizontal_menu_dic_pop).findViewsWithText(tabs, "Glose", View.FIND_VIEWS_WITH_TEXT);
        tabs.get(0).performClick();
        assertEquals("https://glosbe.com/de/en/guten morgen!", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void lockedAppGetsAdPagesAndStaysOnTheChosenPhrase() throws Exception {
        // Locked setup: ads run, replacing the unlocked state from setUp.
        DetailTestSupport.prepare(false);
        ArrayList<Phrase> list = new ArrayList<>();
        for (int id = 1; id <= 40; id++) {
            list.add(phrases(id).get(0));
        }
        DetailPhraseActivity activity = start("ARRAY_PHRASE_KEY", list, 15);
        // Native ad answers arrive on other threads, so the looper is pumped until the adapter
        // reports them.
        DetailTestSupport.idleUntil(() -> activity.adapter.hasNativeAds());
        // 40 phrases plus 4 inserted ad pages give 44 pager items.
        assertEquals(44, activity.adapter.getCount());
        // One ad page sits before phrase index 15, so that phrase is shown at pager position 16.
        assertEquals(16, activity.viewPager.getCurrentItem());
        assertTrue(activity.adapter.getItemType(10) != 1);
        assertEquals(list.get(15).german, text(activity.getWindow().getDecorView(), R.id.textView_title_detail));
        // Title and subtitle count phrases only: the chosen phrase is "16 of 40", whatever ad
        // pages lie between.
        assertEquals("16 of 40", text(activity.getWindow().getDecorView(), R.id.textView_subtitle_detail));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.banner_container_admob).getVisibility());
    }

    @Test
    public void fifthOpeningShowsTheInterstitialAndNinthThePromotion() {
        DetailTestSupport.prepare(false);
        // Four counted launches before the start; counting the start itself as an opening, as the
        // test name does, this start is the fifth.
        for (int i = 0; i < 4; i++) {
            MyApplication.getInstance().incrementLaunchCount();
        }
        DetailPhraseActivity fifth = start("ARRAY_PHRASE_KEY", phrases(2), 0);
        // The interstitial field is read by reflection; a non-null value means the fifth opening
        // created the ad.
        assertNotNull(ReflectionHelpers.getField(fifth, "admobInterstitial"));
        for (int i = 0; i < 3; i++) {
            // Three more plus the next start make the ninth opening, which should launch the
            // promotion screen with ads type 2.
            MyApplication.getInstance().incrementLaunchCount();
        }
        DetailPhraseActivity ninth = start("ARRAY_PHRASE_KEY", phrases(2), 0);
        Intent promotion = shadowOf(ninth).getNextStartedActivity();
        assertEquals(ApplicationActivity.class.getName(), promotion.getComponent().getClassName());
        assertEquals(2, promotion.getBundleExtra("EXTRA_KEY").getInt("ADS_TYPE_KEY"));
    }
}
