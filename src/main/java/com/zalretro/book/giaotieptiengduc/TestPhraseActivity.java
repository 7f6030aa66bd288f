/*
 * Runs a multiple-choice test over phrases. Each question places one correct phrase among three
 * distractors drawn from a larger random pool. The user picks answers and plays audio through the
 * adapter, and results are counted from the priority marks left on the phrases. onCreate builds
 * the questions before setupViews hands that same list to the adapter, so later rebuilds only need
 * a refresh. A row's audio comes from a raw female-voice clip or, failing that, German
 * text-to-speech, with playingIndex tracking the one active row. setupViews also picks banner and
 * interstitial ads from a launch counter, and each ad network falls back to another when it fails.
 */
package com.zalretro.book.giaotieptiengduc;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalretro.book.giaotieptiengduc.adapter.TestPhraseAdapter;
import com.zalretro.book.giaotieptiengduc.data.DatabaseManager;
import com.zalretro.book.giaotieptiengduc.model.entity.LearningData;
import com.zalretro.book.giaotieptiengduc.model.entity.Phrase;
import com.zalretro.book.giaotieptiengduc.model.entity.PhraseSet;
import com.zalretro.book.giaotieptiengduc.listener.ViewTapListener;
import com.zalretro.book.giaotieptiengduc.utils.TranslateUtils;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.startapp.android.publish.adsCommon.StartAppAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Acts as the click listener for the back button, the menu button and both popup rows, and as the
 * adapter's tap listener through onAudioClick.
 */
public class TestPhraseActivity extends AppCompatActivity implements View.OnClickListener, ViewTapListener {

    RecyclerView recyclerView;
    TestPhraseAdapter adapter;
    PopupWindow popupMenu;

    /**
     * Random phrases that supply the distractors. There are four per question, so every question
     * can draw three distinct distractors that no other question uses.
     */
    ArrayList<Phrase> phrasePool;
    /**
     * True only when the intent bundle carries ARRAY_LEARNING_KEY; the correct phrases then come
     * from learningWords instead of the database.
     */
    boolean learningMode;
    ArrayList<LearningData> learningWords;

    /**
     * The list the adapter shows. It is cleared and refilled in place and never replaced, so the
     * adapter's reference stays valid across rebuilds.
     */
    ArrayList<PhraseSet> questions;
    MediaPlayer mediaPlayer;
    /**
     * Position of the row whose audio is playing, or -1 when none is.
     */
    int playingIndex;

    /**
     * Set by countResults: totalCount becomes the number of questions, and the other two are
     * recounted from zero on every call.
     */
    int totalCount;
    int correctCount;
    int wrongCount;

    // for text To Speech
    private TextToSpeech tts;
    /**
     * Written by the engine's init callback and read by onAudioClick to decide whether speech can
     * be used.
     */
    public int ttsInitStatus, ttsLanguageStatus;

    // for AdMob banner
    private AdView admobBanner;
    // for AdMob interstitial
    private InterstitialAd admobInterstitial;

    // for Facebook banner
    private com.facebook.ads.AdView facebookBanner;
    // for Facebook interstitial
    private com.facebook.ads.InterstitialAd facebookInterstitial;

    /**
     * Pool indexes already used as distractors in the current build, stored as strings, so no two
     * questions share a distractor.
     */
    ArrayList<String> usedIndexes = new ArrayList<>();
    /**
     * The correct phrase of each question, in question order, so question i is built from element
     * i.
     */
    ArrayList<Phrase> selectedPhrases;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_phrase);

        // Must run before setupViews, which passes the questions list to the adapter. The adapter
        // starts with the built questions, and countResults later needs that adapter.
        loadLearningData();
        setupViews();

        logTestOpened();
    }

    /**
     * Logs a select-content analytics event with a fixed item id, name and content type each time
     * the test screen opens.
     */
    private void logTestOpened() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "id-goto_testword");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Goto Test word");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "link");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    private void loadLearningData() {
        Intent intent = getIntent();
        // Learning words arrive as a serializable list inside the bundle stored under EXTRA_KEY.
        Bundle bundle = intent.getBundleExtra("EXTRA_KEY");
        if (bundle != null) {
            if (bundle.containsKey("ARRAY_LEARNING_KEY")) {
                learningMode = true;
                learningWords = (ArrayList<LearningData>) bundle.getSerializable("ARRAY_LEARNING_KEY");
            }
        }

        // -1 marks that no row is playing yet.
        playingIndex = -1;

        questions = new ArrayList<>();

        // Outside learning mode there are always 10 questions. In learning mode the learning count
        // is raised to at least 10, then capped at the size of the word list. A count of 5 with 6
        // words gives 6 questions; a count of 25 with 40 words gives 25.
        int questionCount = 10;
        if (learningMode) {
            questionCount = MyApplication.getInstance().getLearningCount();
            if (questionCount <= 10) {
                questionCount = 10;
            }
            if (questionCount > learningWords.size()) {
                questionCount = learningWords.size();
            }
        }
        // Four pool phrases per question leave room for three distinct distractors each; for
        // example, 10 questions use 30 of the 40 pool entries.
        int phraseCount = questionCount * 4;
        phrasePool = DatabaseManager.getRandomPhrasesExcluding(getBaseContext(), -1, 0, phraseCount, null);
        buildQuestions();
    }

    private void buildQuestions() {
        // Both lists are cleared so a reset starts empty and every pool index can be chosen again
        // as a distractor.
        questions.clear();
        usedIndexes.clear();

        // The count is worked out as in loadLearningData, so it matches the pool sized there. The
        // first questionCount learning words are then taken in list order.
        if (learningMode) {
            int questionCount = MyApplication.getInstance().getLearningCount();
            if (questionCount <= 10) {
                questionCount = 10;
            }
            if (questionCount > learningWords.size()) {
                questionCount = learningWords.size();
            }
            ArrayList<Phrase> phrases = new ArrayList<>();
            for (int i = 0; i < questionCount; i++) {
                phrases.add(learningWords.get(i).phrase);
            }
            selectedPhrases = new ArrayList<>(phrases);
        } else {
            // Outside learning mode a fresh random set of 10 is drawn on every build, so a reset
            // gives new questions.
            selectedPhrases = DatabaseManager.getRandomPhrasesExcluding(getBaseContext(), -1, 0, 10, null);
        }

        for (int i = 0; i < selectedPhrases.size(); i++) {
            Phrase phrase = selectedPhrases.get(i);
            PhraseSet set = createQuestion(phrase);
            questions.add(set);
        }
    }

    /**
     * Builds one question around the correct phrase. It picks three distractor pool indexes, puts
     * the correct phrase in one of four randomly chosen slots and fills the other three with the
     * distractors.
     */
    private PhraseSet createQuestion(Phrase phrase) {
        // Setting priority to -1 clears any answer mark from an earlier run, since the same Phrase
        // objects are reused when the test is rebuilt.
        phrase.priority = -1;
        ArrayList<String> indexes = new ArrayList<>();
        // Each draw retries until the pool phrase has a phraseId different from the correct one
        // and its index is not yet in usedIndexes. This leaves exactly one slot matching the
        // correct phrase, which countResults relies on.
        for (int i = 0; i < 3; i++) {
            int randomIndex = TranslateUtils.randomNumber() % phrasePool.size();
            Phrase anotherPhrase = phrasePool.get(randomIndex);
            while (phrase.phraseId == anotherPhrase.phraseId || TranslateUtils.containsString(usedIndexes, String.valueOf(randomIndex)) == true) {
                randomIndex = TranslateUtils.randomNumber() % phrasePool.size();
                anotherPhrase = phrasePool.get(randomIndex);
            }
            // Distractors also lose any old mark, because pool phrases are shared by every
            // rebuild.
            anotherPhrase.priority = -1;
            usedIndexes.add(String.valueOf(randomIndex));
            // indexes keeps this question's three picks in draw order, while usedIndexes keeps
            // them for the whole build.
            indexes.add(String.valueOf(randomIndex));
        }
        PhraseSet set = new PhraseSet();
        set.unitId = 1;
        // greeting is the phrase onAudioClick plays and reply is the one countResults matches
        // against; both are the correct phrase.
        set.greeting = phrase;
        set.reply = phrase;
        // number chooses the correct phrase's slot, and the distractors fill the remaining slots
        // in draw order. For example, 2 puts the correct phrase in dialogue, the first pick in
        // question, the second in answer and the third in example.
        int number = TranslateUtils.randomNumber() % 4;
        if (number == 0) {
            set.question = phrase;
            int answerIndex = Integer.parseInt(indexes.get(0));
            set.answer = phrasePool.get(answerIndex);
            int dialogIndex = Integer.parseInt(indexes.get(1));
            set.dialogue = phrasePool.get(dialogIndex);
            int exampleIndex = Integer.parseInt(indexes.get(2));
            set.example = phrasePool.get(exampleIndex);
        } else if (number == 1) {
            set.answer = phrase;
            int questionIndex = Integer.parseInt(indexes.get(0));
            set.question = phrasePool.get(questionIndex);
            int dialogIndex = Integer.parseInt(indexes.get(1));
            set.dialogue = phrasePool.get(dialogIndex);
            int exampleIndex = Integer.parseInt(indexes.get(2));
            set.example = phrasePool.get(exampleIndex);
        } else if (number == 2) {
            set.dialogue = phrase;
            int questionIndex = Integer.parseInt(indexes.get(0));
            set.question = phrasePool.get(questionIndex);
            int answerIndex = Integer.parseInt(indexes.get(1));
            set.answer = phrasePool.get(answerIndex);
            int exampleIndex = Integer.parseInt(indexes.get(2));
            set.example = phrasePool.get(exampleIndex);
        } else if (number == 3) {
            set.example = phrase;
            int questionIndex = Integer.parseInt(indexes.get(0));
            set.question = phrasePool.get(questionIndex);
            int answerIndex = Integer.parseInt(indexes.get(1));
            set.answer = phrasePool.get(answerIndex);
            int dialogIndex = Integer.parseInt(indexes.get(2));
            set.dialogue = phrasePool.get(dialogIndex);
        }
        // The result is one more than the remainder modulo 3; a random value of 7 gives 7 % 3 + 1
        // = 2.
        set.score = TranslateUtils.randomNumber() % 3 + 1;
        return set;
    }

    /**
     * Tallies results from the priority marks on each question's four slots, then rewrites those
     * marks so the adapter can show right and wrong choices.
     */
    private void countResults() {
        // Only the correct slot matches reply, so each question adds exactly one to correctCount
        // or wrongCount, and the two always sum to totalCount.
        totalCount = questions.size();
        correctCount = 0;
        wrongCount = 0;
        for (int i = 0; i < questions.size(); i++) {
            PhraseSet set = questions.get(i);
            // j walks the slots in the order question, answer, dialogue, example.
            for (int j = 0; j < 4; j++) {
                Phrase phrase = null;
                if (j == 0) {
                    phrase = set.question;
                } else if (j == 1) {
                    phrase = set.answer;
                } else if (j == 2) {
                    phrase = set.dialogue;
                } else {
                    phrase = set.example;
                }
                // reply always holds the correct phrase, so the slot whose phraseId matches it is
                // the right choice. A correct slot without the 1000 mark (or the 1001 of an earlier
                // count) counts as wrong, so unanswered questions count as wrong too. For example,
                // 10 questions with 7 correct slots marked give 7 right and 3 wrong.
                if (phrase.phraseId == set.reply.phraseId) {
                    if (phrase.priority == 1000 || phrase.priority == 1001) {
                        correctCount++;
                    } else {
                        wrongCount++;
                    }
                    // The 1000 mark is consumed here. A right pick becomes 1001 and the correct
                    // slot of a wrong or missing pick 1003, so a later count gives the same result;
                    // a 1000 on any other slot becomes 1002, before the adapter is refreshed.
                    phrase.priority = phrase.priority == 1000 || phrase.priority == 1001 ? 1001 : 1003;
                } else {
                    if (phrase.priority == 1000) {
                        phrase.priority = 1002;
                    }
                }
            }
        }
        // Every row is redrawn with the rewritten marks.
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows the counts in a non-cancelable dialog whose OK button only closes it, so the test
     * stays open and can still be changed.
     */
    private void showResultDialog() {
        countResults();

        // Each label is looked up by name for the selected language and then loaded as a string
        // resource.
        int language = MyApplication.getInstance().getSelectedLanguage();
        int int_number_question = TranslateUtils.getStringResourceId(this, "number_question", language);
        String txt_number_question = getString(int_number_question);
        int int_number_answer_true = TranslateUtils.getStringResourceId(this, "number_answer_true", language);
        String txt_number_answer_true = getString(int_number_answer_true);
        int int_number_answer_false = TranslateUtils.getStringResourceId(this, "number_answer_false", language);
        String txt_number_answer_false = getString(int_number_answer_false);
        int int_message = TranslateUtils.getStringResourceId(this, "message", language);
        String txt_message = getString(int_message);
        int int_title_ok = TranslateUtils.getStringResourceId(this, "title_ok", language);
        String txt_title_ok = getString(int_title_ok);
        // The message has three lines, and each line is a label followed directly by its number.
        String msg = "" + txt_number_question + totalCount + "\n" +
                txt_number_answer_true + correctCount + "\n" +
                txt_number_answer_false + wrongCount;
        new AlertDialog.Builder(TestPhraseActivity.this).setTitle(txt_message).setMessage(msg).setCancelable(false)
                .setPositiveButton(txt_title_ok, null)
                .show();
    }

    /**
     * Wires the header buttons, the localized title and the list. It then decides which ads or
     * suggestion to show and starts the speech engine.
     */
    private void setupViews() {

        // set up button back
        ImageButton backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(this);

        // set up view title
        TextView viewTitle = (TextView) findViewById(R.id.textView_testPhraseview);
        int language = MyApplication.getInstance().getSelectedLanguage();
        int int_title_check = TranslateUtils.getStringResourceId(this, "title_check", language);
        String txt_title_check = getString(int_title_check);
        viewTitle.setText(txt_title_check);

        // set up menu button & event
        ImageButton menuButton = (ImageButton) findViewById(R.id.menuButton_test);
        menuButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.Recycler_TestPhrase);
        recyclerView.setHasFixedSize(true);
        recyclerView.setVerticalScrollBarEnabled(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter keeps a reference to questions, so buildQuestions followed by
        // notifyDataSetChanged is enough to show a new test.
        adapter = new TestPhraseAdapter(this, questions);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);


        // Display Admob ads or Facebook ads
        if (MyApplication.getInstance().isRecordingEnabled() == false) {
            // The counter is raised once per opening of this screen, before any of the checks
            // below read it.
            MyApplication.getInstance().incrementLaunchCount();

            // Display Facebook or Admob banner
            if (MyApplication.getInstance().getLaunchCount() % 2 == 0) {
                loadFacebookBanner();
            } else {
                loadAdmobBanner();
            }

            // Display Admob ads & Facebook ads
            if (MyApplication.getInstance().getLaunchCount() % 12 == 5) {
                loadAdmobInterstitial();
            } else if ((MyApplication.getInstance().isSuggestionShown() == false) && (MyApplication.getInstance().getLaunchCount() > 0) && (MyApplication.getInstance().getLaunchCount() % 9 == 0)) {
                // The flag is set before anything is shown, so this branch runs at most once while
                // the stored flag stays set.
                MyApplication.getInstance().setSuggestionShown(true);
                if (MyApplication.getInstance().isPremium() == true) {
                    final String currentBook = MyApplication.getInstance().getCurrentBook();
                    // Nothing is shown when the package named by currentBook is already enabled on
                    // the device.
                    if (TranslateUtils.isPackageEnabled(currentBook, this.getPackageManager())) {

                    } else {
                        int int_title_suggestion = TranslateUtils.getStringResourceId(this, "title_suggestion", language);
                        String txt_title_suggestion = getString(int_title_suggestion);
                        int int_message = TranslateUtils.getStringResourceId(this, "message", language);
                        String txt_message = getString(int_message);
                        int int_title_ok = TranslateUtils.getStringResourceId(this, "title_ok", language);
                        String txt_title_ok = getString(int_title_ok);
                        int int_title_later = TranslateUtils.getStringResourceId(this, "title_later", language);
                        String txt_title_later = getString(int_title_later);

                        new AlertDialog.Builder(this).setTitle(txt_message).setMessage(txt_title_suggestion).setCancelable(false)

                                .setPositiveButton(txt_title_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The market URL is tried first; if no activity can open
                                        // it, the store web URL for the same package is opened
                                        // instead.
                                        try {
                                            Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(TranslateUtils.getMarketUrl(currentBook)));
                                            startActivity(playStoreIntent);
                                        } catch (ActivityNotFoundException anfe) {
                                            Intent otherStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(TranslateUtils.getPlayStoreUrl(currentBook)));
                                            startActivity(otherStoreIntent);
                                        }
                                    }
                                })
                                .setNegativeButton(txt_title_later, null)
                                .show();
                    }
                } else {
                    // Otherwise ApplicationActivity is started with ADS_TYPE_KEY 2 inside an
                    // EXTRA_KEY bundle, the same layout this activity reads from its own intent.
                    Intent intent = new Intent(this, ApplicationActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("ADS_TYPE_KEY", 2);
                    intent.putExtra("EXTRA_KEY", bundle);
                    startActivity(intent);
                }
            }
        }

        // The engine starts asynchronously, and its init callback fills ttsInitStatus and
        // ttsLanguageStatus.
        initTts();
    }

    /**
     * Asks whether to leave the test. On confirmation it counts the results and shows them, and
     * that dialog's OK closes the activity. Later just dismisses the question.
     */
    private void showExitDialog(final View button) {
        int language = MyApplication.getInstance().getSelectedLanguage();
        int int_confirm_out_game = TranslateUtils.getStringResourceId(this, "confirm_out_game", language);
        String txt_confirm_out_game = getString(int_confirm_out_game);
        int int_confirm_stop_game = TranslateUtils.getStringResourceId(this, "confirm_stop_game", language);
        String txt_confirm_stop_game = getString(int_confirm_stop_game);
        int int_message = TranslateUtils.getStringResourceId(this, "message", language);
        final String txt_message = getString(int_message);
        int int_title_ok = TranslateUtils.getStringResourceId(this, "title_ok", language);
        final String txt_title_ok = getString(int_title_ok);
        int int_title_later = TranslateUtils.getStringResourceId(this, "title_later", language);
        String txt_title_later = getString(int_title_later);
        final int int_number_question = TranslateUtils.getStringResourceId(this, "number_question", language);
        final String txt_number_question = getString(int_number_question);
        final int int_number_answer_true = TranslateUtils.getStringResourceId(this, "number_answer_true", language);
        final String txt_number_answer_true = getString(int_number_answer_true);
        final int int_number_answer_false = TranslateUtils.getStringResourceId(this, "number_answer_false", language);
        final String txt_number_answer_false = getString(int_number_answer_false);

        // A null button selects the leave-game text, and any view selects the stop-game text.
        String msg = button == null ? txt_confirm_out_game : txt_confirm_stop_game;
        new AlertDialog.Builder(TestPhraseActivity.this).setTitle(txt_message).setMessage(msg).setCancelable(false)
                .setPositiveButton(txt_title_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Counting happens only after the user confirms, so choosing later leaves
                        // the answer marks untouched.
                        countResults();

                        String resultMessage = "" + txt_number_question + totalCount + "\n" +
                                txt_number_answer_true + correctCount + "\n" +
                                txt_number_answer_false + wrongCount;

                        new AlertDialog.Builder(TestPhraseActivity.this).setTitle(txt_message).setMessage(resultMessage).setCancelable(false)
                                .setPositiveButton(txt_title_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .show();
                    }
                })
                .setNegativeButton(txt_title_later, null)
                .show();

    }

    /**
     * Dispatches by view id. The popup rows reach here because showPopupMenu registers this same
     * listener on them.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backButton:
                // An exception while building the dialogs is printed and the activity stays open.
                try {
                    showExitDialog(v);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.menuButton_test:
                showPopupMenu(v);
                break;
            case R.id.view_menu_test_check:
                // These rows can only be clicked after showPopupMenu has created popupMenu, so
                // dismiss always has a popup to close.
                showResultDialog();
                popupMenu.dismiss();
                break;
            case R.id.view_menu_test_reset: {
                // The rebuild refills the shared questions list in place. Learning mode keeps the
                // same words with new distractors and slots, while normal mode draws new phrases.
                buildQuestions();
                adapter.notifyDataSetChanged();
                popupMenu.dismiss();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Creates the menu popup on first use and reuses it afterwards. Each time, it is shown just
     * below the tapped button's position on screen.
     */
    private void showPopupMenu(View v) {
        if (popupMenu == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            View view = layoutInflater.inflate(R.layout.popupwindow_menu_testphrase, null);
            LinearLayout menuButton_check = (LinearLayout) view.findViewById(R.id.view_menu_test_check);
            menuButton_check.setOnClickListener(this);
            LinearLayout menuButton_reset = (LinearLayout) view.findViewById(R.id.view_menu_test_reset);
            menuButton_reset.setOnClickListener(this);

            TextView txtMenu1 = (TextView) view.findViewById(R.id.tv_menu1);
            TextView txtMenu2 = (TextView) view.findViewById(R.id.tv_menu2);

            int language = MyApplication.getInstance().getSelectedLanguage();
            int int_title_check_result = TranslateUtils.getStringResourceId(this, "title_check_result", language);
            String txt_title_check_result = getString(int_title_check_result);
            int int_title_re_test = TranslateUtils.getStringResourceId(this, "title_re_test", language);
            String txt_title_re_test = getString(int_title_re_test);

            txtMenu1.setText(txt_title_check_result);
            txtMenu2.setText(txt_title_re_test);

            popupMenu = new PopupWindow(this);
            popupMenu.setContentView(view);
            popupMenu.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            popupMenu.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            popupMenu.setFocusable(true);
            popupMenu.setBackgroundDrawable(new BitmapDrawable());
        }

        int[] location = new int[2];
        v.getLocationOnScreen(location);
        Point point = new Point();
        point.x = location[0];
        point.y = location[1];
        // 50dp in pixels for the current density. At density 3 that is 150 px, so a button at
        // screen y 120 opens the menu at y 270.
        int marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, this.getResources().getDisplayMetrics());
        int xPos = point.x;
        int yPos = point.y + marginTop;
        popupMenu.showAtLocation(v, Gravity.NO_GRAVITY, xPos, yPos);
    }

    @Override
    public void onAudioClick(View view, int position) {
        if (playingIndex >= 0) {
            // A playing row is only reset when its index still lies inside the list.
            if (questions.size() > 0 && playingIndex < questions.size()) {
                finishCurrentPlay(view);
                // The same row tapped again releases the player, stops speech, clears the index
                // and returns without starting anything.
                if (position == playingIndex) {
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                        }
                        mediaPlayer.release();
                    }
                    if (tts != null) {
                        if (tts.isSpeaking()) {
                            tts.stop();
                        }
                    }
                    mediaPlayer = null;
                    playingIndex = -1;
                    return;
                }
            }
        }

        playingIndex = position;
        // Audio always comes from greeting, which createQuestion sets to the correct phrase.
        PhraseSet set = questions.get(position);
        Phrase phrase = set.greeting;
        boolean hasFemaleVoice = false;
        // This first create only tests whether the female clip exists as a raw resource, after
        // the previous row's player is released. A missing name (id 0) is not passed to
        // MediaPlayer.create, which returns null when it cannot open the resource. The player
        // actually used is created again below.
        if ((phrase.voice != null) && (phrase.voice.length() > 0)) {
            String voice = TranslateUtils.addFemaleSuffix(phrase.voice);
            int resId = getResources().getIdentifier(voice, "raw", getPackageName());
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = resId != 0 ? MediaPlayer.create(this, resId) : null;
            if (mediaPlayer != null) {
                hasFemaleVoice = true;
            }
        }
        if (hasFemaleVoice == true) {
            playingIndex = position;
            // studyState 1 marks the row as playing. Without a button view, the row is redrawn
            // through the adapter instead.
            phrase.studyState = 1;
            if (view != null) {
                final ImageButton button = (ImageButton) view;
                button.setImageDrawable(ContextCompat.getDrawable(button.getContext(), R.drawable.speak_small_on));
            } else {
                adapter.notifyItemChanged(playingIndex);
            }

            // The phrase's history flag is set only when DatabaseManager.setHistory returns a
            // non-negative value.
            if (DatabaseManager.setHistory(this, phrase, 1) >= 0) {
                phrase.history = 1;
            }

            String voice = TranslateUtils.addFemaleSuffix(phrase.voice);
            int resId = getResources().getIdentifier(voice, "raw", getPackageName());

            if (tts != null) {
                if (tts.isSpeaking()) {
                    tts.stop();
                }
            }
            // The player from the resource check above is released and replaced by a fresh one for
            // the same clip before playback starts.
            mediaPlayer.release();
            mediaPlayer = MediaPlayer.create(this, resId);
            // Looping follows the app's repeat setting. A looping player does not report
            // completion, so with repeat on the row stays marked until it is tapped again.
            if (MyApplication.getInstance().isRepeatEnabled()) {
                mediaPlayer.setLooping(true);
            } else {
                mediaPlayer.setLooping(false);
            }
            mediaPlayer.start();
            // On completion resetPlayback restores the row's icon and clears playingIndex.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    resetPlayback(view);
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning false from an error callback makes MediaPlayer call the completion
                    // listener, so an error also resets the row.
                    return false;
                }
            });
        } else {
            // Without a clip, speech is used only when the engine reported success and the German
            // locale status is LANG_AVAILABLE or higher.
            if (ttsInitStatus == TextToSpeech.SUCCESS && ttsLanguageStatus >= TextToSpeech.LANG_AVAILABLE) {
                playingIndex = position;
                phrase.studyState = 1;
                if (view != null) {
                    final ImageButton button = (ImageButton) view;
                    button.setImageDrawable(ContextCompat.getDrawable(button.getContext(), R.drawable.speak_small_on));
                } else {
                    adapter.notifyItemChanged(playingIndex);
                }

                if (DatabaseManager.setHistory(this, phrase, 1) >= 0) {
                    phrase.history = 1;
                }

                if (tts != null) {
                    if (tts.isSpeaking()) {
                        tts.stop();
                    }
                }
                // Any player from an earlier row is stopped so its clip does not overlap the
                // speech.
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                }

                // The phrase's german field is passed through TranslateUtils.decryptString before
                // it is spoken.
                String speakText = TranslateUtils.decryptString(phrase.german);
                speakText(speakText);
            } else {
                // With neither a clip nor a usable speech engine, the user is offered the engine
                // install instead.
                showTtsInstallDialog();
            }
        }
    }

    /**
     * Creates an engine bound to com.google.android.tts. Once the engine reports success, it is
     * switched to German if that locale is available, and a listener resets the row when an
     * utterance finishes.
     */
    public void initTts() {
        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                ttsInitStatus = status;
                if (status == TextToSpeech.SUCCESS) {
                    // tts can still be null here if onDestroy ran before the engine finished
                    // starting.
                    if (tts != null) {
                        Locale locale = new Locale("de", "DE");
                        // The status is stored even when the locale is unavailable, so
                        // onAudioClick can refuse speech and offer the install.
                        ttsLanguageStatus = tts.isLanguageAvailable(locale);
                        // LANG_AVAILABLE, LANG_COUNTRY_AVAILABLE and LANG_COUNTRY_VAR_AVAILABLE
                        // (0 to 2) enable speech here and in onAudioClick.
                        if (ttsLanguageStatus >= TextToSpeech.LANG_AVAILABLE) {
                            tts.setLanguage(locale);
                            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                                @Override
                                public void onStart(String utteranceId) {

                                }

                                @Override
                                public void onDone(String utteranceId) {
                                    // Utterance callbacks arrive off the main thread, so the
                                    // reset, which updates views, is posted to the UI thread. A
                                    // null view makes it redraw the row through the adapter.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            resetPlayback(null);
                                        }
                                    });
                                }

                                @Override
                                public void onError(String utteranceId) {
                                }
                            });
                        }
                    }
                }
            }
        }, "com.google.android.tts");
    }

    private void showTtsInstallDialog() {
        int language = MyApplication.getInstance().getSelectedLanguage();
        int int_alert_setup_tts = TranslateUtils.getStringResourceId(this, "alert_setup_tts", language);
        String txt_alert_setup_tts = getString(int_alert_setup_tts);
        int int_title_install = TranslateUtils.getStringResourceId(this, "title_install", language);
        String txt_title_install = getString(int_title_install);
        int int_title_later = TranslateUtils.getStringResourceId(this, "title_later", language);
        String txt_title_later = getString(int_title_later);
        // Non-cancelable prompt. Install opens the engine's store page, and later only closes the
        // dialog.
        new AlertDialog.Builder(this).setMessage(txt_alert_setup_tts).setCancelable(false)

                .setPositiveButton(txt_title_install, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openTtsInstall();
                    }
                })

                .setNegativeButton(txt_title_later, null)
                .show();
    }

    private void openTtsInstall() {
        // Tries the market URL first and falls back to the store web URL when no activity can
        // handle it.
        try {
            Intent installVoice = new Intent(Intent.ACTION_VIEW, Uri.parse(TranslateUtils.getMarketUrl("com.google.android.tts")));
            startActivity(installVoice);
        } catch (ActivityNotFoundException e) {
            Intent installVoice = new Intent(Intent.ACTION_VIEW, Uri.parse(TranslateUtils.getPlayStoreUrl("com.google.android.tts")));
            startActivity(installVoice);
        }
    }

    /**
     * Acts only while a row is marked playing; both media completion and speech completion end
     * here.
     */
    private void resetPlayback(View v) {
        if (playingIndex >= 0) {
            finishCurrentPlay(v);
            playingIndex = -1;
        }
    }

    private void speakText(String text) {
        HashMap<String, String> params = new HashMap<String, String>();
        // The utterance id lets the engine report progress to the listener set in initTts, and
        // QUEUE_FLUSH drops anything still queued.
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "smsmessage");
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
    }

    /**
     * Returns the playing row to its idle look without changing playingIndex; each caller clears
     * or replaces the index itself.
     */
    public void finishCurrentPlay(View v) {
        if (playingIndex >= 0) {
            // The index is checked against the current list size before the question is read.
            if (playingIndex < questions.size()) {
                PhraseSet set = questions.get(playingIndex);
                Phrase phrase = set.greeting;
                phrase.studyState = 0;
                if (v != null) {
                    final ImageButton button = (ImageButton) v;
                    button.setImageDrawable(ContextCompat.getDrawable(button.getContext(), R.drawable.speak_small_off));
                } else {
                    adapter.notifyItemChanged(playingIndex);
                }
            }
        }
    }

    /**
     * Creates a banner 50dp high, adds it to its layout container and requests an ad. A load error
     * tries the AdMob banner instead.
     */
    private void loadFacebookBanner() {
        String placementId = "";
        placementId = placementId + getString(R.string.facebook_app_banner);
        facebookBanner = new com.facebook.ads.AdView(this, placementId, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
        facebookBanner.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError adError) {
                // Ad error callback
                if (MyApplication.getInstance().getLaunchCount() % 2 == 0) {
                    loadAdmobBanner();
                }
            }

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                // Ad loaded callback
            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(com.facebook.ads.Ad ad) {
                // Ad impression logged callback
            }
        });

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container_facebook);

        // Add the ad view to your activity layout
        adContainer.addView(facebookBanner);

        // Request an ad
        facebookBanner.loadAd();
    }


    /**
     * Loads the AdMob banner already in the layout; it is hidden when loading fails and shown once
     * an ad arrives.
     */
    private void loadAdmobBanner() {
        admobBanner = (AdView) findViewById(R.id.banner_container_admob);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        admobBanner.loadAd(adRequest);
        admobBanner.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(int error) {
                if (admobBanner != null) {
                    admobBanner.setVisibility(View.GONE);
                }
                // An odd count means AdMob was the first choice, so only then does its failure try
                // the Facebook banner.
                if (MyApplication.getInstance().getLaunchCount() % 2 == 1) {
                    loadFacebookBanner();
                }
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLoaded() {
                if (admobBanner != null) {
                    admobBanner.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Requests an AdMob interstitial and shows it as soon as it loads; a load failure hands over
     * to the Facebook interstitial.
     */
    private void loadAdmobInterstitial() {
        admobInterstitial = new InterstitialAd(this);
        admobInterstitial.setAdUnitId(getString(R.string.admob_app_interstitial));


        AdRequest adRequest = new AdRequest.Builder()
                .build();
        admobInterstitial.loadAd(adRequest);


        admobInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (admobInterstitial.isLoaded()) {
                    admobInterstitial.show();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                loadFacebookInterstitial();
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClosed() {
            }
        });
    }

    /**
     * Requests a Facebook interstitial and shows it on load; on error a StartApp ad is shown
     * instead, the last step of the chain.
     */
    public void loadFacebookInterstitial() {
        String placementId = "";
        placementId = placementId + getString(R.string.facebook_app_interstitial);
        facebookInterstitial = new com.facebook.ads.InterstitialAd(this, placementId);
        facebookInterstitial.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {
                // Interstitial displayed callback
            }

            @Override
            public void onInterstitialDismissed(com.facebook.ads.Ad ad) {
                // Interstitial dismissed callback
            }

            @Override
            public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError adError) {
                // Ad error callback
                StartAppAd.showAd(TestPhraseActivity.this);
            }

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                // Show the ad when it's loaded
                facebookInterstitial.show();
            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(com.facebook.ads.Ad ad) {
                // Ad impression logged callback
            }
        });

        // Load a new interstitial.
        facebookInterstitial.loadAd();
    }

    @Override
    public void onDestroy() {
        // The utterance listener is cleared before stopping, so no completion callback posts a
        // reset after teardown. shutdown releases the engine, and the media player is released
        // too, while the ad references are only dropped.
        if (tts != null) {
            tts.setOnUtteranceProgressListener(null);
            tts.stop();
            tts.shutdown();
            tts = null;
        }

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (admobInterstitial != null) {
            admobInterstitial = null;
        }

        if (facebookInterstitial != null) {
            facebookInterstitial = null;
        }

        if (facebookBanner != null) {
            facebookBanner = null;
        }

        if (admobBanner != null) {
            admobBanner = null;
        }
        super.onDestroy();
    }
}
