/*
 * Shows the game-mode menu: a list whose rows launch a game mode, and whose rows swipe open to
 * reveal share and leaderboard buttons. It also handles Google Play Games sign-in, plays looping
 * menu music and runs a chain of ad networks. Sign-in first runs silently and falls back to an
 * interactive flow whose result returns through onActivityResult. A successful sign-in creates the
 * leaderboard and player clients, and the share, rank and score paths test those clients for null.
 * Launching a mode registers a local broadcast receiver that toggles music and accepts posted
 * scores; a posted score sets scorePending, so onResume then refreshes that mode's row. Row
 * positions 0, 1 and 2 pair throughout with the true, false and true-or-false leaderboards and
 * with the index 0, 1, 2 passed to TranslateUtils.saveLeaderboardScore.
 */
package com.zalretro.book.giaotieptiengduc;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalretro.book.giaotieptiengduc.adapter.MenuAdapter;
import com.zalretro.book.giaotieptiengduc.utils.TranslateUtils;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.swipe.touch.ActivityTouchListener;
import com.swipe.touch.RecyclerTouchListener;

/**
 * Takes three callback roles: view clicks for the back and account buttons, MenuAdapter item
 * clicks that launch a mode, and the RecyclerTouchListener helper role that receives an
 * activity-wide touch listener.
 */
public class GameMenuActivity extends AppCompatActivity implements View.OnClickListener,
                                                 MenuAdapter.OnItemClickListener,
                                                 RecyclerTouchListener.RecyclerTouchListenerHelper {
    RecyclerView recyclerView;
    MenuAdapter adapter;
    private RecyclerTouchListener itemTouchListener;
    private ActivityTouchListener touchListener;
    /**
     * Row of the mode last launched from onItemClick. It stays -1 until a mode is opened, and
     * onResume uses it to choose which row and leaderboard to refresh after a score arrives.
     */
    int selectedIndex = -1;
    ImageButton accountButton;
    PopupWindow loginPopup;
    CardView signInCard;
    CardView logoutCard;
    TextView accountMessage;
    /**
     * Set in onSignedIn, either from the Play Games player or from a random number when that
     * lookup fails. Incoming scores are saved locally only while it is non-null and non-empty.
     */
    String playerId;
    String playerName;
    /**
     * Created on the first mode launch. While it is null, onResume and onDestroy skip the
     * receiver, so a non-null value also marks that the receiver has been registered at least
     * once.
     */
    IntentFilter intentFilter;
    MediaPlayer mediaPlayer;
    /**
     * Turns true after the first completed player lookup shows the account popup. Later lookups
     * reopen the popup only when it last showed the signed-out layout.
     */
    boolean initialized = false;
    /**
     * Set by the receiver when a score is submitted. onResume consumes it once: it refreshes the
     * selected row and then clears it.
     */
    boolean scorePending = false;
    private AdView admobBannerView;
    private InterstitialAd admobInterstitial;
    private com.facebook.ads.AdView facebookBannerAd;
    private com.facebook.ads.InterstitialAd facebookInterstitialAd;
    private PlayersClient playersClient;
    private LeaderboardsClient leaderboardsClient;
    private GoogleSignInClient signInClient;

    /**
     * Listens only after a mode has been launched, because onItemClick performs the first
     * registration. It handles two actions: switching the menu music on or off, and recording a
     * finished game's score.
     */
    public BroadcastReceiver musicScoreReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ON_OFF_MUSIC_GAME_BROADCAST_KEY")) {
                // A missing extra defaults to true, so a music broadcast without the flag starts
                // playback. playMusic and pauseMusic both check isPlaying, so repeated broadcasts
                // do not restart or re-pause the track.
                if (intent.getBooleanExtra("ON_OFF_MUSIC_GAME_KEY", true)) {
                    playMusic();
                } else {
                    pauseMusic();
                }
            } else if (intent.getAction().equals("SAVE_SCORE_GAME_BROADCAST_KEY")) {
                // Without a signed-in leaderboard client, the score broadcast is dropped entirely:
                // nothing is submitted, nothing is saved locally and scorePending stays false.
                if (leaderboardsClient != null) {
                    long scoreToSave = intent.getLongExtra("SCORE_IDENTIFIER", 0L);
                    String leaderboardId = intent.getStringExtra("LEADER_BOARD_IDENTIFIER");
                    leaderboardsClient.submitScore(leaderboardId, scoreToSave);
                    // The refresh is deferred to onResume, when the menu is visible again, rather
                    // than run while the game screen is in front.
                    scorePending = true;

                    // Maps the leaderboard id back to the row index that the load methods also
                    // use. For example, an id equal to the false leaderboard gives 1, and any id
                    // matching neither the true nor the false board gives 2.
                    int modeCompleted = 1;
                    if (leaderboardId.equals(getString(R.string.leaderboard_true_leaderborad))) {
                        modeCompleted = 0;
                    } else if (leaderboardId.equals(getString(R.string.leaderboard_false_leaderborad))) {
                        modeCompleted = 1;
                    } else {
                        modeCompleted = 2;
                    }

                    // The cast to int keeps only the low 32 bits of the long score. The -1 is
                    // passed where the load methods pass a real rank, because a rank is not known
                    // until the leaderboard is reloaded.
                    if (playerId != null && playerId.length() > 0) {
                        TranslateUtils.saveLeaderboardScore(playerId, modeCompleted, (int) scoreToSave, -1, GameMenuActivity.this);
                    }
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_menu);

        prepareData();
        initViews();
    }

    private void initViews() {
        //back button
        ImageButton backHomeImageButton = (ImageButton) findViewById(R.id.backButton);
        backHomeImageButton.setOnClickListener(this);

        //set title
        TextView titleText = (TextView) findViewById(R.id.textView_title_detail);

        // Every user-visible string in this activity is looked up the same way: a key name plus
        // the selected language id resolves to a resource id through TranslateUtils, and getString
        // then reads that resource.
        int languageId = MyApplication.getInstance().getSelectedLanguage();
        String titleLangString = getString(TranslateUtils.getStringResourceId(GameMenuActivity.this, "text_choose_mode", languageId));
        titleText.setText(titleLangString);

        // the main google account login button
        accountButton = (ImageButton) findViewById(R.id.accountButton);
        accountButton.setOnClickListener(this);

        //login client enable
        signInClient = GoogleSignIn.getClient(GameMenuActivity.this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                        .build());
        // Must run after signInClient is assigned above, because trySilentSignIn and the
        // interactive fallback both call through that field.
        trySilentSignIn();

        recyclerView = (RecyclerView) findViewById(R.id.Recycler_GameMenu);
        recyclerView.setHasFixedSize(true);
        recyclerView.setVerticalScrollBarEnabled(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(GameMenuActivity.this);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter reports taps through onItemClick, which is where modes are launched. The
        // row-click callbacks on the swipe listener below are left empty.
        adapter = new MenuAdapter(GameMenuActivity.this);
        adapter.setListener(this);

        recyclerView.setAdapter(adapter);

        // Gives each row a foreground view (rowFG) that slides over a background view (rowBG).
        // Taps on the background's share or rank button arrive in onSwipeOptionClicked with the
        // button id and the row position.
        itemTouchListener = new RecyclerTouchListener(GameMenuActivity.this, recyclerView);
        itemTouchListener
                .setClickable(new RecyclerTouchListener.OnRowClickListener() {
                    @Override
                    public void onRowClicked(int position) {

                    }

                    @Override
                    public void onViewClicked(int position, int direction) {

                    }
                }).setLongClickable(true, new RecyclerTouchListener.OnRowLongClickListener() {
            @Override
            public void onRowLongClicked(int direction) {

            }
        })
                .setSwipeOptionViews(R.id.btnshare_BG, R.id.btnRank_BG)
                .setSwipeable(R.id.rowFG, R.id.rowBG, new RecyclerTouchListener.OnSwipeOptionsClickListener() {
                    @Override
                    public void onSwipeOptionClicked(int viewId, int position) {

                        // Share picks the stored score and rank for the swiped row. A position
                        // outside 0 to 2 leaves the score at 0, so it ends in the zero-score
                        // dialog instead of a share.
                        if (viewId == R.id.btnshare_BG) {
                            int iScoreCompleted = 0;
                            int iRankCompleted = 0;
                            if (position == 0) {
                                iScoreCompleted = MyApplication.getInstance().getChooseTrueScore();
                                iRankCompleted = MyApplication.getInstance().getChooseTrueRank();
                            } else if (position == 1) {
                                iScoreCompleted = MyApplication.getInstance().getChooseFalseScore();
                                iRankCompleted = MyApplication.getInstance().getChooseFalseRank();
                            } else if (position == 2) {
                                iScoreCompleted = MyApplication.getInstance().getTrueOrFalseScore();
                                iRankCompleted = MyApplication.getInstance().getTrueOrFalseRank();
                            }
                            // Sharing requires a positive stored score. With a score of 0, the
                            // user gets a dialog built from the title_share_error_zero text
                            // instead.
                            if (iScoreCompleted > 0) {
                                int languageId = MyApplication.getInstance().getSelectedLanguage();
                                String meString = getString(TranslateUtils.getStringResourceId(GameMenuActivity.this, "me", languageId));
                                String shareGameTitle = getString(TranslateUtils.getStringResourceId(GameMenuActivity.this, "title_share_game", languageId));
                                String scoreTitle = getString(TranslateUtils.getStringResourceId(GameMenuActivity.this, "title_score", languageId));
                                String rankTitle = getString(TranslateUtils.getStringResourceId(GameMenuActivity.this, "title_rank", languageId));
                                String installAppTitle = getString(TranslateUtils.getStringResourceId(GameMenuActivity.this, "title_install_together", languageId));
                                String shareAppTitle = getString(TranslateUtils.getStringResourceId(GameMenuActivity.this, "title_share_app", languageId));

                                // When no player name is stored, the localized word for "me" is
                                // used in the message in its place.
                                String nameToShow = MyApplication.getInstance().getPlayerName();
                                if (nameToShow.length() == 0) {
                                    nameToShow = meString;
                                }
                                // Joins the localized titles with the values. For example, score
                                // 120 and rank 3 produce the share title plus the name, then a new
                                // line with the score title and 120, then the rank title and 3,
                                // then the install prompt and the store link for this package.
                                String shareMessageString = shareGameTitle + nameToShow + ".\n" + scoreTitle + iScoreCompleted + ".\n " + rankTitle + iRankCompleted + ".\n " + installAppTitle + "\n" + TranslateUtils.getPlayStoreUrl(getPackageName());

                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "\n\n");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessageString);

                                Intent shareIntent = Intent.createChooser(sendIntent, shareAppTitle);
                                // Sent through a chooser with request code 5001. onActivityResult
                                // only acts on code 9001, so this result is ignored.
                                startActivityForResult(shareIntent, 5001);
                            } else {
                                //show dialog
                                int languageIdNew = MyApplication.getInstance().getSelectedLanguage();
                                String errorShareTitle = getString(TranslateUtils.getStringResourceId(GameMenuActivity.this, "title_share_error_zero", languageIdNew));
                                String dialogTitleErrorString = getString(TranslateUtils.getStringResourceId(GameMenuActivity.this, "message", languageIdNew));
                                String okButtonString = getString(TranslateUtils.getStringResourceId(GameMenuActivity.this, "title_ok", languageIdNew));
                                new AlertDialog.Builder(GameMenuActivity.this)
                                        .setTitle(dialogTitleErrorString)
                                        .setMessage(errorShareTitle)
                                        .setCancelable(false)
                                        .setPositiveButton(okButtonString, null)
                                        .show();
                            }
                        } else if (viewId == R.id.btnRank_BG) {
                            //start leader board
                            if (leaderboardsClient != null) {
                                // Each swiped row opens its own leaderboard screen. Any position
                                // above 2 opens nothing.
                                if (position == 0) {
                                    //mode 1
                                    showLeaderboard(getString(R.string.leaderboard_true_leaderborad));
                                } else if (position == 1) {
                                    //mode 2
                                    showLeaderboard(getString(R.string.leaderboard_false_leaderborad));
                                } else if (position == 2) {
                                    //mode 3
                                    showLeaderboard(getString(R.string.leaderboard_true_false_leaderborad));
                                }
                            } else {
                                //login needed
                                int languageIdNew = MyApplication.getInstance().getSelectedLanguage();
                                // Shown when the leaderboard client is null, meaning the user is
                                // not signed in or sign-in failed and clearGameClients ran.
                                String dialogTitleShareErrorString = getString(TranslateUtils.getStringResourceId(GameMenuActivity.this, "title_share_error_connect", languageIdNew));
                                String dialogTitleErrorString = getString(TranslateUtils.getStringResourceId(GameMenuActivity.this, "message", languageIdNew));
                                String okButtonString = getString(TranslateUtils.getStringResourceId(GameMenuActivity.this, "title_ok", languageIdNew));
                                new AlertDialog.Builder(GameMenuActivity.this)
                                        .setTitle(dialogTitleErrorString)
                                        .setMessage(dialogTitleShareErrorString)
                                        .setCancelable(false)
                                        .setPositiveButton(okButtonString, null)
                                        .show();
                            }
                        }
                    }
                });

        // Posting to the main looper creates the MediaPlayer after onCreate's current work
        // finishes. Music then starts only when the app-wide game music setting is on.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // initialize the MediaPlayer and start the music
                initMediaPlayer();
                if (MyApplication.getInstance().isGameMusicOn()) {
                    playMusic();
                }
            }
        });

        // Ads, the launch counter and the suggestion are all skipped while recording is enabled,
        // and the launch count does not advance in that case.
        if (!MyApplication.getInstance().isRecordingEnabled()) {
            //ads
            MyApplication.getInstance().incrementLaunchCount();
            loadAdmobBanner();
            // For example, launch counts 5, 17 and 29 load an interstitial. A count can never
            // satisfy both this test and the test for multiples of 9, because such a number would
            // have to leave remainder 2 and remainder 0 when divided by 3.
            if (MyApplication.getInstance().getLaunchCount() % 12 == 5) {
                loadAdmobInterstitial();
            } else {
                // The suggestion branch runs at most once while isSuggestionShown stays true. For
                // example, the first qualifying launch count is 9, then 18, 27 and so on if the
                // flag were reset.
                if (!MyApplication.getInstance().isSuggestionShown()) {
                    if (MyApplication.getInstance().getLaunchCount() > 0) {
                        if (MyApplication.getInstance().getLaunchCount() % 9 == 0) {

                            // The flag is set before any dialog or screen opens, so dismissing or
                            // ignoring the suggestion still counts as shown.
                            MyApplication.getInstance().setSuggestionShown(true);

                            // Premium users get a dialog offering the current book's store page,
                            // but only when that package is not enabled on the device. Other users
                            // are sent to ApplicationActivity instead.
                            if (MyApplication.getInstance().isPremium()) {
                                final String bookPackageToGo = MyApplication.getInstance().getCurrentBook();
                                if (!TranslateUtils.isPackageEnabled(bookPackageToGo, getPackageManager())) {
                                    String mTitleText = getString(TranslateUtils.getStringResourceId(GameMenuActivity.this, "title_suggestion", languageId));
                                    String mTitleString = getString(TranslateUtils.getStringResourceId(GameMenuActivity.this, "message", languageId));
                                    String accessTitle = getString(TranslateUtils.getStringResourceId(GameMenuActivity.this, "title_ok", languageId));
                                    String denyTitle = getString(TranslateUtils.getStringResourceId(GameMenuActivity.this, "title_later", languageId));
                                    new AlertDialog.Builder(GameMenuActivity.this)
                                            .setTitle(mTitleString)
                                            .setMessage(mTitleText)
                                            .setCancelable(false)
                                            .setPositiveButton(accessTitle, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Tries the market URL first. If no activity can
                                                    // handle it, the same package is opened through the
                                                    // Play Store web URL.
                                                    try {
                                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TranslateUtils.getMarketUrl(bookPackageToGo))));
                                                    } catch (ActivityNotFoundException anfe) {
                                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TranslateUtils.getPlayStoreUrl(bookPackageToGo))));
                                                    }
                                                }
                                            })
                                            .setNegativeButton(denyTitle, null)
                                            .show();
                                }
                            } else {
                                //open the ads activity
                                Intent newApplicationIntent = new Intent(GameMenuActivity.this, ApplicationActivity.class);
                                // ApplicationActivity receives its options as a Bundle under
                                // EXTRA_KEY, with ADS_TYPE_KEY set to 2.
                                Bundle newApplicationBundle = new Bundle();
                                newApplicationBundle.putInt("ADS_TYPE_KEY", 2);
                                newApplicationIntent.putExtra("EXTRA_KEY", newApplicationBundle);
                                startActivity(newApplicationIntent);
                            }
                        }
                    }
                }
            }
        }
    }

    private void exitGame() {
        try {
            // Both the back button and the system back key route here. Closing the screen also
            // stops the music, and any exception from either call is printed rather than thrown.
            finish();
            stopMusic();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        exitGame();
    }

    /**
     * stop, unlike pause, needs the MediaPlayer to be prepared again before it can start.
     * playMusic does not re-prepare, so after this call music stays off for this player instance.
     */
    private void stopMusic() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        }
    }

    private void pauseMusic() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
    }

    private void playMusic() {
        if (mediaPlayer != null) {
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
        }
    }

    @Override
    public void onClick(View view) {

        // get the clicked View's ID
        int id = view.getId();

        // Only the account and back buttons register this activity as their click listener. Any
        // other id falls through and does nothing.
        switch (id) {
            case R.id.accountButton: {
                //show login popup
                showLoginPopup(view);
            }
            break;
            case R.id.backButton: {
                exitGame();
            }
            break;
        }
    }

    /**
     * Built once and reused. It covers exactly the two actions the receiver checks for, so the
     * receiver sees no other broadcasts.
     */
    private void initIntentFilter() {
        if (intentFilter == null) {
            intentFilter = new IntentFilter();
            intentFilter.addAction("ON_OFF_MUSIC_GAME_BROADCAST_KEY");
            intentFilter.addAction("SAVE_SCORE_GAME_BROADCAST_KEY");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The swipe listener is attached only while the activity is resumed, and onPause detaches
        // it again.
        recyclerView.addOnItemTouchListener(itemTouchListener);
        if (intentFilter != null) {
            // Unregistering first keeps a single registration even though onItemClick has already
            // registered the same receiver.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(musicScoreReceiver);
            LocalBroadcastManager.getInstance(this).registerReceiver(musicScoreReceiver, intentFilter);
        }
        if (scorePending) {
            //if leaderboard scores updated
            adapter.notifyItemChanged(selectedIndex);
            // Reloads only the mode whose game just ended. If selectedIndex is still -1,
            // refreshLeaderboards reloads all three instead.
            refreshLeaderboards(selectedIndex);
            scorePending = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        recyclerView.removeOnItemTouchListener(itemTouchListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Skipped when no mode was ever launched, since the receiver was never registered in that
        // case.
        if (intentFilter != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(musicScoreReceiver);
        }

        if (signInClient != null) {
            signInClient = null;
        }

        if (signInClient != null) {
            signInClient = null;
        }

        if (leaderboardsClient != null) {
            leaderboardsClient = null;
        }

        if (playersClient != null) {
            playersClient = null;
        }

        // Releases the player's native resources. Setting the field to null afterwards makes every
        // later music call a no-op.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (admobInterstitial != null) {
            admobInterstitial = null;
        }

        if (facebookInterstitialAd != null) {
            facebookInterstitialAd = null;
        }

        if (facebookBannerAd != null) {
            facebookBannerAd = null;
        }
        if (admobBannerView != null) {
            admobBannerView = null;
        }

        stopMusic();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch on the activity is offered first to the listener set through
        // setOnActivityTouchListener, then dispatched normally. The listener cannot consume the
        // event.
        if (touchListener != null) {
            touchListener.handleTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Called by the swipe-list helper to install the listener that dispatchTouchEvent feeds.
     */
    @Override
    public void setOnActivityTouchListener(ActivityTouchListener eventListener) {
        this.touchListener = eventListener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 9001 is the request code startSignIn uses, so only interactive sign-in results are
        // handled here.
        if (requestCode == 9001) {

            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            try {
                // getResult either returns the account, which is passed to onSignedIn, or throws
                // the ApiException caught below.
                onSignedIn(task.getResult(ApiException.class));
            } catch (ApiException apiException) {

                int languageId = MyApplication.getInstance().getSelectedLanguage();
                String messageSignInOther = getString(TranslateUtils.getStringResourceId(GameMenuActivity.this, "signin_other_error", languageId));
                String messageTitle = getString(TranslateUtils.getStringResourceId(GameMenuActivity.this, "message", languageId));
                String accessTitle = getString(TranslateUtils.getStringResourceId(GameMenuActivity.this, "title_ok", languageId));
                // Shows the exception's own message, and uses the localized signin_other_error
                // text only when that message is null or empty.
                String message = apiException.getMessage();
                if (message == null || message.isEmpty()) {
                    message = messageSignInOther;
                }

                // Nulls both game clients, so the share, rank and score paths treat the user as
                // signed out.
                clearGameClients();

                new AlertDialog.Builder(GameMenuActivity.this)
                        .setTitle(messageTitle)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(accessTitle, null)
                        .show();
            }
        }
    }

    @Override
    public void onItemClick(View view, int position) {

        //start game
        Intent gameIntent = new Intent(GameMenuActivity.this, GameActivity.class);
        String titleString, leaderBoardTitle;
        int mode = 1;

        int languageId = MyApplication.getInstance().getSelectedLanguage();
        String mode1TitleString = getString(TranslateUtils.getStringResourceId(GameMenuActivity.this, "text_mode_1_title", languageId));
        String mode2TitleString = getString(TranslateUtils.getStringResourceId(GameMenuActivity.this, "text_mode_2_title", languageId));
        String mode3TitleString = getString(TranslateUtils.getStringResourceId(GameMenuActivity.this, "text_mode_3_title", languageId));
        // Position 0 maps to mode 1 and the true leaderboard, and position 1 to mode 2 and the
        // false leaderboard. Every other position maps to mode 3 and the true-or-false
        // leaderboard.
        if (position == 0) {
            //mode 1
            titleString = mode1TitleString;
            mode = 1;
            leaderBoardTitle = getString(R.string.leaderboard_true_leaderborad);
        } else if (position == 1) {
            //mode 2
            titleString = mode2TitleString;
            mode = 2;
            leaderBoardTitle = getString(R.string.leaderboard_false_leaderborad);
        } else {
            //mode 3
            titleString = mode3TitleString;
            mode = 3;
            leaderBoardTitle = getString(R.string.leaderboard_true_false_leaderborad);
        }

        // GameActivity reads its arguments from one Bundle under EXTRA_KEY: a display title, a
        // mode number from 1 to 3, and the leaderboard id that it returns in score broadcasts.
        Bundle extraData = new Bundle();
        extraData.putString("TITLE_KEY", titleString);
        extraData.putInt("GAME_MODE_KEY", mode);
        extraData.putString("LEADER_BOARD_IDENTIFIER", leaderBoardTitle);
        gameIntent.putExtra("EXTRA_KEY", extraData);

        startActivityForResult(gameIntent, 5001);

        // Registration happens here, after the game is launched, so the menu hears the game's
        // music and score broadcasts while it sits in the background.
        initIntentFilter();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(musicScoreReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(musicScoreReceiver, intentFilter);
        // Stored for onResume, which refreshes this row once a score broadcast has set
        // scorePending.
        selectedIndex = position;
    }

    /**
     * Reports the account cached by GoogleSignIn, not whether the game clients are set. The two
     * can differ after a failed player lookup or after clearGameClients.
     */
    private boolean isSignedIn() {
        return GoogleSignIn.getLastSignedInAccount(GameMenuActivity.this) != null;
    }

    private void trySilentSignIn() {
        // The listener is bound to this activity, so the callback is skipped if the activity has
        // stopped before the task completes.
        Task<GoogleSignInAccount> task = signInClient.silentSignIn();
        task.addOnCompleteListener(GameMenuActivity.this, new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                if (task.isSuccessful()) { // Silent sign-in worked
                    onSignedIn(task.getResult());
                } else { // Silent sign-in failed
                    // Any silent failure clears the clients first. Only the one status code
                    // checked below goes on to the interactive sign-in screen.
                    clearGameClients();

                    ApiException apiException = (ApiException) task.getException();
                    // status code 4: interactive sign-in required
                    if (apiException.getStatusCode() == 4) {
                        startSignIn();
                    }
                }
            }
        });
    }

    private void startSignIn() {
        // The sign-in screen's result returns to onActivityResult under request code 9001.
        Intent intent = signInClient.getSignInIntent();
        GameMenuActivity.super.startActivityForResult(intent, 9001);
    }

    private void signOut() {
        // Signing out when no account is cached does nothing, and leaves the game clients as they
        // are.
        if (!isSignedIn()) {
            return;
        }
        Task<Void> task = signInClient.signOut();

        task.addOnCompleteListener(GameMenuActivity.this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // The popup is re-rendered only when sign-out succeeded; it then lays out
                // according to isSignedIn at that moment. The game clients are cleared whether or
                // not sign-out succeeded.
                if (task.isSuccessful()) {
                    showLoginPopup(accountButton);
                }

                // Clear game clients
                clearGameClients();
            }
        });
    }

    private void onSignedIn(GoogleSignInAccount googleSignInAccount) {
        // Both clients are created before the player lookup. From here on the share, rank and
        // score paths treat the user as signed in, even if the lookup below fails.
        leaderboardsClient = Games.getLeaderboardsClient(GameMenuActivity.this, googleSignInAccount);
        playersClient = Games.getPlayersClient(GameMenuActivity.this, googleSignInAccount);

        // When the lookup completes, the player's display name and id, or an anonymous fallback,
        // are stored and saved through TranslateUtils. The account popup then opens or is skipped
        // according to initialized.
        playersClient.getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>() {
            @Override
            public void onComplete(Task<Player> task) {
                if (task.isSuccessful()) {
                    playerName = task.getResult().getDisplayName();
                    playerId = task.getResult().getPlayerId();
                    // playerId is assigned just before this call, which matters because each load
                    // method saves its scores under that id.
                    refreshLeaderboards(-1);
                } else {
                    int languageId = MyApplication.getInstance().getSelectedLanguage();
                    String messageString = getString(TranslateUtils.getStringResourceId(GameMenuActivity.this, "players_exception", languageId));
                    Exception exc = task.getException();
                    showErrorDialog(exc, messageString);
                    // A lookup failure still yields a usable identity. For example, a random
                    // number 4821 gives the id "4821" and the name "Anonymous4821", and no
                    // leaderboards are refreshed.
                    playerId = String.valueOf(TranslateUtils.randomNumber());
                    playerName = "Anonymous" + playerId;
                }

                //save player data
                TranslateUtils.saveGameCenterUser(playerId, playerName, GameMenuActivity.this);

                //just opened
                if (!initialized) {
                    // The first completed lookup always shows the popup, and that call also builds
                    // logoutCard. The else branch below relies on it: it reads logoutCard only
                    // once initialized is true.
                    showLoginPopup(accountButton);
                    initialized = true;
                } else {
                    // Later lookups reopen the popup only if logoutCard is GONE, meaning it last
                    // showed the signed-out layout.
                    if (logoutCard.getVisibility() == View.GONE) {
                        showLoginPopup(accountButton);
                    }
                }
            }
        });
    }

    /**
     * Reads the current player's entry on the true leaderboard, passing 2 and 0 as the time span
     * and collection arguments, and stores it as mode index 0. It expects leaderboardsClient to be
     * non-null.
     */
    public void loadTrueLeaderboardScores() {
        leaderboardsClient
                .loadCurrentPlayerLeaderboardScore(getString(R.string.leaderboard_true_leaderborad), 2, 0)
                .addOnSuccessListener(this, new OnSuccessListener<AnnotatedData<LeaderboardScore>>() {
                    @Override
                    public void onSuccess(AnnotatedData<LeaderboardScore> leaderboardScoreAnnotatedData) {
                        //Get the score
                        if (leaderboardScoreAnnotatedData != null) {
                            if (leaderboardScoreAnnotatedData.get() != null) {
                                // Raw score and rank are longs and are cast to int. When the
                                // player has no entry, get() is null and nothing is stored.
                                int scoreCompleted = (int) leaderboardScoreAnnotatedData.get().getRawScore();
                                int rankCompleted = (int) leaderboardScoreAnnotatedData.get().getRank();
                                TranslateUtils.saveLeaderboardScore(playerId, 0, scoreCompleted, rankCompleted, GameMenuActivity.this);
                                // Refreshes row 0 so it is rebound after the stored score changes.
                                adapter.notifyItemChanged(0);
                            }
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    // A failed load is ignored, and the row keeps its previously stored score and
                    // rank.
                    @Override
                    public void onFailure(Exception e) {
                        //nothing
                    }
                });
    }

    /**
     * Same steps as loadTrueLeaderboardScores, but for the false leaderboard, stored as mode index
     * 1 and refreshing row 1.
     */
    public void loadFalseLeaderboardScores() {
        leaderboardsClient
                .loadCurrentPlayerLeaderboardScore(getString(R.string.leaderboard_false_leaderborad), 2, 0)
                .addOnSuccessListener(this, new OnSuccessListener<AnnotatedData<LeaderboardScore>>() {
                    @Override
                    public void onSuccess(AnnotatedData<LeaderboardScore> leaderboardScoreAnnotatedData) {
                        //Get the score

                        if (leaderboardScoreAnnotatedData != null) {
                            if (leaderboardScoreAnnotatedData.get() != null) {
                                int scoreCompleted = (int) leaderboardScoreAnnotatedData.get().getRawScore();
                                int rankCompleted = (int) leaderboardScoreAnnotatedData.get().getRank();

                                TranslateUtils.saveLeaderboardScore(playerId, 1, scoreCompleted, rankCompleted, GameMenuActivity.this);
                                adapter.notifyItemChanged(1);
                            }
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        //nothing
                    }
                });
    }

    /**
     * Same steps again for the true-or-false leaderboard, stored as mode index 2 and refreshing
     * row 2.
     */
    public void loadTrueFalseLeaderboardScores() {
        leaderboardsClient
                .loadCurrentPlayerLeaderboardScore(getString(R.string.leaderboard_true_false_leaderborad), 2, 0)
                .addOnSuccessListener(this, new OnSuccessListener<AnnotatedData<LeaderboardScore>>() {
                    @Override
                    public void onSuccess(AnnotatedData<LeaderboardScore> leaderboardScoreAnnotatedData) {
                        //Get the score
                        if (leaderboardScoreAnnotatedData != null) {
                            if (leaderboardScoreAnnotatedData.get() != null) {
                                int scoreCompleted = (int) leaderboardScoreAnnotatedData.get().getRawScore();
                                int rankCompleted = (int) leaderboardScoreAnnotatedData.get().getRank();

                                TranslateUtils.saveLeaderboardScore(playerId, 2, scoreCompleted, rankCompleted, GameMenuActivity.this);
                                adapter.notifyItemChanged(2);
                            }
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        //nothing
                    }
                });
    }

    /**
     * -1 reloads all three leaderboards, and 0 and 1 reload their own. Any other value, including
     * 2, reloads the true-or-false leaderboard. The work is posted to the main looper, so it runs
     * after the caller returns.
     */
    public void refreshLeaderboards(final int leaderboardIndex) {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (leaderboardIndex == -1) {
                    loadTrueLeaderboardScores();
                    loadFalseLeaderboardScores();
                    loadTrueFalseLeaderboardScores();
                } else {
                    if (leaderboardIndex == 0) {
                        loadTrueLeaderboardScores();
                    } else if (leaderboardIndex == 1) {
                        loadFalseLeaderboardScores();
                    } else {
                        loadTrueFalseLeaderboardScores();
                    }
                }
            }
        });
    }

    /**
     * Fetches the leaderboard screen's intent asynchronously and launches it on success. A failure
     * shows the localized leaderboards_exception error dialog.
     */
    public void showLeaderboard(String leaderboardIdentifier) {
        leaderboardsClient.getLeaderboardIntent(leaderboardIdentifier)
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        startActivityForResult(intent, 5001);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        int languageId = MyApplication.getInstance().getSelectedLanguage();
                        String exceptionString = getString(TranslateUtils.getStringResourceId(GameMenuActivity.this, "leaderboards_exception", languageId));
                        showErrorDialog(e, exceptionString);
                    }
                });
    }

    /**
     * Nulling both clients is how the activity records a signed-out state. Callers check
     * leaderboardsClient, not isSignedIn, before score or leaderboard work.
     */
    private void clearGameClients() {
        leaderboardsClient = null;
        playersClient = null;
    }

    private void showErrorDialog(Exception exception, String detail) {
        int status = 0;

        // Only an ApiException carries a status code, so any other exception leaves status at 0.
        if (exception instanceof ApiException) {
            ApiException apiException = (ApiException) exception;
            status = apiException.getStatusCode();
        }

        // The dialog text is always the localized status_exception_error string, with one neutral
        // OK button.
        int languageId = MyApplication.getInstance().getSelectedLanguage();
        String message = getString(TranslateUtils.getStringResourceId(GameMenuActivity.this, "status_exception_error", languageId));
        String accessTitle = getString(TranslateUtils.getStringResourceId(GameMenuActivity.this, "title_ok", languageId));

        new AlertDialog.Builder(GameMenuActivity.this)
                .setMessage(message)
                .setNeutralButton(accessTitle, null).show();
    }

    private void showLoginPopup(View anchorView) {
        // The popup and its views are built once, and later calls reuse the cached cards and
        // message view. This is also the first place signInCard, logoutCard and accountMessage are
        // assigned.
        if (loginPopup == null) {
            View popUpView = LayoutInflater.from(GameMenuActivity.this).inflate(R.layout.popupwindow_game_service_login, null);
            LinearLayout backgroundLayout = (LinearLayout) popUpView.findViewById(R.id.bg_black_signin);
            // Tapping the dimmed backdrop closes the popup. The cards inside it have their own
            // click handlers.
            backgroundLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //hide login popup on click
                    loginPopup.dismiss();
                }
            });
            TextView playGameTextView = (TextView) popUpView.findViewById(R.id.textView_playgame);
            TextView signInTextView = (TextView) popUpView.findViewById(R.id.textView_signin);
            TextView logoutTextView = (TextView) popUpView.findViewById(R.id.textView_logout);

            int languageId = MyApplication.getInstance().getSelectedLanguage();
            String playGameTitle = getString(TranslateUtils.getStringResourceId(GameMenuActivity.this, "text_play_game", languageId));
            String signInTitle = getString(TranslateUtils.getStringResourceId(GameMenuActivity.this, "text_sign_in", languageId));
            String logoutTitle = getString(TranslateUtils.getStringResourceId(GameMenuActivity.this, "text_log_out", languageId));

            playGameTextView.setText(playGameTitle);
            signInTextView.setText(signInTitle);
            logoutTextView.setText(logoutTitle);

            // The sign-in card launches the same interactive flow as a failed silent sign-in, with
            // its result returning to onActivityResult.
            signInCard = (CardView) popUpView.findViewById(R.id.cardView_signin);
            signInCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startSignIn();
                }
            });

            // The logout card signs out. On success, signOut re-renders this popup in its
            // signed-out layout.
            logoutCard = (CardView) popUpView.findViewById(R.id.cardView_logout);
            logoutCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    signOut();
                }
            });

            accountMessage = (TextView) popUpView.findViewById(R.id.message_account);

            loginPopup = new PopupWindow(GameMenuActivity.this);
            loginPopup.setContentView(popUpView);
            loginPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            loginPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            // The popup is focusable, so it takes focus and key input while shown. Setting outside
            // touches to false keeps taps outside it from dismissing it; it fills the screen at
            // full width and height in any case.
            loginPopup.setFocusable(true);
            loginPopup.setOutsideTouchable(false);
            loginPopup.setBackgroundDrawable(new BitmapDrawable());
            loginPopup.setAnimationStyle(R.style.default_popup_menu_bg_style);
            loginPopup.update();
        }
        int languageId = MyApplication.getInstance().getSelectedLanguage();
        String signInDescription = getString(TranslateUtils.getStringResourceId(GameMenuActivity.this, "sign_in_why", languageId));
        String anonymousString = getString(TranslateUtils.getStringResourceId(GameMenuActivity.this, "anonymous", languageId));
        String helloString = getString(TranslateUtils.getStringResourceId(GameMenuActivity.this, "hello", languageId));

        // Exactly one of the two cards is visible at a time. Signed out, the message explains why
        // to sign in; signed in, it greets the player.
        if (!isSignedIn()) {
            signInCard.setVisibility(View.VISIBLE);
            logoutCard.setVisibility(View.GONE);
            accountMessage.setText(signInDescription);
        } else {
            signInCard.setVisibility(View.GONE);
            logoutCard.setVisibility(View.VISIBLE);
            // Name fallback order: the Play Games name first, then the player name stored in
            // MyApplication, then the localized "anonymous" word.
            String accountNameDisplay = playerName;
            if (accountNameDisplay == null || accountNameDisplay.length() == 0) {
                accountNameDisplay = anonymousString;
                if (MyApplication.getInstance().getPlayerName().length() > 0) {
                    accountNameDisplay = MyApplication.getInstance().getPlayerName();
                }
            }
            String accountDescription = helloString + ", " + accountNameDisplay;
            accountMessage.setText(accountDescription);
        }

        // Calling this while the popup is already open only updates its texts and card visibility.
        if (loginPopup != null) {
            if (!loginPopup.isShowing()) {
                loginPopup.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
            }
        }
    }

    private void initMediaPlayer() {
        // Created once and set to loop, so the menu track repeats until it is paused or stopped.
        if (mediaPlayer == null) {
            // create the MediaPlayer object to add some music
            mediaPlayer = MediaPlayer.create(GameMenuActivity.this, R.raw.menu);
            mediaPlayer.setLooping(true);
        }
    }

    /**
     * Fallback banner used only when the AdMob banner fails to load. Its callbacks are empty, and
     * the view is added to the Facebook banner container before loading.
     */
    private void loadFacebookBanner() {
        String bannerIdString = "" + getString(R.string.facebook_app_banner);
        facebookBannerAd = new com.facebook.ads.AdView(GameMenuActivity.this, bannerIdString, AdSize.BANNER_HEIGHT_50);
        facebookBannerAd.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        LinearLayout containerLayout_facebook = (LinearLayout) findViewById(R.id.banner_container_facebook);
        containerLayout_facebook.addView(facebookBannerAd);
        facebookBannerAd.loadAd();
    }

    private void loadAdmobBanner() {
        // Uses the AdView already placed in the layout. The listener below shows it on load, and
        // on failure hides it and falls back to the Facebook banner.
        admobBannerView = (AdView) findViewById(R.id.banner_container_admob);
        AdRequest adRequest = new AdRequest.Builder().build();
        admobBannerView.loadAd(adRequest);
        admobBannerView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                // The null checks cover the window after onDestroy has nulled the field but a
                // callback still arrives.
                if (admobBannerView != null) {
                    admobBannerView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {
                if (admobBannerView != null) {
                    admobBannerView.setVisibility(View.GONE);
                }
                loadFacebookBanner();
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
     * First step of a three-network fallback: AdMob, then Facebook, then StartApp. Each
     * interstitial is shown as soon as it loads.
     */
    private void loadAdmobInterstitial() {
        admobInterstitial = new InterstitialAd(GameMenuActivity.this);
        admobInterstitial.setAdUnitId(getString(R.string.admob_app_interstitial));
        AdRequest adRequestInterstitial = new AdRequest.Builder().build();
        admobInterstitial.loadAd(adRequestInterstitial);
        admobInterstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                // The ad is shown right away on load, which may cover the menu as soon as it
                // opens.
                if (admobInterstitial.isLoaded()) {
                    admobInterstitial.show();
                }
            }

            // On AdMob failure the chain moves on to the Facebook interstitial.
            @Override
            public void onAdFailedToLoad(int i) {
                //fail admob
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
        String interstitialAdIdString = "" + getString(R.string.facebook_app_interstitial);
        facebookInterstitialAd = new com.facebook.ads.InterstitialAd(GameMenuActivity.this, interstitialAdIdString);

        facebookInterstitialAd.setAdListener(new InterstitialAdListener() {
            // Last step of the chain: a Facebook error hands over to a StartApp ad.
            @Override
            public void onError(Ad ad, AdError adError) {
                //show startapp interestial
                StartAppAd.showAd(GameMenuActivity.this);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                facebookInterstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }
        });

        // Loading starts only after the listener is attached, so onAdLoaded and onError reach the
        // handlers above.
        facebookInterstitialAd.loadAd();
    }

    private void prepareData() {
    }
}
