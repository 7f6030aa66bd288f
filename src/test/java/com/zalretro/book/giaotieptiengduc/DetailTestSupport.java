package com.zalretro.book.giaotieptiengduc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.ImageView;

import com.zalretro.book.giaotieptiengduc.data.DatabaseManager;
import com.zalretro.book.giaotieptiengduc.model.entity.LearningData;
import com.zalretro.book.giaotieptiengduc.model.entity.Phrase;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Callable;

/** Shared steps of the phrase detail, writing and word-lookup tests. */
public final class DetailTestSupport {
    private DetailTestSupport() {
    }

    /** The shipped database, English UI, no autoplay, the main-screen context the screens use; locked = ads run. */
    public static Application prepare(boolean unlocked) {
        Application app = RuntimeEnvironment.getApplication();
        MyApplication.getInstance().setAppContext(app);
        MyApplication.getInstance().setSelectedLanguage(0);
        MyApplication.getInstance().setRecordingEnabled(unlocked);
        MyApplication.getInstance().setDetailAutoPlay(false);
        DatabaseManager.initDatabase(app);
        return app;
    }

    public static ArrayList<Phrase> phrases(int... ids) {
        ArrayList<Phrase> list = new ArrayList<>();
        for (int id : ids) {
            list.add(DatabaseManager.getPhraseById(RuntimeEnvironment.getApplication(), id));
        }
        return list;
    }

    /** A learning row for the phrase, as the learning tab passes it. */
    public static LearningData learning(int phraseId) {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseManager.insertLearning(app, DatabaseManager.createLearningData(phrases(phraseId).get(0)), false);
        for (LearningData data : DatabaseManager.getLearningHistory(app, 0, 50)) {
            if (data.phraseId == phraseId) {
                return data;
            }
        }
        throw new AssertionError("no learning row for " + phraseId);
    }

    public static Intent intent(Class<?> screen, String key, Serializable value, int index) {
        Bundle bundle = new Bundle();
        bundle.putString("INDEX_ITEM_KEY", String.valueOf(index));
        bundle.putSerializable(key, value);
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("EXTRA_KEY", bundle);
    }

    public static int iconOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Finishes the last speech engine's start; a German voice without country makes LANG_AVAILABLE. */
    public static TextToSpeech initSpeech(int status) {
        ShadowTextToSpeech.addLanguageAvailability(new Locale("de"));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(status);
        return tts;
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The engine reports the language it was set to, as a bound engine does (the shadow has none). */
    @Implements(TextToSpeech.class)
    public static class SpeakingTts extends ShadowTextToSpeech {
        @Implementation
        protected Locale getLanguage() {
            return getCurrentLanguage();
        }
    }
}
