/*
 * Splash screen that sets up the database, then on a background thread loads every stored setting
 * into MyApplication, waits one second and opens MainActivity. loadSettings accepts any Context
 * and reads each key from one SharedPreferences file. It writes a default for any missing key,
 * commits once, and only then pushes the values into MyApplication's setters. The launch of
 * MainActivity sits in finally, so it happens whether loading succeeds, throws, or the sleep is
 * interrupted.
 */
package com.zalretro.book.giaotieptiengduc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.zalretro.book.giaotieptiengduc.data.DatabaseManager;
import com.zalretro.book.giaotieptiengduc.utils.TranslateUtils;

public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        // The full-screen flag is set before setContentView, so the splash layout is drawn without
        // the status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash_screen);

        // initDatabase returns before the settings thread is started, so the two do not overlap.
        DatabaseManager.initDatabase(this);
        new Thread(new Runnable() {
            public void run() {
                try {
                    // load setting
                    loadSettings(SplashActivity.this);

                    // The sleep keeps the splash visible for at least one second after the
                    // settings load. An interrupt lands in the catch and goes straight to finally.
                    Thread.sleep(1000);

                } catch (Exception e) {
                    // the main screen is opened even if loading failed
                } finally {
                    Intent intentMainPage = new Intent(SplashActivity.this, MainActivity.class);
                    // startActivity and finish are called from the worker thread. finish removes
                    // the splash from the back stack, so Back from MainActivity does not return to
                    // it.
                    startActivity(intentMainPage);
                    finish();
                }
            }
        }).start();


    }

    /**
     * Reads every value from the "SETING_TRANSLATE_KEY" preferences file and then copies it into
     * MyApplication. Runs on the background thread from onCreate, and on the main thread from
     * MyApplication.onCreate.
     */
    public static void loadSettings(Context context){
        // Uses the application context, so the same preferences file opens whichever context is
        // passed in.
        SharedPreferences shareSetting = context.getApplicationContext().getSharedPreferences(
                "SETING_TRANSLATE_KEY", Context.MODE_PRIVATE);
        // One editor collects the defaults for every missing key; nothing is stored until the
        // commit below.
        SharedPreferences.Editor e = shareSetting.edit();
        boolean isFullVersion = false;
        // Every block below follows one rule: a missing key gets its default put in the editor and
        // kept in the local, and a present key is read into the local. Each getter's fallback
        // equals that default, so both paths give the same value.
        if (!shareSetting.contains("SETING_UNLOCK_KEY")) {
            e.putBoolean("SETING_UNLOCK_KEY", isFullVersion);
        } else {
            isFullVersion = shareSetting.getBoolean("SETING_UNLOCK_KEY", false);
        }

        int selectedLanguage = 0;
        if (!shareSetting.contains("SETING_LANGUAGE_KEY")) {
            String currentLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
            // Only on first run: a system locale language of vi stores 1, and any other, such as
            // en or de, stores 0.
            selectedLanguage = currentLanguage.equals("vi") ? 1 : 0;
            e.putInt("SETING_LANGUAGE_KEY", selectedLanguage);
        } else {
            selectedLanguage = shareSetting.getInt("SETING_LANGUAGE_KEY", 0);
        }
        // Runs on every call, whether the language was just chosen or read back.
        TranslateUtils.setAppLocale(context);


        int chapterIndex = 0;
        // This key has the same name as the preferences file; its value goes to
        // setTranslatorIndex.
        if (!shareSetting.contains("SETING_TRANSLATE_KEY")) {
            e.putInt("SETING_TRANSLATE_KEY", chapterIndex);
        } else {
            chapterIndex = shareSetting.getInt("SETING_TRANSLATE_KEY", 0);
        }

        int learningCount = 5;
        if (!shareSetting.contains("SETING_LEARNING_KEY")) {
            e.putInt("SETING_LEARNING_KEY", learningCount);
        } else {
            learningCount = shareSetting.getInt("SETING_LEARNING_KEY", 5);
        }

        boolean isRepeatEnabled = false;
        if (!shareSetting.contains("SETING_REPEAT_KEY")) {
            e.putBoolean("SETING_REPEAT_KEY", isRepeatEnabled);
        } else {
            isRepeatEnabled = shareSetting.getBoolean("SETING_REPEAT_KEY", false);
        }

        boolean isDictionaryEnabled = true;
        if (!shareSetting.contains("SETING_DICTIONARY_KEY")) {
            e.putBoolean("SETING_DICTIONARY_KEY", isDictionaryEnabled);
        } else {
            isDictionaryEnabled = shareSetting.getBoolean("SETING_DICTIONARY_KEY", true);
        }

        // Defaults to -1, unlike the other index values here, which start at 0.
        int schedulerIndex = -1;
        if (!shareSetting.contains("SETING_SCHEDULER_KEY")) {
            e.putInt("SETING_SCHEDULER_KEY", schedulerIndex);
        } else {
            schedulerIndex = shareSetting.getInt("SETING_SCHEDULER_KEY", -1);
        }

        // The reminder time is kept as a string, default 20:00, and is not parsed here.
        String reminderTime = "20:00";
        if (!shareSetting.contains("SETING_TIME_KEY")) {
            e.putString("SETING_TIME_KEY", reminderTime);
        } else {
            reminderTime = shareSetting.getString("SETING_TIME_KEY", reminderTime);
        }


        boolean gameMusicOn = true;
        if (!shareSetting.contains("SETING_MUSIC_GAME_KEY")) {
            e.putBoolean("SETING_MUSIC_GAME_KEY", gameMusicOn);
        } else {
            gameMusicOn = shareSetting.getBoolean("SETING_MUSIC_GAME_KEY", true);
        }

        boolean detailAutoPlay = true;
        if (!shareSetting.contains("SETING_AUTO_PLAY_KEY")) {
            e.putBoolean("SETING_AUTO_PLAY_KEY", detailAutoPlay);
        } else {
            detailAutoPlay = shareSetting.getBoolean("SETING_AUTO_PLAY_KEY", true);
        }

        String userIdGameCenter = "";
        if (!shareSetting.contains("GAME_CENTER_USER_ID")) {
            e.putString("GAME_CENTER_USER_ID", userIdGameCenter);
        } else {
            userIdGameCenter = shareSetting.getString("GAME_CENTER_USER_ID", "");
        }

        String userNameGameCenter = "";
        if (!shareSetting.contains("GAME_CENTER_USER_NAME")) {
            e.putString("GAME_CENTER_USER_NAME", userNameGameCenter);
        } else {
            userNameGameCenter = shareSetting.getString("GAME_CENTER_USER_NAME", "");
        }

        // The three leaderboard score and rank pairs map, in order, onto the choose-true,
        // choose-false and true-or-false setters below.
        int scoreGameCenter1 = 0;
        if (!shareSetting.contains("GAME_CENTER_SCORE_LEADERBOARD1")) {
            e.putInt("GAME_CENTER_SCORE_LEADERBOARD1", scoreGameCenter1);
        } else {
            scoreGameCenter1 = shareSetting.getInt("GAME_CENTER_SCORE_LEADERBOARD1", 0);
        }

        int rankGameCenter1 = 0;
        if (!shareSetting.contains("GAME_CENTER_RANK_LEADERBOARD1")) {
            e.putInt("GAME_CENTER_RANK_LEADERBOARD1", rankGameCenter1);
        } else {
            rankGameCenter1 = shareSetting.getInt("GAME_CENTER_RANK_LEADERBOARD1", 0);
        }

        int scoreGameCenter2 = 0;
        if (!shareSetting.contains("GAME_CENTER_SCORE_LEADERBOARD2")) {
            e.putInt("GAME_CENTER_SCORE_LEADERBOARD2", scoreGameCenter2);
        } else {
            scoreGameCenter2 = shareSetting.getInt("GAME_CENTER_SCORE_LEADERBOARD2", 0);
        }

        int rankGameCenter2 = 0;
        if (!shareSetting.contains("GAME_CENTER_RANK_LEADERBOARD2")) {
            e.putInt("GAME_CENTER_RANK_LEADERBOARD2", rankGameCenter2);
        } else {
            rankGameCenter2 = shareSetting.getInt("GAME_CENTER_RANK_LEADERBOARD2", 0);
        }

        int scoreGameCenter3 = 0;
        if (!shareSetting.contains("GAME_CENTER_SCORE_LEADERBOARD3")) {
            e.putInt("GAME_CENTER_SCORE_LEADERBOARD3", scoreGameCenter3);
        } else {
            scoreGameCenter3 = shareSetting.getInt("GAME_CENTER_SCORE_LEADERBOARD3", 0);
        }

        int rankGameCenter3 = 0;
        if (!shareSetting.contains("GAME_CENTER_RANK_LEADERBOARD3")) {
            e.putInt("GAME_CENTER_RANK_LEADERBOARD3", rankGameCenter3);
        } else {
            rankGameCenter3 = shareSetting.getInt("GAME_CENTER_RANK_LEADERBOARD3", 0);
        }


        // Defaults for missing keys are written only here, in one synchronous commit. A blocking
        // write is acceptable: it runs off the main thread from the splash, and once at process start
        // from MyApplication.onCreate.
        e.commit();

        // MyApplication is filled only after the commit, so its values match what is stored. The
        // unlock flag is stored under SETING_UNLOCK_KEY but applied through setRecordingEnabled.
        MyApplication.getInstance().setRecordingEnabled(isFullVersion);
        MyApplication.getInstance().setSelectedLanguage(selectedLanguage);
        MyApplication.getInstance().setTranslatorIndex(chapterIndex);
        MyApplication.getInstance().setLearningCount(learningCount);
        MyApplication.getInstance().setRepeatEnabled(isRepeatEnabled);
        MyApplication.getInstance().setDictionaryEnabled(isDictionaryEnabled);
        MyApplication.getInstance().setSchedulerIndex(schedulerIndex);
        MyApplication.getInstance().setReminderTime(reminderTime);
        MyApplication.getInstance().setGameMusicOn(gameMusicOn);
        MyApplication.getInstance().setDetailAutoPlay(detailAutoPlay);
        MyApplication.getInstance().setPlayerId(userIdGameCenter);
        MyApplication.getInstance().setPlayerName(userNameGameCenter);
        MyApplication.getInstance().setChooseTrueScore(scoreGameCenter1);
        MyApplication.getInstance().setChooseFalseScore(scoreGameCenter2);
        MyApplication.getInstance().setTrueOrFalseScore(scoreGameCenter3);
        MyApplication.getInstance().setChooseTrueRank(rankGameCenter1);
        MyApplication.getInstance().setChooseFalseRank(rankGameCenter2);
        MyApplication.getInstance().setTrueOrFalseRank(rankGameCenter3);

    }


}
