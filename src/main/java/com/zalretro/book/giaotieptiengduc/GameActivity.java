/*
 * Runs a timed two-choice phrase quiz. onCreate reads the mode, title and leaderboard id from the
 * launching intent and binds the views. startGame then loads a batch of phrases from
 * DatabaseManager, pairs each one with one random other phrase in a PhraseSet, shows the first
 * question and starts a countdown. Each answer goes through checkAnswer: a correct one raises the
 * mark, shows the next question and restarts the countdown, and a wrong one shakes the other
 * option and then opens the game-over popup. A timeout, a wrong answer, or a return from the
 * background once the popup exists all reuse one PopupWindow, whose tag decides between replay and
 * resume. questionCount, questionType and answerOrder are written by showNextQuestion and read by
 * checkAnswer and showWrongAnswer, and game over also compares the best score and alternates AdMob
 * and Facebook interstitials.
 */
package com.zalretro.book.giaotieptiengduc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalretro.book.giaotieptiengduc.data.DatabaseManager;
import com.zalretro.book.giaotieptiengduc.model.entity.Phrase;
import com.zalretro.book.giaotieptiengduc.model.entity.PhraseSet;
import com.zalretro.book.giaotieptiengduc.utils.TranslateUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own click listener for the answer, music, back, play and stop buttons, and
 * onClick dispatches on view id.
 */
public class GameActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Chosen for each question by showNextQuestion and read by checkAnswer, which needs it to know
     * how the two options relate to the phrase the question was built from.
     */
    int questionType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        // Runs before bindViews, which writes title into the title bar, and before startGame,
        // whose frame colouring and scoring depend on gameMode.
        readIntentExtras();
        // Views are looked up before startGame because showNextQuestion and startTimer write into
        // markView, timerText and the question views at once.
        bindViews();
        startGame();       // startGame() -> refreshQuestions() -> loadQuestions()
        // Ads are loaded only when isRecordingEnabled() is false. shouldShowInterstitial and both
        // load-failure paths test the same value.
        if (!MyApplication.getInstance().isRecordingEnabled()) {
            advanceAdCycle();
        }
    }
    @Override
    public void onResume () {
        super.onResume();
        // Only a popup that was built at least once and is not on screen is reopened, as a pause
        // popup; before the first game over gameOverPopup is still null and this branch is
        // skipped.
        if (pausedInBackground && gameOverPopup != null && !gameOverPopup.isShowing()) {
            cancelTimer();
            // This Button is never placed in the layout. It only carries TAG_PAUSE, which
            // showGameOverPopup reads to pick the pause texts and handlePopupAction reads to
            // resume instead of replay.
            Button dummy = new Button(this);
            dummy.setTag("TAG_PAUSE");
            showGameOverPopup(dummy);
        }
        // Cleared on every resume so the pause popup opens once per trip to the background.
        pausedInBackground = false;
    }
    @Override
    public void onPause() {
        super.onPause();
        pausedInBackground = true;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so no further tick reaches the views of a destroyed activity.
        cancelTimer();
        if (admobInterstitial != null) {
            admobInterstitial = null;
        }
        if (facebookInterstitial != null) {
            facebookInterstitial = null;
        }
        if (wordEntries != null) {
            wordEntries = null;
        }
        if (questions != null) {
            questions = null;
        }
    }
    /**
     * A cancelled java.util.Timer cannot take new tasks, so the field is nulled and startTimer
     * builds a fresh Timer. purge drops the cancelled task from the queue. The method does nothing
     * when no timer exists.
     */
    private void cancelTimer() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer.purge();
            countdownTimer = null;
        }
    }

    /*
        variable chung
     */
    boolean musicOn;
    String title;
    ImageButton musicButton;
    ImageButton playButton;
    ImageButton stopButton;
    // suppress PopupWindow onDismiss() when hiding it
    boolean ignoreDismiss;
    // pause Timer when not in forground
    boolean pausedInBackground;
    /**
     * Recreated by every startTimer call and nulled by cancelTimer, so at most one countdown runs
     * at a time.
     */
    Timer countdownTimer;
    /**
     * Ticks left before timeout. startTimer sets it to 10 or adds 1, and tickTimer subtracts 1 and
     * ends the game when a tick finds it at 1.
     */
    int timeLeft;
    /**
     * Built lazily by the first showGameOverPopup call and reused after that. It is the same
     * window for timeout, wrong answer and pause.
     */
    PopupWindow gameOverPopup;
    // view dialog (gameOverPopup)
    LinearLayout gameOverBackground;
    TextView gameOverMessageView;
    TextView gameOverContentView;
    TextView playTextView;
    TextView stopTextView;
    // set mark
    TextView gameOverMarkView;
    TextView gameOverMaxMarkView;

    /**
     * Replaced by each playScoredSound or playFailSound call.
     */
    MediaPlayer soundPlayer;
    // suppresses showing the game over popup
    boolean popupSuppressed;

    /**
     * Holds the score as text. showGameOverPopup parses it back with Integer.parseInt, so only
     * digits may be written here, as startGame and checkAnswer do.
     */
    TextView markView;
    TextView timerText;

    ArrayList<Phrase> wordEntries;
    /**
     * Indexed with questionCount - 1, so the current question is always the last one
     * showNextQuestion selected.
     */
    ArrayList<PhraseSet> questions;
    TextView chooseTitleView;
    RelativeLayout questionLayout;

 	TextView failMessageView;
    TextView questionTextView;
    TextView answerAView;
    TextView answerBView;
	Button aButton;
    Button bButton;

	/**
	 * One-based number of the question on screen; after a correct answer it is also the score.
	 */
	int questionCount;
    /**
     * Set per question to 1 or 2 from a random number. It only matters in mode 3, where it picks
     * between choosing the true option and choosing the false one.
     */
    int answerOrder;

    /*
        Khoi tao trong activity
     */
    String leaderboardId;
    /**
     * Modes 1, 2 and 3 are handled in showNextQuestion, checkAnswer and showWrongAnswer; without
     * the intent extra it stays 0.
     */
    int gameMode;
    //count admob or facebook interstitial  ads cycle
    int adCycle;
    /**
     * Set by the load methods and nulled on a failed load or a close. The show methods treat null
     * as a cue to try the other network on a matching cycle.
     */
    private com.google.android.gms.ads.InterstitialAd admobInterstitial;
    private com.facebook.ads.InterstitialAd facebookInterstitial;

    /**
     * The launching intent must carry a bundle under EXTRA_KEY, because containsKey is called on
     * it directly. A missing key leaves its field at the default: title and leaderboardId null,
     * gameMode 0.
     */
    private void readIntentExtras() {
        musicOn = MyApplication.getInstance().isGameMusicOn();
        Bundle extras = getIntent().getBundleExtra("EXTRA_KEY");
        if (extras.containsKey("TITLE_KEY")) {
            title = extras.getString("TITLE_KEY");
        }
        if (extras.containsKey("GAME_MODE_KEY")) {
            gameMode = extras.getInt("GAME_MODE_KEY");
        }
        if (extras.containsKey("LEADER_BOARD_IDENTIFIER")) {
            leaderboardId = extras.getString("LEADER_BOARD_IDENTIFIER");
        }
    }

    private void refreshQuestions(boolean reload) {
        loadQuestions(reload);
    }

    /**
     * Used at launch and for replay after game over. reload=true replaces the phrase list and
     * clears the old questions. questionCount returns to 0, so showNextQuestion makes it 1 and
     * shows questions.get(0), and the fresh timer starts again at 10.
     */
    private void startGame() {
        refreshQuestions(true);

        questionCount = 0;
        markView.setText(String.valueOf(0));
        showNextQuestion();
        startTimer(true);
    }

    private void bindViews() {
        // title bar
        ((TextView) findViewById(R.id.textView_title_game_detail)).setText(title);
        ImageButton backButton = (ImageButton) findViewById(R.id.backButton_game);
        backButton.setOnClickListener(this);

        // content view
        chooseTitleView = (TextView) findViewById(R.id.textView_Title_Choose);
        questionLayout = (RelativeLayout) findViewById(R.id.view_Question);
        timerText = (TextView) findViewById(R.id.textView_Timer);
        musicButton = (ImageButton) findViewById(R.id.audioButton_test);
        updateMusicIcon();
        musicButton.setOnClickListener(this);
        markView = (TextView) findViewById(R.id.textView_Mark);
        questionTextView = (TextView) findViewById(R.id.textView_Question);
        answerAView = (TextView) findViewById(R.id.textView_AnswerA);
        answerBView = (TextView) findViewById(R.id.textView_AnswerB);
		aButton = (Button) findViewById(R.id.aButton_gameview);
		// checkAnswer reads TAG_A and TAG_B to tell the two answer buttons apart; the click itself
		// is routed by view id.
		aButton.setTag("TAG_A");
        aButton.setOnClickListener(this);
        bButton = (Button)findViewById(R.id.bButton_gameview);
        bButton.setTag("TAG_B");
        bButton.setOnClickListener(this);
        failMessageView = (TextView) findViewById(R.id.viewTitleMessage_Fail);
    }
    /**
     * The icon shows the action a press would take: pause while music is on, play while it is off.
     */
    private void updateMusicIcon() {
        int musicIcon;
        if (musicOn) {
            musicIcon = R.drawable.ic_pause_music;
        } else {
            musicIcon = R.drawable.ic_play_music;
        }
        musicButton.setImageResource(musicIcon);
    }
    /**
     * A non-null view (the back button) selects the confirm_stop_game message, and null (the
     * popup's stop button) selects confirm_out_game. OK dismisses the popup if it is on screen and
     * finishes the activity. Cancel only closes the dialog, and setCancelable(false) keeps a back
     * press or an outside tap from closing it.
     */
    private void showExitDialog(final View view) {
        // Localize: Title Exit Game
        int systemLanguage = MyApplication.getInstance().getSelectedLanguage();
        int titleExitResId = TranslateUtils.getStringResourceId(GameActivity.this, "message", systemLanguage);
        String titleExitString = getString(titleExitResId);
        // Localize: OK button
        int okButtonTitleResId = TranslateUtils.getStringResourceId(GameActivity.this, "title_ok", systemLanguage);
        String okString = getString(okButtonTitleResId);
        // Localize: Cancel button
        int cancelButtonTitleResId = TranslateUtils.getStringResourceId(GameActivity.this, "title_cancel", systemLanguage);
        String cancelString = getString(cancelButtonTitleResId);
        // Localize: Message Out Game
        int titleQuitResId;
        String titleQuitString;
        if (view == null) {
            titleQuitResId = TranslateUtils.getStringResourceId(GameActivity.this, "confirm_out_game", systemLanguage);
            titleQuitString = getString(titleQuitResId);
        } else {
            titleQuitResId = TranslateUtils.getStringResourceId(GameActivity.this, "confirm_stop_game", systemLanguage);
            titleQuitString = getString(titleQuitResId);
        }

        (new AlertDialog.Builder(this))
                .setTitle(titleExitString)
                .setMessage(titleQuitString)
                .setCancelable(false)
                .setPositiveButton(okString, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (gameOverPopup != null && gameOverPopup.isShowing()) {
                            gameOverPopup.dismiss();
                        }
                        GameActivity.this.finish();
                    }
                })
                .setNegativeButton(cancelString, null)
                .show();
    }
    /**
     * Handles play on the popup, either from its button or from the dismiss listener. v is
     * playButton, whose tag showGameOverPopup copied from the anchor. The popup buttons stay
     * disabled while the game restarts or resumes.
     */
    private void handlePopupAction(View v, boolean popupWindowShowing) {
        ImageButton playOrRestartButton = (ImageButton)v;
        // Disable popup buttons while handling the action
        setButtonEnabled(playButton, false);
        setButtonEnabled(stopButton, false);

        // From a button press the popup is still open. ignoreDismiss is raised before dismissing
        // so the dismiss listener does not run this method again; the listener lowers the flag.
        if (popupWindowShowing) {
            ignoreDismiss = true;
            gameOverPopup.dismiss();
        }

        // A game-over tag means replay from zero. Any other tag resumes the countdown with one
        // extra tick, and the only other tag set in this file is TAG_PAUSE.
        String tag = (String)playOrRestartButton.getTag();
        // Game Over Timer, Game Over False Answer, PAUSE With View Timer
        if (tag.equals("TAG_GAME_OVER_TIMER")  || tag.equals("TAG_GAME_OVER_FALSE")) {
            // Restart Game
            startGame();
        } else {
            // Continue pause in game
            startTimer(false);
        }
        // Enable popup buttons again
        setButtonEnabled(playButton, true);
        setButtonEnabled(stopButton, true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.aButton_gameview:
                checkAnswer(aButton);
                break;
            case R.id.audioButton_test:
                // UI
                musicOn = !musicOn;
                updateMusicIcon();
                // Store/Retrieve on/off music
                TranslateUtils.saveMusicGame(musicOn, GameActivity.this);
                // Broadcast
                Intent onlyGameMusicIntent = new Intent("ON_OFF_MUSIC_GAME_BROADCAST_KEY");
                onlyGameMusicIntent.putExtra("ON_OFF_MUSIC_GAME_KEY", musicOn);
                LocalBroadcastManager.getInstance(this).sendBroadcast(onlyGameMusicIntent);
                break;
            case R.id.bButton_gameview:
                checkAnswer(v);
                break;
            case R.id.backButton_game:
                try {
                    // Passing the back button selects the stop-game wording in showExitDialog. An
                    // exception while building the dialog is printed and the game goes on.
                    showExitDialog(v);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.playButton_gameview:
                handlePopupAction(v, true);
                break;
            case R.id.stopButton_gameview:
                // Disable popup buttons while the dialog is created
                setButtonEnabled(playButton, false);
                setButtonEnabled(stopButton, false);
                // Null selects the leave-game wording. AlertDialog.show() returns without waiting
                // for a choice, so the buttons are enabled again right after the dialog appears.
                showExitDialog(null);
                // Enable popup buttons again
                setButtonEnabled(playButton, true);
                setButtonEnabled(stopButton, true);
                break;
            default:
                break;
        }
    }

    private void setButtonEnabled(View v, boolean enabled) {
        v.setEnabled(enabled);
    }
    /**
     * @param anchorView use anchorView to host GameOverPopup
     */
    private void showGameOverPopup(Button anchorView) {
        // Built once. Later calls only refresh texts, tag and scores through the views kept in
        // fields here.
        if (gameOverPopup == null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            // Set Custom title for popup
            View popupView = inflater.inflate(R.layout.popupwindow_menu_game_over, null);

            gameOverBackground = (LinearLayout)popupView.findViewById(R.id.view_GameOver_BG);

            gameOverMessageView = (TextView) popupView.findViewById(R.id.viewTitle_GameOver_Message);
            // Language of String resources
            int systemLanguage = MyApplication.getInstance().getSelectedLanguage();
            int titleResId = TranslateUtils.getStringResourceId(GameActivity.this, "title_message", systemLanguage);
            String titleString = getString(titleResId);
            // Localize : EN or VI
            gameOverMessageView.setText(titleString);

            gameOverContentView = (TextView) popupView.findViewById(R.id.viewTitle_GameOver_Content);

            // Mark localize
            TextView titleMarkView = (TextView) popupView.findViewById(R.id.textView_Point);
            TextView titleMaxMarkView = (TextView) popupView.findViewById(R.id.textView_Rank);
            // Localize: Title Mark
            int markTitleResId = TranslateUtils.getStringResourceId(GameActivity.this, "score", systemLanguage);
            String markTitleString = getString(markTitleResId);
            // Localize: MAX Mark
            int maxMarkTitleResId = TranslateUtils.getStringResourceId(GameActivity.this, "top", systemLanguage);
            String maxMarkTitleString = getString(maxMarkTitleResId);
            // Localize: Stop Title Button
            int stopTitleResId = TranslateUtils.getStringResourceId(GameActivity.this, "stop", systemLanguage);
            String stopTitleString = getString(stopTitleResId);
            titleMarkView.setText(markTitleString);
            titleMaxMarkView.setText(maxMarkTitleString);

            gameOverMarkView = (TextView) popupView.findViewById(R.id.textView_GameOver_Mark);
            gameOverMaxMarkView = (TextView) popupView.findViewById(R.id.textView_GameOver_MaxMark);
            playTextView = (TextView) popupView.findViewById(R.id.textView_Play);
            stopTextView = (TextView) popupView.findViewById(R.id.textView_Stop);
            //Localize: Stop Button
            stopTextView.setText(stopTitleString);

            playButton = (ImageButton) popupView.findViewById(R.id.playButton_gameview);
            playButton.setOnClickListener(this);
            stopButton = (ImageButton) popupView.findViewById(R.id.stopButton_gameview);
            stopButton.setOnClickListener(this);

            gameOverPopup = new PopupWindow(this);
            gameOverPopup.setContentView(popupView);
            gameOverPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            gameOverPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            gameOverPopup.setFocusable(true);
            gameOverPopup.setOutsideTouchable(false);
            gameOverPopup.setBackgroundDrawable(new BitmapDrawable());
            gameOverPopup.setAnimationStyle(R.style.default_popup_menu_bg_style);
            gameOverPopup.update();
            // Play on when the popup is dismissed without a button
            gameOverPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (!ignoreDismiss) {
                        handlePopupAction(playButton, false);
                    } else {
                        ignoreDismiss = false;
                    }
                }
            });
        }

        // These texts are read on every call because the tag can differ from the last call.
        int systemLanguage = MyApplication.getInstance().getSelectedLanguage();
        int timeResId = TranslateUtils.getStringResourceId(GameActivity.this, "hurry_up", systemLanguage);
        String timeString = getString(timeResId);
        int answerResId = TranslateUtils.getStringResourceId(GameActivity.this, "fail_answer", systemLanguage);
        String answerString = getString(answerResId);
        int playAgainResId = TranslateUtils.getStringResourceId(GameActivity.this, "replay", systemLanguage);
        String playAgainString = getString(playAgainResId);
        int pauseResId = TranslateUtils.getStringResourceId(GameActivity.this, "game_is_pause", systemLanguage);
        String pauseString = getString(pauseResId);
        int resumeResId = TranslateUtils.getStringResourceId(GameActivity.this, "continueplay", systemLanguage);
        String resumeString = getString(resumeResId);

        String tag = (String)anchorView.getTag();
        // Game Fail: exit Game or Play again
        if (tag.equals("TAG_GAME_OVER_TIMER")  || tag.equals("TAG_GAME_OVER_FALSE")) {
            if (tag.equals("TAG_GAME_OVER_TIMER"))
                gameOverContentView.setText(timeString);
            else if (tag.equals("TAG_GAME_OVER_FALSE"))
                gameOverContentView.setText(answerString);
            stopTextView.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.VISIBLE);
            playTextView.setText(playAgainString);
        // Game Pausing: continue Game
        } else {
            gameOverContentView.setText(pauseString);
            stopTextView.setVisibility(View.GONE);
            stopButton.setVisibility(View.GONE);
            playTextView.setText(resumeString);
        }
        // the play button acts on the same tag as the anchor view
        playButton.setTag(tag);
        // Display current mark
        gameOverMarkView.setText(markView.getText());
        // Display Max Mark
        long maxMark = getBestScore(gameMode);
        // Only game over can set a new best. The mark text is parsed back to a number, and if it
        // beats the stored best for this mode it is broadcast and shown directly. For example,
        // best 7 with mark 9 broadcasts 9 and displays 9, while mark 5 leaves 7 on screen.
        if (tag.equals("TAG_GAME_OVER_TIMER")  || tag.equals("TAG_GAME_OVER_FALSE")) {
            long mark = Integer.parseInt(markView.getText().toString());
            if (mark > maxMark) {
                saveScore(mark, leaderboardId);
                maxMark = mark;
            }
        }
        gameOverMaxMarkView.setText(String.valueOf(maxMark));

        // Skipped when the popup is already on screen, so a repeated call refreshes texts without
        // showing the window twice or counting another interstitial.
        if (!gameOverPopup.isShowing()) {
            boolean showInterstitial = false;
            // Only game over counts toward shouldShowInterstitial, so a pause never shows an ad.
            // The background turns white when an ad is about to cover the screen and dim
            // otherwise.
            if (tag.equals("TAG_GAME_OVER_TIMER")  || tag.equals("TAG_GAME_OVER_FALSE")) {
                showInterstitial = shouldShowInterstitial();
                if (showInterstitial) {
                    gameOverBackground.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                } else {
                    gameOverBackground.setBackgroundColor(getResources().getColor(R.color.colorDimBG));
                }
            }

            if (!popupSuppressed && gameOverPopup != null) {
                gameOverPopup.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
                // Show interstial at game over
                if (showInterstitial) {
                    // An even cycle shows AdMob and an odd one shows Facebook, matching the
                    // network advanceAdCycle loaded for that cycle.
                    if (adCycle % 2 == 0) {
                        showAdmobInterstitial();
                    } else {
                        showFacebookInterstitial();
                    }
                }
            } else {
                gameOverPopup = null;
            }
        }
    }
    /**
     * Mode 1 reads getChooseTrueScore(), mode 2 reads getChooseFalseScore(), and any other
     * mode reads getTrueOrFalseScore(). This includes mode 3 and the 0 left when no mode extra was
     * passed.
     */
    private long getBestScore(int gameMode) {
        return (gameMode == 1) ? MyApplication.getInstance().getChooseTrueScore()
                : (gameMode == 2) ? MyApplication.getInstance().getChooseFalseScore()
                : MyApplication.getInstance().getTrueOrFalseScore();
    }

    /**
     * The score goes as a long extra under SCORE_IDENTIFIER together with the leaderboard id from
     * the intent, which is null when that extra was absent. Saving is left to whatever receiver
     * handles SAVE_SCORE_GAME_BROADCAST_KEY.
     */
    private void saveScore(long score, String leaderboardId) {
        Intent scoreSaveintent = new Intent("SAVE_SCORE_GAME_BROADCAST_KEY");
        scoreSaveintent.putExtra("SCORE_IDENTIFIER", score);
        scoreSaveintent.putExtra("LEADER_BOARD_IDENTIFIER", leaderboardId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(scoreSaveintent);
    }
    /**
     * Returns true once every four calls. The value from getInterstitialCount() plus one is passed
     * to setInterstitialCount(), and the result is true when that value leaves remainder 3 modulo 4.
     * A stored 2 gives 3 and true; a stored 3 gives 4 and false. When isRecordingEnabled() is true,
     * nothing changes and the result is false.
     */
    private boolean shouldShowInterstitial() {
        boolean show = false;
        MyApplication application = MyApplication.getInstance();
        if (!application.isRecordingEnabled()) {
            int interstitialCount = application.getInterstitialCount() + 1;
            application.setInterstitialCount(interstitialCount);
            if (interstitialCount % 4 == 3) {
                show = true;
            }
        }
        return show;
    }
    /**
     * @param
     *      word: the greeting word contained in Phrase for making question
     * @return PhraseSet :
     *      if randomNumber % 2 == 0: question | anwser
     *      else: answer | question
     */
    private PhraseSet buildQuestion(Phrase word) {
        // word is passed as the list argument of getRandomPhrasesExcluding. Element 0 of the
        // result becomes the other option, so that call must return at least one phrase.
        ArrayList<Phrase> greetings = new ArrayList<Phrase>();
        greetings.add(word);

        Phrase answer = DatabaseManager.getRandomPhrasesExcluding(getBaseContext(),
                -1,
                0,
                1,
                greetings).get(0);

        // Only the new phrase is decrypted here. word's German text was already decrypted in
        // loadQuestions, so the German comparisons in checkAnswer see plain text on both sides.
        answer.german = TranslateUtils.decryptString(answer.german);

        PhraseSet question = new PhraseSet();
        // greeting and reply both hold word. showNextQuestion builds the prompt from greeting and
        // checkAnswer compares the options with reply, so an option counts as matching when its
        // text equals word's.
        question.unitId = 1;
        question.greeting = word;
        question.reply = word;
        // Puts word in the question slot or the answer slot. For example, slot 0 makes option A
        // the matching one in types 1 and 2, and makes the statements of types 3 and 4 true.
        int slot = TranslateUtils.randomNumber() % 2;
        if (slot == 0) {
            question.question = word;
            question.answer = answer;
        } else if (slot == 1) {
            question.answer = word;
            question.question = answer;
        }
        return question;
    }
	/**
	 * Gets phrases from DatabaseManager, decrypts each German field in place and stores them in
	 * wordEntries, replacing the list on reload and appending to it otherwise. buildQuestion then
	 * turns each entry from offset to the end into a question appended to questions.
	 */
	private void loadQuestions(boolean reload) {
        // On reload nothing is passed in. Otherwise the current entries go in as the list argument
        // of getRandomPhrasesExcluding, as buildQuestion does with its single word.
        ArrayList<Phrase> savedEntries = (reload) ? null : wordEntries;
        ArrayList<Phrase> entries = DatabaseManager.getRandomPhrasesExcluding(getBaseContext(),
                -1,
                0,
                30,
                savedEntries);

        for (int i = 0; i < entries.size(); i++) {
            Phrase entry = entries.get(i);
            entry.german = TranslateUtils.decryptString(entry.german);
        }

        if (reload) {
            wordEntries = new ArrayList<Phrase>(entries);
        } else {
            wordEntries.addAll(entries);
        }

        // On the first call questions is null, and on reload the list is cleared. offset stays 0
        // in both cases, so every fetched entry gets a question.
        int offset = 0;
        if (questions == null) {
            questions = new ArrayList<PhraseSet>();
        } else {
            if (reload) {
                questions.clear();
            } else {
                if (wordEntries.size() % 1 == 0) {
                    offset = (entries.size() > 0) ? wordEntries.size() - 1 : questions.size();
                } else {
                    offset = wordEntries.size() - wordEntries.size() % 1;
                }
            }
        }

        for (int i = offset; i < wordEntries.size(); i++) {
            PhraseSet q =  buildQuestion(wordEntries.get(i));
            questions.add(q);
        }
    }
	private void showNextQuestion() {
        int systemLanguage = MyApplication.getInstance().getSelectedLanguage();
        int meanResId = TranslateUtils.getStringResourceId(GameActivity.this, "text_mean", systemLanguage);
        String meanString = getString(meanResId);
        int trueResId = TranslateUtils.getStringResourceId(GameActivity.this, "text_true", systemLanguage);
        String trueString = getString(trueResId);
        int falseResId = TranslateUtils.getStringResourceId(GameActivity.this, "text_false", systemLanguage);
        String falseString = getString(falseResId);
        int notMeanResId = TranslateUtils.getStringResourceId(GameActivity.this, "text_not_mean", systemLanguage);
        String notMeanString = getString(notMeanResId);
        int chooseFalseResId = TranslateUtils.getStringResourceId(GameActivity.this, "text_choose_false", systemLanguage);
        String chooseFalseString = getString(chooseFalseResId);
        int chooseTrueResId = TranslateUtils.getStringResourceId(GameActivity.this, "text_choose_true", systemLanguage);
        String chooseTrueString = getString(chooseTrueResId);

        // After startGame resets questionCount to 0, the first call shows questions.get(0). When
        // the count passes the end of the list, the list is extended first without reload.
        questionCount++;

        if (questionCount > questions.size()) {
            refreshQuestions(false);
        }

        PhraseSet q = questions.get(questionCount-1);

        // randomNumber() % 4 + 1 gives 1 to 4 for a non-negative random number. The prompt and
        // option labels below depend on it.
        questionType = TranslateUtils.randomNumber() % 4 + 1;

        // Type 1: the German greeting is the prompt, and the two options are the meanings of the
        // question-slot and answer-slot phrases.
        if (questionType == 1) {
            questionTextView.setText(q.greeting.german);
            String answerA;
            String answerB;
            // Language 0 shows English meanings; any other value shows Vietnamese.
            if (systemLanguage == 0) {
                answerA = q.question.english;
                answerB = q.answer.english;
            } else {
                answerA = q.question.vietnamese;
                answerB = q.answer.vietnamese;
            }
            answerAView.setText(answerA);
            answerBView.setText(answerB);
        } else if (questionType == 2) {
            String question = "";
            if (systemLanguage == 0) {
                question = q.greeting.english;
            } else {
                question = q.greeting.vietnamese;
            }
            questionTextView.setText(question);
            answerAView.setText(q.question.german);
            answerBView.setText(q.answer.german);
        } else if (questionType == 3) {
            String question = "";
            String greeting = q.greeting.german;
            String meaning = "";
            if (greeting.length() > 45) {
                question = greeting.substring(0,45);
            } else {
                question = greeting;
            }
            if (systemLanguage == 0) {
                meaning = q.question.english;
            } else {
                meaning = q.question.vietnamese;
            }
            question += "\n" + meanString + "\n" + meaning;
            // Update text
            questionTextView.setText(question);
            // Update color text for EN or VN
            int highlightColor = getResources().getColor(R.color.colorGameMean);
            int whiteColor = getResources().getColor(R.color.colorWhite);
            TranslateUtils.highlightText(questionTextView, meanString, highlightColor, whiteColor);

            answerAView.setText(trueString);
            answerBView.setText(falseString);
        } else if (questionType == 4) {
            String meaning = "";
            if (systemLanguage == 0) {
                meaning = q.greeting.english;
            } else {
                meaning = q.greeting.vietnamese;
            }
            String question = "";
            if (meaning.length() > 45) {
                question = meaning.substring(0, 45);
            } else {
                question = meaning;
            }
            question += "\n" + meanString + "\n" + q.question.german;
            // Update question
            questionTextView.setText(question);
            // Update color text for EN or VN
            int highlightColor = getResources().getColor(R.color.colorGameMean);
            int whiteColor = getResources().getColor(R.color.colorWhite);
            TranslateUtils.highlightText(questionTextView, meanString, highlightColor, whiteColor);

            answerAView.setText(trueString);
            answerBView.setText(falseString);
        } else if (questionType == 5) {
            String question = "";
            String greeting = q.greeting.german;
            String meaning = "";
            if (greeting.length() > 45) {
                question = greeting.substring(0,45);
            } else {
                question = greeting;
            }
            if (systemLanguage == 0) {
                meaning = q.question.english;
            } else {
                meaning = q.question.vietnamese;
            }
            question += "\n" + notMeanString + "\n" + meaning;
            // Update text
            questionTextView.setText(question);
            // Update color text for EN or VN
            int highlightColor = getResources().getColor(R.color.colorGameMean);
            int whiteColor = getResources().getColor(R.color.colorWhite);
            TranslateUtils.highlightText(questionTextView, notMeanString, highlightColor, whiteColor);
            answerAView.setText(trueString);
            answerBView.setText(falseString);
        } else {
            String meaning = "";
            if (systemLanguage == 0) {
                meaning = q.greeting.english;
            } else {
                meaning = q.greeting.vietnamese;
            }
            String question = "";
            if (meaning.length() > 45) {
                question = meaning.substring(0, 45);
            } else {
                question = meaning;
            }
            question += "\n" + notMeanString + "\n" + q.question.german;
            // Update text
            questionTextView.setText(question);
            // Update color text for EN or VN
            int highlightColor = getResources().getColor(R.color.colorGameMean);
            int whiteColor = getResources().getColor(R.color.colorWhite);
            TranslateUtils.highlightText(questionTextView, notMeanString, highlightColor, whiteColor);
            answerAView.setText(trueString);
            answerBView.setText(falseString);
        }
        // In mode 3, answerOrder 1 asks for the true option with a green frame and 2 asks for the
        // false one with a red frame. Modes 1 and 2 fix that choice, and any other mode leaves the
        // frame and title as they were.
        answerOrder = TranslateUtils.randomNumber() % 2 + 1;
        if (gameMode == 2 ||
                (gameMode == 3 && answerOrder == 2)) {
            // Update False Background
            questionLayout.setBackground(
                    ContextCompat.getDrawable(getBaseContext(), R.drawable.shaddow_cornor_red_any_view));
            // Update False title
            chooseTitleView.setText(chooseFalseString);
        } else if ( (gameMode == 1)
                || (gameMode == 3 && answerOrder == 1)) {
            // Update True Background
            questionLayout.setBackground(
                    ContextCompat.getDrawable(getBaseContext(), R.drawable.shaddow_cornor_green_any_view));
            // Update True title
            chooseTitleView.setText(chooseTrueString);
        }
    }
    private void startTimer(boolean freshStart) {
        if (freshStart) {
            timeLeft = 10;
        } else {
            timeLeft += 1;
        }

        // The tick period shrinks by 0.1 s per question down to 0.8 s. Question 1 gives 3000 ms,
        // question 11 gives 2000 ms, question 21 gives 1000 ms, and each question from 23 on gives
        // 800 ms.
        double period = 3.0 - (questionCount-1)*0.1;
        if (period < 0.8) period = 0.8;
        cancelTimer();
        countdownTimer = new Timer();
        TimerTask countdownTask = new TimerTask() {
            @Override
            public void run() {
                // Timer runs its tasks on its own background thread, so each tick is handed to the
                // UI thread before tickTimer touches views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tickTimer();
                    }
                });
            }
        };
        // period in millisecond
        long milliPeriod = (long)(period*1000);
        // Shows timeLeft - 1, the value the first tick will display. A fresh start shows 9 and
        // ends on the tenth tick, which is 30 s on question 1. On resume the added 1 keeps the
        // paused number on screen through the first tick, giving one extra period.
        timerText.setText(String.valueOf(timeLeft-1));
        countdownTimer.schedule(countdownTask, milliPeriod, milliPeriod);
    }
    /**
     * When a tick finds 1, the game ends on timeout. The decrement below still runs, so the timer
     * reads 0 behind the popup.
     */
    private void tickTimer() {
        if (timeLeft == 1){
            cancelTimer();
            Button dummy = new Button(this);
            dummy.setTag("TAG_GAME_OVER_TIMER");
            showGameOverPopup(dummy);
        }
        timeLeft -= 1;
        timerText.setText(String.valueOf(timeLeft));
    }
    /**
     * uiView is the option the player did not press. For example, a wrong press on A shows B, the
     * is_answer text, the upper-cased true or false label for the current mode, and the you_please
     * text. With any other mode the label part stays empty.
     */
    private void showWrongAnswer(final TextView uiView) {
        // Localize: "A is answer please"
        String choose;
        if (uiView == answerAView) {
            choose = "A";
        } else {
            choose = "B";
        }
        String answer = "";
        int systemLanguage = MyApplication.getInstance().getSelectedLanguage();
        int trueResId = TranslateUtils.getStringResourceId(GameActivity.this, "text_true", systemLanguage);
        String trueString = getString(trueResId);

        int falseResId = TranslateUtils.getStringResourceId(GameActivity.this, "text_false", systemLanguage);
        String falseString = getString(falseResId);

        int isAnswerResId = TranslateUtils.getStringResourceId(GameActivity.this, "is_answer", systemLanguage);
        String isAnswerString = getString(isAnswerResId);

        int pleaseResId = TranslateUtils.getStringResourceId(GameActivity.this, "you_please", systemLanguage);
        String pleaseString = getString(pleaseResId);

        if (gameMode == 1
                || (gameMode == 3 && answerOrder == 1)) {
            answer = trueString.toUpperCase();
        } else if (gameMode == 2
                || (gameMode == 3 && answerOrder == 2)) {
            answer = falseString.toUpperCase();
        }
        String alert = choose + " " + isAnswerString + " " + answer + " " + pleaseString;

        failMessageView.setText(alert);
        // Animation technique : load the animation
        final Animation animationShake = AnimationUtils.loadAnimation(GameActivity.this, R.anim.shake);
        // Animation technique : start the animation
        uiView.startAnimation(animationShake);
        failMessageView.setVisibility(View.VISIBLE);
        // delay ending animation
        animationShake.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                GameActivity.this.showWrongAnswerGameOver();
                failMessageView.setVisibility(View.GONE);
                // User Interface: Enabled all buttons in converse activity
                setButtonEnabled(aButton, true);
                setButtonEnabled(bButton, true);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }
    /**
     * Judges the pressed button against the question last shown, using questionType and
     * answerOrder from that showNextQuestion call. Options are compared by text, ignoring case,
     * against reply, so a distractor with the same text as word also counts as matching.
     */
    private void checkAnswer(View answerView) {
        Button answerButton = (Button) answerView;
        // To prevent users from pressing the button more that one times,
        // Disable 2 answer buttons
        setButtonEnabled(aButton, false);
        setButtonEnabled(bButton, false);
        String answer = "";
        TextView uiAnimated = null;
        // uiAnimated is the other option, which showWrongAnswer shakes and names. The ==
        // comparison matches because the tag and this literal are the same interned string
        // constant.
        if (answerButton.getTag() == "TAG_A") {
            answer = answerAView.getText().toString();
            uiAnimated = answerBView;
        } else {
            answer = answerBView.getText().toString();
            uiAnimated = answerAView;
        }

        PhraseSet q = questions.get(questionCount-1);
        boolean success = false;
        // Choose-true case. Types 1 and 2 accept the option whose text is word's. In types 3 and
        // 4, A (true) succeeds when word is in the question slot and B (false) when it is in the
        // answer slot, and type 5 and other values reverse that. Example: slot 0 with type 3 makes
        // A succeed.
        if (gameMode == 1 || (gameMode == 3 && answerOrder == 1)) {
            if (questionType == 1) {
                int language = MyApplication.getInstance().getSelectedLanguage();
                success = answer.equalsIgnoreCase( (language == 0) ? q.reply.english: q.reply.vietnamese );
            } else if (questionType == 2) {
                success = answer.equalsIgnoreCase(q.reply.german);
            } else if (questionType == 3) {
                if (answerButton.getTag().equals("TAG_A")) {
                    String answerResult, replyResult;
                    if (MyApplication.getInstance().getSelectedLanguage() == 0) {
                        answerResult = q.question.english;
                        replyResult = q.reply.english;
                    } else {
                        answerResult = q.question.vietnamese;
                        replyResult = q.reply.vietnamese;
                    }
                    success = answerResult.equalsIgnoreCase(replyResult);
                } else {
                    String answerResult, replyResult;
                    if (MyApplication.getInstance().getSelectedLanguage() == 0) {
                        answerResult = q.answer.english;
                        replyResult = q.reply.english;
                    } else {
                        answerResult = q.answer.vietnamese;
                        replyResult = q.reply.vietnamese;
                    }
                    success = answerResult.equalsIgnoreCase(replyResult);
                }
            } else if (questionType == 4) {
                if (answerButton.getTag().equals("TAG_A")) {
                    success = q.question.german.equalsIgnoreCase(q.reply.german);
                } else {
                    success = q.answer.german.equalsIgnoreCase(q.reply.german);
                }
            } else if (questionType == 5) {
                String answerResult, replyResult;
                if (answerButton.getTag().equals("TAG_A")) {
                    if (MyApplication.getInstance().getSelectedLanguage() == 0) {
                        answerResult = q.question.english;
                        replyResult = q.reply.english;
                    } else {
                        answerResult = q.question.vietnamese;
                        replyResult = q.reply.vietnamese;
                    }
                    success = answerResult.equalsIgnoreCase(replyResult);
                } else {
                    if (MyApplication.getInstance().getSelectedLanguage() == 0) {
                        answerResult = q.answer.english;
                        replyResult = q.reply.english;
                    } else {
                        answerResult = q.answer.vietnamese;
                        replyResult = q.reply.vietnamese;
                    }
                    success = answerResult.equalsIgnoreCase(replyResult);
                }
                success = !success;
            } else {
                success = answerButton.getTag().equals("TAG_A") ?
                        !q.question.german.equalsIgnoreCase(q.reply.german) : !q.answer.german.equalsIgnoreCase(q.reply.german);
            }
        } else if (gameMode == 2 || (gameMode == 3 && answerOrder == 2)) {
            if (questionType == 1) {
                int language = MyApplication.getInstance().getSelectedLanguage();
                success = !answer.equalsIgnoreCase( (language == 0) ? q.reply.english: q.reply.vietnamese );
            } else if (questionType == 2) {
                success = !answer.equalsIgnoreCase(q.reply.german);
            } else if (questionType == 3) {
                if (answerButton.getTag().equals("TAG_A")) {
                    String answerResult, replyResult;
                    if (MyApplication.getInstance().getSelectedLanguage() == 0) {
                        answerResult = q.question.english;
                        replyResult = q.reply.english;
                    } else {
                        answerResult = q.question.vietnamese;
                        replyResult = q.reply.vietnamese;
                    }
                    success = answerResult.equalsIgnoreCase(replyResult);
                } else {
                    String answerResult, replyResult;
                    if (MyApplication.getInstance().getSelectedLanguage() == 0) {
                        answerResult = q.answer.english;
                        replyResult = q.reply.english;
                    } else {
                        answerResult = q.answer.vietnamese;
                        replyResult = q.reply.vietnamese;
                    }
                    success = answerResult.equalsIgnoreCase(replyResult);
                }
                success = !success;
            } else if (questionType == 4) {
                if (answerButton.getTag().equals("TAG_A")) {
                    success = !q.question.german.equalsIgnoreCase(q.reply.german);
                } else {
                    success = !q.answer.german.equalsIgnoreCase(q.reply.german);
                }
            } else {
                success = answerButton.getTag().equals("TAG_A") ?
                        !q.question.german.equalsIgnoreCase(q.reply.german) : !q.answer.german.equalsIgnoreCase(q.reply.german);
            }
        }

        // A correct answer sets the mark to questionCount, moves to the next question and restarts
        // the countdown from 10.
        if (success) {
            // Play game scored sound
            if (MyApplication.getInstance().isGameMusicOn()) {
                playScoredSound();
            }
            // Update mark
            markView.setText(String.valueOf(questionCount));
            // Display Next Question
            showNextQuestion();
            // Restart timer
            startTimer(true);
            // User Interface: Enabled all buttons in converse activity
            setButtonEnabled(aButton, true);
            setButtonEnabled(bButton, true);
        } else {
            // Play game wrongAnswer sound
            if (MyApplication.getInstance().isGameMusicOn()) {
                playFailSound();
            }
            showWrongAnswer(uiAnimated);
        }
    }
    /**
     * Each call creates and starts a new MediaPlayer from the raw resource, replacing the
     * reference in soundPlayer.
     */
    private void playScoredSound() {
        soundPlayer = MediaPlayer.create(this, R.raw.scored);
        soundPlayer.start();
    }
    private void playFailSound() {
        soundPlayer = MediaPlayer.create(this, R.raw.fail);
        soundPlayer.start();
    }
    /**
     * The countdown is cancelled before the popup so it stays stopped while the game-over popup is
     * up.
     */
    private void showWrongAnswerGameOver() {
        cancelTimer();

        Button dummy = new Button(this);
        dummy.setTag("TAG_GAME_OVER_FALSE");
        showGameOverPopup(dummy);
    }
    /**
     * Advances the ad cycle: 0 becomes 1, then each call adds 5, giving 1, 6, 11, 16 and so on.
     * Every value leaves remainder 1 when divided by 5, and the values alternate odd and even, so
     * loads alternate Facebook (odd), AdMob (even), Facebook. The same parity picks which network
     * is shown at game over. This runs from onCreate and from the listener callbacks onAdClosed()
     * and onInterstitialDismissed().
     */
    private void advanceAdCycle() {
        if (adCycle == 0) {
            adCycle = 1;
        } else {
            adCycle += 5;
        }

        if (adCycle % 5 == 1) {
            if (adCycle % 2 == 0) {
                loadAdmobInterstitial();
            } else {
                loadFacebookInterstitial();
            }
        }
    }
    /**
     * Creates a new AdMob interstitial for the unit id in R.string.admob_app_interstitial and
     * starts loading it. showAdmobInterstitial shows it later only once isLoaded() is true.
     */
    private void loadAdmobInterstitial() {
        admobInterstitial = new com.google.android.gms.ads.InterstitialAd(this);
        admobInterstitial.setAdUnitId(this.getString(R.string.admob_app_interstitial));

        admobInterstitial.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());

        admobInterstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // When isRecordingEnabled() is false, the object is dropped so showAdmobInterstitial
                // takes its null path. On an even cycle, Facebook is loaded in its place.
                if (!MyApplication.getInstance().isRecordingEnabled()) {
                    admobInterstitial = null;
                    if (adCycle % 2 == 0) {
                        loadFacebookInterstitial();
                    }
                }
            }
            @Override
            public void onAdClosed() {
                admobInterstitial = null;
                advanceAdCycle();
            }
            @Override
            public void onAdLoaded() {
            }
            @Override
            public void onAdOpened() {
            }
            @Override
            public void onAdLeftApplication() {
            }
        });
    }
    /**
     * An ad that exists but has not loaded is skipped without any fallback. With no AdMob object,
     * Facebook is tried only on an even cycle, and showFacebookInterstitial falls back here only
     * on an odd one, so the two never call each other in a loop.
     */
    private void showAdmobInterstitial() {
        if (admobInterstitial != null) {
            if (admobInterstitial.isLoaded()) {
                admobInterstitial.show();
            }
        } else {
            if (adCycle % 2 == 0) {
                showFacebookInterstitial();
            }
        }
    }
    //facebook
    public void loadFacebookInterstitial() {
        String placementId = "" + getString(R.string.facebook_app_interstitial);
        facebookInterstitial = new com.facebook.ads.InterstitialAd(this, placementId);
        facebookInterstitial.setAdListener(new com.facebook.ads.InterstitialAdListener () {
            @Override
            public void onInterstitialDismissed(com.facebook.ads.Ad ad) {
                advanceAdCycle();
            }

            @Override
            public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError adError) {
                if (!MyApplication.getInstance().isRecordingEnabled()) {
                    facebookInterstitial = null;
                    // On an odd cycle, which is Facebook's, a failed load is replaced by an AdMob
                    // load.
                    if (adCycle % 2 == 1) {
                        loadAdmobInterstitial();
                    }
                }
            }

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                // The ad is shown as soon as it has loaded, without waiting for showGameOverPopup.
                if (facebookInterstitial != null) {
                    facebookInterstitial.show();
                }
            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {

            }

            @Override
            public void onLoggingImpression(com.facebook.ads.Ad ad) {

            }

            @Override
            public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {

            }
        });
        facebookInterstitial.loadAd();
    }
    /**
     * Mirrors showAdmobInterstitial: it shows only a loaded ad, and with no object it tries AdMob
     * only on an odd cycle.
     */
    private void showFacebookInterstitial() {
        if (facebookInterstitial != null) {
            if (facebookInterstitial.isAdLoaded()) {
                facebookInterstitial.show();
            }
        } else {
            if (adCycle % 2 == 1) {
                showAdmobInterstitial();
            }
        }
    }
}
