/*
 * Application subclass that starts crash reporting and leak detection and exposes itself through a
 * static getInstance() for reading and writing shared settings such as the selected language,
 * network state, game scores and feature flags. attachBaseContext installs MultiDex; onCreate then
 * starts Fabric Crashlytics, installs LeakCanary outside its analyzer process, publishes the
 * instance and loads the stored settings into it. Activities read values such as
 * getSelectedLanguage and isNetworkConnected at the moment they need them, so each value is only
 * as current as the last setter call.
 */
package com.zalretro.book.giaotieptiengduc;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import io.fabric.sdk.android.Fabric;

/**
 * Process-wide settings holder. Every value here lives in memory; onCreate loads the stored
 * settings into it (SplashActivity.loadSettings), and this class writes nothing to storage.
 */
public class MyApplication extends Application {
    /**
     * Numbers default to 0, flags to false and strings to null until SplashActivity.loadSettings
     * or a setter assigns them.
     */
    private int translatorIndex;
    private int schedulerIndex;
    private String reminderTime;
    private int score;
    private String userEmail;
    private String userId;
    private String deviceToken;
    private boolean soundOn;
    public boolean ready = false;
    /**
     * Language index that the activities pass to TranslateUtils.getStringResourceId;
     * LanguageActivity offers 0 and 1.
     */
    private int selectedLanguage;
    private boolean premium;
    /**
     * Stays null in LeakCanary's analyzer process, where initRefWatcher returns before installing.
     */
    private RefWatcher refWatcher;

    /**
     * FeedbackActivity reads this before writing feedback; this class never updates it on its own,
     * so it changes only through setNetworkConnected.
     */
    private boolean networkConnected;

    private String currentBook;
    private String currentChapter;
    private String currentLesson;

    /**
     * Set in onCreate and null before that.
     */
    private static MyApplication instance;
    private Context appContext;

    private int launchCount;

    private boolean suggestionShown;
    private int learningCount;
    private boolean phraseListStale;
    private boolean showHints;
    private boolean historyStale;
    private boolean keepScreenOn;
    private boolean gameMusicOn;
    private boolean detailAutoPlay;
    private boolean recordingEnabled;

    private int interstitialCount;
    private String playerId;
    private String playerName;
    private int chooseTrueScore;
    private int chooseTrueRank;
    private int chooseFalseScore;
    private int chooseFalseRank;
    private int trueOrFalseScore;

    private int trueOrFalseRank;
    private boolean repeatEnabled;
    private boolean dictionaryEnabled;

    /**
     * Synchronized static read of instance; it returns null if called before onCreate has assigned
     * it.
     */
    public static synchronized MyApplication getInstance() {
        return instance;
    }

    /**
     * ngôn ngữ
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String lang = newConfig.locale.getLanguage();
    }

    public Context getAppContext() {
        return appContext;
    }

    public void setAppContext(Context appContext) {
        this.appContext = appContext;
    }

    public int getLaunchCount() {
        return launchCount;
    }

    /**
     * Adds one per call; nothing in this class calls it, so callers decide what counts as a
     * launch.
     */
    public void incrementLaunchCount() {
        launchCount++;
    }

    public boolean isSuggestionShown() {
        return suggestionShown;
    }

    public void setSuggestionShown(boolean suggestionShown) {
        this.suggestionShown = suggestionShown;
    }

    public int getLearningCount() {
        return learningCount;
    }

    public void setLearningCount(int learningCount) {
        this.learningCount = learningCount;
    }

    public boolean isPhraseListStale() {
        return phraseListStale;
    }

    public void setPhraseListStale(boolean phraseListStale) {
        this.phraseListStale = phraseListStale;
    }

    public boolean isShowHints() {
        return showHints;
    }

    public void setShowHints(boolean showHints) {
        this.showHints = showHints;
    }

    public boolean isHistoryStale() {
        return historyStale;
    }

    public void setHistoryStale(boolean historyStale) {
        this.historyStale = historyStale;
    }

    public void setKeepScreenOn(boolean keepScreenOn) {
        this.keepScreenOn = keepScreenOn;
    }

    public boolean isGameMusicOn() {
        return gameMusicOn;
    }

    public void setGameMusicOn(boolean gameMusicOn) {
        this.gameMusicOn = gameMusicOn;
    }

    public boolean isDetailAutoPlay() {
        return detailAutoPlay;
    }

    public void setDetailAutoPlay(boolean detailAutoPlay) {
        this.detailAutoPlay = detailAutoPlay;
    }

    public boolean isRecordingEnabled() {
        return recordingEnabled;
    }

    public void setRecordingEnabled(boolean recordingEnabled) {
        this.recordingEnabled = recordingEnabled;
    }

    public int getInterstitialCount() {
        return interstitialCount;
    }

    public void setInterstitialCount(int interstitialCount) {
        this.interstitialCount = interstitialCount;
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public int getChooseTrueScore() {
        return chooseTrueScore;
    }

    public void setChooseTrueScore(int chooseTrueScore) {
        this.chooseTrueScore = chooseTrueScore;
    }

    public int getChooseTrueRank() {
        return chooseTrueRank;
    }

    public void setChooseTrueRank(int chooseTrueRank) {
        this.chooseTrueRank = chooseTrueRank;
    }

    public int getChooseFalseScore() {
        return chooseFalseScore;
    }

    public void setChooseFalseScore(int chooseFalseScore) {
        this.chooseFalseScore = chooseFalseScore;
    }

    public int getChooseFalseRank() {
        return chooseFalseRank;
    }

    public void setChooseFalseRank(int chooseFalseRank) {
        this.chooseFalseRank = chooseFalseRank;
    }

    public int getTrueOrFalseScore() {
        return trueOrFalseScore;
    }

    public void setTrueOrFalseScore(int trueOrFalseScore) {
        this.trueOrFalseScore = trueOrFalseScore;
    }

    public int getTrueOrFalseRank() {
        return trueOrFalseRank;
    }

    public void setTrueOrFalseRank(int trueOrFalseRank) {
        this.trueOrFalseRank = trueOrFalseRank;
    }

    public boolean isRepeatEnabled() {
        return repeatEnabled;
    }

    public void setRepeatEnabled(boolean repeatEnabled) {
        this.repeatEnabled = repeatEnabled;
    }

    /**
     * Returns 0 until loadSettings or setSelectedLanguage assigns a value, so early string lookups
     * use language 0.
     */
    public int getSelectedLanguage() {
        return selectedLanguage;
    }

    public void setSelectedLanguage(int selectedLanguage) {
        this.selectedLanguage = selectedLanguage;
    }

    public int getTranslatorIndex() {
        return translatorIndex;
    }

    public void setTranslatorIndex(int translatorIndex) {
        this.translatorIndex = translatorIndex;
    }

    public boolean isDictionaryEnabled() {
        return dictionaryEnabled;
    }

    public void setDictionaryEnabled(boolean dictionaryEnabled) {
        this.dictionaryEnabled = dictionaryEnabled;
    }

    public int getSchedulerIndex() {
        return schedulerIndex;
    }

    public void setSchedulerIndex(int schedulerIndex) {
        this.schedulerIndex = schedulerIndex;
    }

    public String getReminderTime() {
        return reminderTime;
    }

    public void setReminderTime(String reminderTime) {
        this.reminderTime = reminderTime;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setSoundOn(boolean soundOn) {
        this.soundOn = soundOn;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public String getCurrentBook() {
        return currentBook;
    }

    public void setCurrentBook(String currentBook) {
        this.currentBook = currentBook;
    }

    public void setCurrentChapter(String currentChapter) {
        this.currentChapter = currentChapter;
    }

    public void setCurrentLesson(String currentLesson) {
        this.currentLesson = currentLesson;
    }

    public boolean isNetworkConnected() {
        return networkConnected;
    }

    public void setNetworkConnected(boolean networkConnected) {
        this.networkConnected = networkConnected;
    }

    /**
     * Runs its steps in order: crash reporting, leak watcher, instance assignment, then the
     * settings load.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        //leakcanary
        this.initRefWatcher();
        // Assigned before the settings load, which fills this instance; anything called earlier in
        // onCreate sees getInstance() return null.
        instance = this;
        SplashActivity.loadSettings(this);
    }

    private void initRefWatcher() {
        // LeakCanary runs its heap analysis in a separate process that also creates this
        // Application; returning here skips installing a watcher there, while onCreate still
        // carries on.
        if (LeakCanary.isInAnalyzerProcess(this)) {
            return;
        }
        refWatcher = LeakCanary.install(this);
    }

    /**
     * Casts the application context of any Context from this app to MyApplication; returns null in
     * the analyzer process, where no watcher was installed.
     */
    public static RefWatcher getRefWatcher(Context context) {
        MyApplication application = (MyApplication) context.getApplicationContext();
        return application.refWatcher;
    }

    /**
     * Runs before onCreate, so MultiDex is installed before the classes used in onCreate are
     * loaded.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

}
