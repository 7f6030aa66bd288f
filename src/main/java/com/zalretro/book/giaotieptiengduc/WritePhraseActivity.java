/*
 * Runs a writing drill for one phrase. The screen shows the phrase's English or Vietnamese text,
 * and the learner types or dictates the German. The check button compares that input with the text
 * TranslateUtils.decryptString returns for phrase.german, ignoring case and a missing final
 * period. Changes to favorite, history and learning flags go through DatabaseManager and are then
 * broadcast with the phrase's list index. Audio comes from a bundled raw clip when one matches the
 * phrase's voice name, otherwise from a German TextToSpeech engine. Dictation uses
 * SpeechRecognizer with a language found by an ordered language-details broadcast, and ads or a
 * one-time store suggestion are chosen from a launch count.
 */
package com.zalretro.book.giaotieptiengduc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalretro.book.giaotieptiengduc.data.DatabaseManager;
import com.zalretro.book.giaotieptiengduc.listener.ReceiverListener;
import com.zalretro.book.giaotieptiengduc.model.entity.LearningData;
import com.zalretro.book.giaotieptiengduc.model.entity.Phrase;
import com.zalretro.book.giaotieptiengduc.popup2.ArrowPopupWindow;
import com.zalretro.book.giaotieptiengduc.utils.LanguageDetailsChecker;
import com.zalretro.book.giaotieptiengduc.utils.TranslateUtils;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class WritePhraseActivity extends AppCompatActivity {

    /**
     * The phrase being drilled. It is set by readIntentExtras, either directly or from
     * learningRecord.phrase, and its studyState, history and favorite fields are changed in place
     * as the handlers succeed.
     */
    Phrase phrase;
    /**
     * Position of the phrase in the caller's list. It is parsed from a string extra and sent back
     * unchanged in every update broadcast, so receivers can locate the item.
     */
    int index;
    /**
     * Non-null only when the screen was opened with LEARNING_KEY and not PHRASE_KEY; only then are
     * the isListen and isWrite flags updated and broadcast.
     */
    LearningData learningRecord;

    ImageView resultIcon;

    /**
     * Holds the player from the latest audio tap. Each tap releases the previous player, and
     * finish and onDestroy release whatever is left.
     */
    MediaPlayer mediaPlayer;
    ImageButton audioButton;

    private TextToSpeech tts;
    /**
     * Status delivered to onInit. The audio handler uses TTS only when this equals SUCCESS and
     * ttsLanguageStatus is at least LANG_AVAILABLE.
     */
    int ttsInitStatus;
    /**
     * Result of isLanguageAvailable for de-DE. Values at or above LANG_AVAILABLE mean German can
     * be spoken, with or without the country variant.
     */
    private int ttsLanguageStatus;

    EditText inputField;

    /**
     * True between startVoiceInput and stopVoiceInput. Both methods flip it rather than set it, so
     * they must alternate; the voice button keeps that order by choosing the call from this flag.
     */
    boolean listening;
    ImageButton voiceButton;
    AVLoadingIndicatorView loadingIndicator;

    /**
     * Language reported by fetchLanguageDetails. It stays null until that broadcast answers, and
     * initSpeechRecognizer then falls back to the device language.
     */
    String language;
    /**
     * Created on the first voice attempt that has the recording permission, and destroyed in
     * finish.
     */
    SpeechRecognizer speechRecognizer;
    Intent recognizerIntent;

    Button hintButton;
    /**
     * Whatever the learner had typed before a hint overwrote the field; the hint's reset task puts
     * it back 1500 ms later.
     */
    String previousInput;
    Button submitButton;

    /**
     * Future of the pending hint reset. It is set when the reset is scheduled and set back to null
     * by the reset itself.
     */
    private ScheduledFuture hintTask;
    /**
     * Future of the pending result-icon hide, cleared to null by the hide task when it runs.
     */
    private ScheduledFuture submitTask;

    // AdMob
    private AdView admobBanner;
    private com.google.android.gms.ads.InterstitialAd mAdmobInterstitialAd;

    // Facebook
    private com.facebook.ads.AdView adView;
    private com.facebook.ads.InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_phrase);

        // readIntentExtras must run first, because setupViews reads phrase at once for the main
        // text and again in every handler.
        readIntentExtras();
        setupViews();
        logSelectContentEvent();
    }

    /**
     * Logs one analytics SELECT_CONTENT event per creation, with a fixed item id and name for this
     * screen.
     */
    private void logSelectContentEvent() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "id-" + "goto_write");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Goto write");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "link");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * The Bundle under EXTRA_KEY must hold INDEX_ITEM_KEY as a decimal string and either
     * PHRASE_KEY or LEARNING_KEY, and PHRASE_KEY wins when both are present. With neither key,
     * phrase stays null and setupViews fails on its first read of it. A non-numeric index throws
     * NumberFormatException.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        Bundle extras = intent.getBundleExtra("EXTRA_KEY");
        index = Integer.parseInt(extras.getString("INDEX_ITEM_KEY"));
        if (extras.containsKey("PHRASE_KEY")) {
            phrase = (Phrase)extras.getSerializable("PHRASE_KEY");
        } else if (extras.containsKey("LEARNING_KEY")) {
            learningRecord = (LearningData)extras.getSerializable("LEARNING_KEY");
            phrase = learningRecord.phrase;
        }
    }

    private void setupViews() {
        TextView headerTitle = (TextView) findViewById(R.id.textView_title_detail);
        int selectedLanguage = MyApplication.getInstance().getSelectedLanguage();
        // Strings are looked up by base name and selected language through TranslateUtils, so one
        // base name yields the localized resource.
        headerTitle.setText(getString(TranslateUtils.getStringResourceId(this, "title_write_help", selectedLanguage)));

        ImageButton backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // An active dictation is stopped first by clicking the voice button, which
                    // runs stopVoiceInput and flips listening back.
                    if (listening) {
                        voiceButton.performClick();
                    }
                    finish();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        TextView mainText = (TextView) findViewById(R.id.mainText);
        // Language 0 shows the English text; any other value shows the Vietnamese text.
        mainText.setText(selectedLanguage == 0 ? phrase.english : phrase.vietnamese);

        inputField = (EditText) findViewById(R.id.tf_write_phrase);

        resultIcon = (ImageView) findViewById(R.id.icon_result_test);

        audioButton = (ImageButton) findViewById(R.id.audioButton_write);
        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context c = WritePhraseActivity.this;

                boolean voiceAvailable = false;
                if (phrase.voice != null && phrase.voice.length() > 0) {
                    // The raw resource name is the phrase's voice name after
                    // TranslateUtils.addFemaleSuffix. A null or empty voice skips the lookup and
                    // goes straight to the TTS check.
                    String voice = TranslateUtils.addFemaleSuffix(phrase.voice);

                    // getIdentifier returns 0 when no raw resource has that name, and then no player
                    // is made (create would throw). That null is what decides between bundled audio
                    // and TTS. The previous tap's player is released first.
                    int resId = c.getResources().getIdentifier(voice, "raw", c.getPackageName());
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                    }
                    mediaPlayer = resId != 0 ? MediaPlayer.create(c, resId) : null;
                    voiceAvailable = (mediaPlayer != null);
                }

                if (voiceAvailable) {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }

                    // studyState 1 and the on icon mark the phrase as playing. The completion
                    // listener sets both back.
                    phrase.studyState = 1;
                    audioButton.setImageDrawable(ContextCompat.getDrawable(audioButton.getContext(), R.drawable.speak_small_on));
                    // The in-memory history flag changes only when DatabaseManager returns a
                    // non-negative result.
                    if (DatabaseManager.setHistory(WritePhraseActivity.this, phrase, 1) >= 0) {
                        phrase.history = 1;
                    }

                    // The resource is looked up again and a fresh player is created, replacing the
                    // one made above for the availability check.
                    String voice = TranslateUtils.addFemaleSuffix(phrase.voice);
                    int resId = getResources().getIdentifier(voice, "raw", getPackageName());
                    mediaPlayer.release();
                    mediaPlayer = MediaPlayer.create(WritePhraseActivity.this, resId);
                    mediaPlayer.setLooping(false);
                    mediaPlayer.start();

                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            phrase.studyState = 0;
                            audioButton.setImageDrawable(ContextCompat.getDrawable(audioButton.getContext(), R.drawable.speak_small_off));
                        }
                    });

                    // Returning false from onError makes MediaPlayer also call the completion
                    // listener, so the icon and studyState reset after playback errors as well.
                    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            return false;
                        }
                    });

                    TranslateUtils.applyStateFlags(6, 0);
                } else if (ttsInitStatus == TextToSpeech.SUCCESS && ttsLanguageStatus >= TextToSpeech.LANG_AVAILABLE) {
                    phrase.studyState = 1;
                    audioButton.setImageDrawable(ContextCompat.getDrawable(audioButton.getContext(), R.drawable.speak_small_on));

                    // History is written only while it is still 0, so repeated taps do not rewrite
                    // it.
                    if (phrase.history == 0) {
                        if (DatabaseManager.setHistory(MyApplication.getInstance().getAppContext(), phrase, 1) >= 0) {
                            phrase.history = 1;
                        }
                    }

                    // The listen flag is set once per learning record. The UPDATE_LEARNING_LISTEN
                    // broadcast goes out only when the database update returns a non-negative
                    // result.
                    if (learningRecord != null && learningRecord.isListen == 0) {
                        learningRecord.isListen = 1;
                        if (DatabaseManager.updateLearningListened(getBaseContext(), learningRecord) >= 0) {
                            broadcastLearningUpdate(index, learningRecord, "UPDATE_LEARNING_LISTEN_BROADCAST_KEY");
                        }
                    }

                    String text = TranslateUtils.decryptString(phrase.german);
                    // The icon returns to off when this utterance's onDone runs resetAudioButton.
                    speakText(text);

                    TranslateUtils.applyStateFlags(0, 0);
                } else {
                    // With neither a bundled clip nor usable German TTS, the user is offered the
                    // engine install.
                    showTtsSetupDialog();
                }
            }
        });

        final ImageButton favoriteButton = (ImageButton) findViewById(R.id.favoriteButton_write);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between 0 and 1. The in-memory flag and the icon change only after
                // setFavorite returns a non-negative result, so a failed write leaves the screen
                // as it was.
                int favorite = (phrase.favorite == 0 ? 1 : 0);
                if (DatabaseManager.setFavorite(MyApplication.getInstance().getAppContext(), phrase, favorite) >= 0) {
                    phrase.favorite = favorite;
                    int iconId = phrase.favorite == 1 ? R.drawable.favorite_small_on : R.drawable.favorite_small_off;
                    favoriteButton.setImageDrawable(ContextCompat.getDrawable(favoriteButton.getContext(), iconId));

                    TranslateUtils.applyStateFlags(6, 1);

                    // Sends the updated phrase with its index, so any receiver registered for this
                    // action can refresh that item.
                    broadcastPhraseUpdate(index, phrase, "UPDATE_FAVORITE_PHRASE_BROADCAST_KEY");
                }
            }
        });

        ImageButton clearButton = (ImageButton) findViewById(R.id.clearButton_write);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputField.setText("");
            }
        });

        loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.avindicator_write);
        voiceButton = (ImageButton) findViewById(R.id.voiceButton_write);
        voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // listening decides between start and stop. The indicator changes at once, before
                // any permission check or result.
                if (!listening) {
                    loadingIndicator.setVisibility(View.VISIBLE);
                    startVoiceInput();
                } else {
                    loadingIndicator.setVisibility(View.INVISIBLE);
                    stopVoiceInput();
                }
            }
        });

        warningButton = (ImageButton) findViewById(R.id.warningButton_write);
        // The warning is visible only until isNetworkConnected reports true.
        if (MyApplication.getInstance().isNetworkConnected()) {
            warningButton.setVisibility(View.GONE);
        } else {
            warningButton.setVisibility(View.VISIBLE);
        }
        warningButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The connection is checked again on each tap. Once online, the warning hides and
                // dictation starts as if the voice button had been tapped.
                boolean speakable = MyApplication.getInstance().isNetworkConnected();
                if (speakable) {
                    warningButton.setVisibility(View.GONE);
                    voiceButton.performClick();
                } else {
                    int selectedLanguage = MyApplication.getInstance().getSelectedLanguage();
                    String title = getString(TranslateUtils.getStringResourceId(WritePhraseActivity.this, "title_speech_regcornize", selectedLanguage));
                    String message = getString(TranslateUtils.getStringResourceId(WritePhraseActivity.this, "title_check_internet_connection", selectedLanguage));

                    ArrowPopupWindow popupWindow = new ArrowPopupWindow(WritePhraseActivity.this);
                    LayoutInflater inflater = LayoutInflater.from(WritePhraseActivity.this);
                    View contentView = inflater.inflate(R.layout.popup_warning, null);
                    TextView contentText = (TextView) contentView.findViewById(R.id.tvContent);
                    // Title and message share one popup, separated by the platform line separator,
                    // and the arrow popup is placed to the left of the button.
                    contentText.setText(title + System.getProperty("line.separator") + message);
                    popupWindow.setContent(contentView);
                    popupWindow.showAtGravity(v, Gravity.LEFT, 0.0F);
                }
            }
        });

        // Both calls are asynchronous. Their results arrive later through callbacks into
        // ttsInitStatus, ttsLanguageStatus and language.
        initTextToSpeech();
        fetchLanguageDetails();

        hintButton = (Button) findViewById(R.id.hintButton_write);
        hintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current typing is saved so the hint does not lose it.
                previousInput = inputField.getText().toString();

                String text = TranslateUtils.decryptString(phrase.german);
                inputField.setText(text);
                // The field and both buttons are locked while the answer shows, so the revealed
                // text can't be edited or submitted. The reset task unlocks them.
                inputField.setFocusable(false);
                inputField.setFocusableInTouchMode(false);

                hintButton.setClickable(false);
                submitButton.setClickable(false);

                // A one-thread scheduler runs the reset 1500 ms later. Calling shutdown right
                // after scheduling still lets that delayed task run, because the executor's
                // default policy keeps existing delayed tasks, and the thread can end once the
                // task is done.
                ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
                hintTask = scheduler.schedule(resetTask, 1500, TimeUnit.MILLISECONDS);
                scheduler.shutdown();
            }

            Runnable resetTask = new Runnable() {
                @Override
                public void run() {
                    // The scheduler thread must not touch views, so the restore is posted to the
                    // UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            inputField.setText(previousInput);
                            inputField.setFocusable(true);
                            inputField.setFocusableInTouchMode(true);

                            hintButton.setClickable(true);
                            submitButton.setClickable(true);

                            hintTask = null;
                        }
                    });
                }
            };
        });

        submitButton = (Button) findViewById(R.id.submitButton_write);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input is trimmed before the empty check, so whitespace-only input counts as
                // empty and shows the localized prompt toast.
                String inputText = inputField.getText().toString().trim();
                if (inputText.length() == 0) {
                    int selectedLanguage = MyApplication.getInstance().getSelectedLanguage();
                    String text = getString(TranslateUtils.getStringResourceId(WritePhraseActivity.this, "title_input_chinese", selectedLanguage));
                    Toast.makeText(getBaseContext(), text, Toast.LENGTH_SHORT).show();
                } else {
                    // Both sides are lowercased, and the input also matches with a period
                    // appended. Example: expected "Guten Tag." becomes "guten tag."; typed " Guten
                    // tag " trims to "guten tag", which fails as is but matches once "." is added.
                    inputText = inputText.toLowerCase();
                    String inputWithPeriod = inputText + ".";

                    String equalText = TranslateUtils.decryptString(phrase.german).toLowerCase();
                    boolean compareResult = (inputText.equals(equalText)) || (inputWithPeriod.equals(equalText));
                    if (!compareResult) {
                        resultIcon.setImageDrawable(ContextCompat.getDrawable(resultIcon.getContext(), R.drawable.icon_false));
                    } else {
                        resultIcon.setImageDrawable(ContextCompat.getDrawable(resultIcon.getContext(), R.drawable.icon_true));

                        // isWrite goes to 1 only on a correct answer and only once. The
                        // UPDATE_LEARNING_WRITE broadcast needs a non-negative update result.
                        if (learningRecord != null && learningRecord.isWrite == 0) {
                            learningRecord.isWrite = 1;
                            if (DatabaseManager.updateLearningWritten(getBaseContext(), learningRecord) >= 0) {
                                broadcastLearningUpdate(index, learningRecord, "UPDATE_LEARNING_WRITE_BROADCAST_KEY");
                            }
                        }
                    }

                    // The icon stays visible for 1500 ms, and the input stays editable meanwhile,
                    // unlike during a hint. Each submit schedules its own hide on a new scheduler.
                    resultIcon.setVisibility(View.VISIBLE);
                    ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
                    submitTask = scheduler.schedule(resetTask, 1500, TimeUnit.MILLISECONDS);
                    scheduler.shutdown();
                }
            }

            Runnable resetTask = new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resultIcon.setVisibility(View.GONE);
                            submitTask = null;
                        }
                    });
                }
            };
        });

        // Button captions and the field hint are localized the same way as the header.
        String hintTitle = getString(TranslateUtils.getStringResourceId(this, "title_hint", selectedLanguage));
        String checkTitle = getString(TranslateUtils.getStringResourceId(this, "title_check", selectedLanguage));
        String hereTitle = getString(TranslateUtils.getStringResourceId(this, "title_search_here", selectedLanguage));
        hintButton.setText(hintTitle);
        submitButton.setText(checkTitle);
        inputField.setHint(hereTitle);

        // Ads and promotions run only when isRecordingEnabled is false. Each such opening first
        // adds one to the launch count, so the checks below see the new value.
        if (!MyApplication.getInstance().isRecordingEnabled()) {
            MyApplication.getInstance().incrementLaunchCount();

            loadFacebookBanner();

            // Interstitial or promotion depending on the launch count
            if (MyApplication.getInstance().getLaunchCount() % 12 == 5) {
                loadAdmobInterstitial();
            } else if (!MyApplication.getInstance().isSuggestionShown() && MyApplication.getInstance().getLaunchCount() > 0 && MyApplication.getInstance().getLaunchCount() % 9 == 0) {
                // The flag is set before anything is shown, so this branch is skipped for as long
                // as isSuggestionShown returns true, even if the user picks Later.
                MyApplication.getInstance().setSuggestionShown(true);
                if (MyApplication.getInstance().isPremium()) {
                    final String url = MyApplication.getInstance().getCurrentBook();
                    // The dialog appears only when isPackageEnabled reports false for the package
                    // from getCurrentBook.
                    if (!TranslateUtils.isPackageEnabled(url, this.getPackageManager())) {
                        String strTitle = getString(TranslateUtils.getStringResourceId(this, "title_suggestion", selectedLanguage));
                        String strMessage = getString(TranslateUtils.getStringResourceId(this, "message", selectedLanguage));
                        String strOK = getString(TranslateUtils.getStringResourceId(this, "title_ok", selectedLanguage));
                        String strLater = getString(TranslateUtils.getStringResourceId(this, "title_later", selectedLanguage));
                        new AlertDialog.Builder(this).setTitle(strMessage).setMessage(strTitle).setCancelable(false)
                                .setPositiveButton(strOK, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try{
                                            // The market link is tried first. If no app handles
                                            // it, the web store link for the same package is
                                            // opened.
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TranslateUtils.getMarketUrl(url))));
                                        }catch (android.content.ActivityNotFoundException anfe){
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TranslateUtils.getPlayStoreUrl(url))));
                                        }
                                    }
                                }).setNegativeButton(strLater, null).show();
                    }
                } else {
                    // Non-premium users get ApplicationActivity instead, with ADS_TYPE_KEY 2
                    // inside the usual EXTRA_KEY bundle.
                    Intent intent = new Intent(WritePhraseActivity.this, ApplicationActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("ADS_TYPE_KEY", 2);
                    intent.putExtra("EXTRA_KEY", bundle);
                    startActivity(intent);
                }
            }

        }
    }

    /**
     * Assigned in setupViews; its own click listener reads it to hide itself.
     */
    ImageButton warningButton;

    /**
     * Builds the EXTRA_KEY bundle layout that readIntentExtras consumes: LEARNING_KEY plus the
     * index as a string. It then sends a broadcast whose action names the change, either the
     * listen update or the write update.
     */
    public void broadcastLearningUpdate(int index, LearningData learningData, String action) {
        Bundle extras = new Bundle();
        extras.putSerializable("LEARNING_KEY", learningData);
        extras.putString("INDEX_ITEM_KEY", String.valueOf(index));
        Intent intent = new Intent(action);
        intent.putExtra("EXTRA_KEY", extras);
        sendBroadcast(intent);
    }

    /**
     * Phrase counterpart of broadcastLearningUpdate, used here for favorite changes; PHRASE_KEY
     * carries the phrase.
     */
    public void broadcastPhraseUpdate(int index, Phrase phrase, String action) {
        Bundle extras = new Bundle();
        extras.putSerializable("PHRASE_KEY", phrase);
        extras.putString("INDEX_ITEM_KEY", String.valueOf(index));
        Intent intent = new Intent(action);
        intent.putExtra("EXTRA_KEY", extras);
        sendBroadcast(intent);
    }

    /**
     * Binds to the engine package "com.google.android.tts". onInit arrives later, and only a
     * SUCCESS status with German available sets the language and the progress listener.
     */
    public void initTextToSpeech() {
        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                ttsInitStatus = status;
                if (status == TextToSpeech.SUCCESS) {
                    // onDestroy may already have set tts to null by the time onInit runs.
                    if (tts != null) {
                        Locale loc = new Locale("de", "DE");
                        ttsLanguageStatus = tts.isLanguageAvailable(loc);
                        if (ttsLanguageStatus >= TextToSpeech.LANG_AVAILABLE) {
                            tts.setLanguage(loc);

                            // Only onDone does any work. It resets the audio button through
                            // runOnUiThread, because progress callbacks arrive off the main
                            // thread.
                            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                                @Override
                                public void onStart(String s) {
                                    Log.d("", "onStart ( utteranceId :" + s + " ) ");
                                }

                                @Override
                                public void onError(String s) {
                                    Log.d("", "onError ( utteranceId :" + s + " ) ");
                                }

                                @Override
                                public void onDone(String s) {
                                    Log.d("", "onDone ( utteranceId :" + s + " ) ");

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            resetAudioButton();
                                        }
                                    });
                                }
                            });
                        }
                    }
                }
            }
        }, "com.google.android.tts");
    }

    /**
     * Install opens the TTS engine's store page and Later only dismisses. setCancelable(false)
     * means one of the two must be chosen.
     */
    private void showTtsSetupDialog() {
        int selectedLanguage = MyApplication.getInstance().getSelectedLanguage();
        String message = getString(TranslateUtils.getStringResourceId(this, "alert_setup_tts", selectedLanguage));
        String strInstall = getString(TranslateUtils.getStringResourceId(this, "title_install", selectedLanguage));
        String strLater = getString(TranslateUtils.getStringResourceId(this, "title_later", selectedLanguage));
        new AlertDialog.Builder(this).setMessage(message).setCancelable(false)
                .setPositiveButton(strInstall, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openTtsInstall();
                    }
                }).setNegativeButton(strLater, null).show();
    }

    /**
     * Same fallback as the suggestion dialog: the market link first, then the web store link if no
     * activity handles it.
     */
    private void openTtsInstall() {
        try{
            String url = "com.google.android.tts";
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TranslateUtils.getMarketUrl(url))));
        }catch (android.content.ActivityNotFoundException anfe){
            String url = "com.google.android.tts";
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TranslateUtils.getPlayStoreUrl(url))));
        }
    }

    /**
     * QUEUE_FLUSH drops any utterance still playing, so a repeated tap restarts speech. With this
     * params-map form, the progress listener receives callbacks only for utterances that carry an
     * utterance id.
     */
    private void speakText(String text) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "smsmessage");
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, map);
    }

    /**
     * Ends the playing state by setting studyState to 0 and showing the off icon. TTS onDone calls
     * it on the UI thread.
     */
    public void resetAudioButton() {
        phrase.studyState = 0;
        audioButton.setImageDrawable(ContextCompat.getDrawable(audioButton.getContext(), R.drawable.speak_small_off));
        TranslateUtils.applyStateFlags(6, 0);
    }

    /**
     * Sends an ordered broadcast for recognizer language details, with LanguageDetailsChecker as
     * the final receiver. Its listener stores what getSupportedLanguage reports for de-DE. The
     * answer is asynchronous, so language may still be null when dictation starts.
     */
    void fetchLanguageDetails() {
        Intent i = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
        sendOrderedBroadcast(i, null, new LanguageDetailsChecker(new ReceiverListener() {
            @Override
            public void onReceiverRegistered(BroadcastReceiver receiver) {
                Locale loc = new Locale("de", "DE");
                language = ((LanguageDetailsChecker)receiver).getSupportedLanguage(loc);
            }
        }), null, Activity.RESULT_OK, null, null);
    }

    void initSpeechRecognizer() {
        // Built only once, so a language that arrives later never reaches an existing recognizer
        // or its intent.
        if (speechRecognizer == null) {
            String appLanguage = language;
            if (appLanguage == null) {
                appLanguage = Locale.getDefault().getLanguage();
            }

            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
            speechRecognizer.setRecognitionListener(new SpeechResultListener());

            recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, appLanguage);
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, appLanguage);
            // Web-search model with up to three candidates; onResults keeps only the first.
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        }
    }

    /**
     * Returns true, and makes sure the recognizer exists, when recording is allowed. Below API 23
     * there is no runtime check. On API 23+ without the grant, it requests RECORD_AUDIO with
     * request code 527 and returns false, so startListening skips this attempt.
     */
    boolean checkRecordPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // The rationale toast appears only when the system asks for one, typically after
                // an earlier denial.
                if (shouldShowRequestPermissionRationale(android.Manifest.permission.RECORD_AUDIO)) {
                    Toast.makeText(this, "App required access to audio", Toast.LENGTH_SHORT).show();
                }
                requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO},
                        527);
                return false;
            } else {
                //Permission already granted
                initSpeechRecognizer();
                return true;
            }
        } else {
            //Version can't handle permission
            initSpeechRecognizer();
            return true;
        }
    }

    /**
     * A true result from checkRecordPermission also means speechRecognizer and recognizerIntent
     * have been built.
     */
    void startListening() {
        if (checkRecordPermission()) {
            speechRecognizer.startListening(recognizerIntent);
        }
    }

    /**
     * If the recognizer was never created, for example because permission was missing, stopping
     * does nothing.
     */
    void stopListening() {
        if (speechRecognizer != null) {
            speechRecognizer.stopListening();
        }
    }

    /**
     * listening flips even when startListening did nothing for lack of permission, so the next
     * voice tap takes the stop branch.
     */
    void startVoiceInput() {
        loadingIndicator.show();
        startListening();
        listening = !listening;
    }

    void stopVoiceInput() {
        loadingIndicator.hide();
        stopListening();
        listening = !listening;
    }

    /**
     * Recognizer callbacks. Every method only logs, except onResults.
     */
    public class SpeechResultListener implements RecognitionListener {
        @Override
        public void onReadyForSpeech(Bundle params) {
            Log.d("MyStt3Activity", "onReadyForSpeech");
        }
        @Override
        public void onBeginningOfSpeech() {
            Log.d("MyStt3Activity", "onBeginningOfSpeech");
        }
        @Override
        public void onRmsChanged(float rmsdB) {
            Log.d("MyStt3Activity", "onRmsChanged");
        }
        @Override
        public void onBufferReceived(byte[] buffer) {
            Log.d("MyStt3Activity", "onBufferReceived");
        }
        @Override
        public void onEndOfSpeech() {
            Log.d("MyStt3Activity", "onEndofSpeech");
        }
        @Override
        public void onError(int error) {
            Log.d("MyStt3Activity", "error " + error);
        }
        @Override
        public void onResults(final Bundle results) {
            // Results are posted to the UI thread before the field is changed.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String recognizedText = "";
                    Log.d("MyStt3Activity", "onResults " + results);
                    // The loop appends the first entry and breaks, so only the top candidate
                    // reaches the field. An empty list sets the field to "".
                    ArrayList data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    for (int i = 0; i < data.size(); i++)
                    {
                        Log.d("MyStt3Activity", "result " + data.get(i));
                        recognizedText += data.get(i);
                        break;
                    }

                    inputField.setText(recognizedText);
                    // Ends the session and flips listening back to false.
                    stopVoiceInput();
                }
            });
        }
        @Override
        public void onPartialResults(Bundle partialResults) {
            Log.d("MyStt3Activity", "onPartialResults");
        }
        @Override
        public void onEvent(int eventType, Bundle params) {
            Log.d("MyStt3Activity", "onEvent " + eventType);
        }
    }

    /**
     * Shows the AdMob interstitial as soon as it loads. On load failure the Facebook interstitial
     * is tried, and a Facebook error in turn shows a StartApp ad.
     */
    private void loadAdmobInterstitial() {
        mAdmobInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        mAdmobInterstitialAd.setAdUnitId(getString(R.string.admob_app_interstitial));

        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        mAdmobInterstitialAd.loadAd(adRequest);
        mAdmobInterstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                // Tests for null because onDestroy clears the field, so a load that finishes late
                // shows nothing.
                if(mAdmobInterstitialAd != null && mAdmobInterstitialAd.isLoaded()) {
                    mAdmobInterstitialAd.show();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                loadFacebookInterstitial();
            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdClosed() {

            }
        });
    }

    public void loadFacebookInterstitial() {
        String fbPlacement = "" + getString(R.string.facebook_app_interstitial);
        interstitialAd = new com.facebook.ads.InterstitialAd(this, fbPlacement);
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError error) {
                // StartApp
                StartAppAd.showAd(WritePhraseActivity.this);
            }

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                // The interstitial is shown as soon as it loads.
                interstitialAd.show();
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

            @Override
            public void onInterstitialDismissed(com.facebook.ads.Ad ad) {

            }
        });
        interstitialAd.loadAd();
    }

    /**
     * Called only after the Facebook banner fails. The AdMob view becomes visible on load and is
     * set to GONE on failure.
     */
    private void loadAdmobBanner() {
        admobBanner = (AdView) findViewById(R.id.banner_container_admob);

        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        admobBanner.loadAd(adRequest);
        admobBanner.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                // The null checks make callbacks that arrive after onDestroy clears the field do
                // nothing.
                if (null != admobBanner) admobBanner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                if (null != admobBanner) admobBanner.setVisibility(View.GONE);
            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdClosed() {

            }
        });
    }

    /**
     * The Facebook banner, 50 dp high, is tried first and added to its container before loading.
     * On error, loadAdmobBanner is tried instead.
     */
    private void loadFacebookBanner() {
        String fbPlacement = "" + getString(R.string.facebook_app_banner);
        adView = new com.facebook.ads.AdView(this, fbPlacement, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
        adView.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError error) {
                loadAdmobBanner();
            }

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {

            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {

            }

            @Override
            public void onLoggingImpression(com.facebook.ads.Ad ad) {

            }
        });
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container_facebook);
        // Add the ad view to your activity layout
        adContainer.addView(adView);
        // Request an ad
        adView.loadAd();
    }

    /**
     * Releases the recognizer and the player when leaving through finish, including the
     * back-button path, before the base finish runs.
     */
    @Override
    public void finish() {
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
            speechRecognizer = null;
        }

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        super.finish();
    }

    @Override
    public void onDestroy () {
        // The progress listener is removed before stop, so no onDone callback reaches the views of
        // a destroyed activity. shutdown then releases the engine.
        if (tts != null) {
            tts.setOnUtteranceProgressListener(null);
            tts.stop();
            tts.shutdown();
            tts = null;
        }

        // Covers a destroy that did not pass through finish.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // The AdMob listeners test these fields for null, so clearing them here makes late load
        // callbacks skip showing or resizing ads.
        if (mAdmobInterstitialAd != null) {
            mAdmobInterstitialAd = null;
        }

        if (interstitialAd != null) {
            interstitialAd = null;
        }

        if (adView != null) {
            adView = null;
        }

        if (admobBanner != null) {
            admobBanner = null;
        }

        super.onDestroy();
    }
}
