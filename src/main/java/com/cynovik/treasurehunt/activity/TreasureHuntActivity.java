/*
 * Runs one team's session of a location-based treasure hunt on a Google map. It restores the game,
 * the teams and the stored progress from the launching intent, then follows the device location.
 * When the team reaches a treasure pin it opens the treasure-found screen and then, one by one,
 * each challenge activity that belongs to that treasure. Background RefreshThreads, a TaskQueue
 * and an async task send finds, challenge results, positions, hide requests and end-game requests
 * to the game server. Their results come back to the UI thread through runOnUiThread, mHandler or
 * onPostExecute. mGameStatus decides when treasure detection and game finishing may run, and
 * GameProgress keeps the persisted progress, which a change listener writes to shared preferences.
 */
package com.cynovik.treasurehunt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.cynovik.plist.util.PList;
import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.treasurehunt.AudioPlayer;
import com.cynovik.treasurehunt.Constants;
import com.cynovik.treasurehunt.R;
import com.cynovik.treasurehunt.TreasureHuntApp;
import com.cynovik.treasurehunt.downloader.DownloadManager;
import com.cynovik.treasurehunt.downloader.PListAsyncTask;
import com.cynovik.treasurehunt.downloader.RefreshThread;
import com.cynovik.treasurehunt.downloader.TaskQueue;
import com.cynovik.treasurehunt.model.Challenge;
import com.cynovik.treasurehunt.model.Game;
import com.cynovik.treasurehunt.model.GameProgress;
import com.cynovik.treasurehunt.model.GameRoute;
import com.cynovik.treasurehunt.model.Team;
import com.cynovik.treasurehunt.model.Treasure;
import com.cynovik.treasurehunt.view.CompassView;
import com.cynovik.treasurehunt.view.FoundTreasurePin;
import com.cynovik.treasurehunt.view.IsolatedTreasurePin;
import com.cynovik.treasurehunt.view.PopupOverlay;
import com.cynovik.treasurehunt.view.ScoreBoard;
import com.cynovik.treasurehunt.view.TeamPositionOverlay;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

import org.xml.sax.SAXException;

public class TreasureHuntActivity extends Activity implements SensorEventListener{
    /**
     * Intent action used with queryIntentActivities, limited to this package, to list the
     * activities that can run a challenge.
     */
    private final static String CHALLENGE_ACTION = "com.cynovik.treasurehunt.ACCEPT_CHALLENGE";
    /**
     * Extra key under which the challenge's own parameter is handed to the challenge activity.
     */
    private final static String INTENT_CHALLENGE_PARAMETER = "CHALLENGE_PARAMETER";
    /**
     * Reward item name for the invisibility potion. It is also compared with a challenge's reward
     * item name to choose the small elixir icon for that challenge.
     */
    public static final String EXT_NAME_ELIXIR_INVISIBLE = "elixir_invisible";
    /**
     * Request codes that onActivityResult switches on, to tell a result from the treasure-found
     * screen apart from a result from a challenge activity.
     */
    private final static int REQUEST_CODE_TREASURE_FOUND = 0;
    private final static int REQUEST_CODE_CHALLENGE = 1;
    private static final int REQUEST_CODE_SHOW_RESULT = 2;

    /**
     * Status value that ends the game when it comes in the launching intent's status extra or in
     * the status_code of a position-update response.
     */
    private static final String STATUS_CODE_FINISHED = "FINISHED";
    private static final String PLIST_KEY_WINNER = "winner";
    private static final String PLIST_KEY_STATUS_CODE = "status_code";
    private static final String PLIST_KEY_NEXT_ROUTE_ID = "next_route_id";
    private static final String PLIST_KEY_TEAMS_INFO = "teams_info";

    /**
     * Message codes handled by mHandler. The handler is created together with the activity, so it
     * runs them on the activity's thread.
     */
    private static final int MESSAGE_SHOW_DIALOG_ENABLE_GPS = 0;
    private static final int MESSAGE_FINISH_GAME = 3;
    private static final int MESSAGE_POST_HIDE_TEAM = 4;

    private static final String TAG = "TreasureHuntActivity";

    /**
     * Holds the queued ChallengeResultTask uploads. onCreate starts it and onDestroy stops it, and
     * MESSAGE_FINISH_GAME does not end the game until it is empty.
     */
    private TaskQueue mChallengeResults = new TaskQueue();

    /**
     * PLAYING allows treasure detection and game finishing. CHALLENGING is set while the
     * treasure-found and challenge screens are up. OTHER is the status until onCreate completes.
     * FINISHED is set once the game-over dialog has been shown.
     */
    private enum GameStatus {PLAYING, CHALLENGING, OTHER, FINISHED}

    private MapView mMapView = null;

    private Game mGame;
    private GameProgress mGameProgress = null;
    private String mTeamId = null;
    private String mGameInstanceId = null;
    private String mGameId = null;
    private String mGameLocale = null;
    /**
     * Controls whether initGPS sets up location tracking and whether onDestroy stops the position
     * uploads and saves progress.
     */
    private boolean mIsLeader = true;
    /**
     * Set from the intent. Only for an organizer is the end-game button on the scoreboard shown.
     */
    private boolean mIsOrgnizer = false;


    /**
     * Every team of the game, keyed by team id, as returned by mGame.getTeams(). mMyTeam is the
     * entry for mTeamId, so its score and position are the ones sent to the server.
     */
    private TreeMap<String, Team> mTeams = null;
    private Team mMyTeam = null;

    private LocationManager mLocationMgr = null;
    private LocationListener mLocationListener = null;

    /**
     * mLastFoundTreasure is the treasure whose challenges are being played, and mNextChallenge is
     * an index into its challenge array. The index is -1 whenever no challenge sequence is
     * running.
     */
    private Treasure mLastFoundTreasure = null;
    private int mNextChallenge = -1;

    private AudioPlayer mAudioPlayer = null;

    private TextView mTeamScore = null;

    private CompassView mCompass = null;

    private Button mRewardItemPotion = null;
    private TextView mClueTitleView = null;
    private TextView mClueSubtitleView = null;
    private ImageView mClueAudio = null;

    private ScoreBoard mScoreBoard = null;

    /**
     * The hide request that is currently running. It is null when none is running and is cleared
     * again by MESSAGE_POST_HIDE_TEAM.
     */
    private HideTeamTask mHideTeamTask = null;

    private Button mBtnEndGame = null;

    private GameStatus mGameStatus = GameStatus.OTHER;

    /**
     * Handles the delayed GPS prompt, the game-over sequence and the end of a successful hide
     * request on the UI thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Delayed messages can still arrive after finish(). They are dropped so that no dialog
            // is shown on a closing activity.
            if (isFinishing()) {
                return;
            }

            switch (msg.what) {
                case MESSAGE_SHOW_DIALOG_ENABLE_GPS:
                    showDialog(R.id.dialog_enable_gps);
                    break;
                case MESSAGE_FINISH_GAME:
                    // After FINISHED, any further finish message is only logged, so the game-over
                    // dialog appears once.
                    if (mGameStatus == GameStatus.FINISHED) {
                        TreasureHuntApp.LOGE(TAG, "GAME HAS FINISHED");
                    } else if (mGameStatus != GameStatus.PLAYING) {
                        TreasureHuntApp.LOGI(TAG, "Game status is not playing: " + String.valueOf(mGameStatus));
                        mHandler.sendEmptyMessageDelayed(MESSAGE_FINISH_GAME, 2000);

                    } else {
                        // Pending challenge uploads must reach the server first. A spinner stays
                        // up and the check is repeated every 2 s until the queue is empty.
                        if (!mChallengeResults.isEmpty()) {
                            TreasureHuntApp.LOGI(TAG, "Challenge Result is not empty.");
                            showDialog(R.id.dialog_waiting_finishing);
                            mHandler.sendEmptyMessageDelayed(MESSAGE_FINISH_GAME, 2000);

                        } else {
                            // Queue drained: close the waiting spinner, set the status to FINISHED
                            // so later messages do nothing, show the game-over button and mark
                            // this game as played.
                            removeDialog(R.id.dialog_waiting_finishing);
                            mGameStatus = GameStatus.FINISHED;
                            showDialog(R.id.dialog_game_finished);
                            mClueTitleView.setText(R.string.game_over);
                            mClueSubtitleView.setVisibility(View.GONE);
                            ((TreasureHuntApp)getApplication()).setGamePlayed(mGameId);
                        }
                    }
                    break;
                case MESSAGE_POST_HIDE_TEAM:
                    // The server has hidden the team. The task reference is cleared so the potion
                    // dialog's dismiss check re-enables the button next time, and one elixir is
                    // used up.
                    mHideTeamTask = null;
                    mGameProgress.useRewardItem(EXT_NAME_ELIXIR_INVISIBLE);
                    break;
            }
        }
    };

    /**
     * Filled lazily by startNextChallenge on the first challenge and reused for every later one.
     */
    private List<ResolveInfo> mChallengeActivities = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When a required extra is missing, restoreGame returns false and the activity finishes
        // without building anything. mMapView then stays null, and onDestroy checks for that.
        boolean restored = restoreGame();
        if (restored) {
            setContentView(R.layout.treasurehunt);
            mAudioPlayer = AudioPlayer.getInstance(this);
            mMapView = (MapView) findViewById(R.id.mapview);
            // MapView needs each lifecycle call forwarded to it. This is the onCreate step, and
            // the pause, resume, save, low-memory and destroy steps follow in the matching
            // callbacks.
            mMapView.onCreate(savedInstanceState);

            try {
                // Prepares the maps factories, such as CameraUpdateFactory, before initView uses
                // them. If Play Services is missing, the exception is swallowed.
                MapsInitializer.initialize(this);
            } catch (GooglePlayServicesNotAvailableException e) {
            }

            // The order matters. initView needs the game, teams and progress that restoreGame
            // loaded. initGPS creates mLocationMgr, which onPause and onResume use. initCompass
            // creates mSensorManager, which onResume registers with.
            initView();

            initGPS();

            initCompass();

            // Starts the periodic position upload and the challenge-result queue. Both run until
            // finishGame or onDestroy stops them.
            mUpdateLocationTask.start();

            mChallengeResults.start();

            mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

            // Treasure detection in onNewLocation starts only now that views, pins and location
            // tracking exist.
            mGameStatus = GameStatus.PLAYING;
        } else {
            finish();
        }

    }

    @Override
    public void onBackPressed() {
        // Back opens a confirmation dialog. The activity finishes only through that dialog's OK
        // button.
        showDialog(R.id.dialog_confirm_exit);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    protected void onDestroy() {
        // Without a restored game onCreate set nothing up, so there is nothing to release.
        if (mMapView == null) {
            super.onDestroy();
            return;
        }
        // Progress is also saved on every GameProgress change. Saving here writes the last state
        // once more when the activity goes away.
        if (mIsLeader) {
            mUpdateLocationTask.stop();
            mLocationMgr.removeUpdates(mLocationListener);

            Editor editor = TreasureHuntApp.getGameProcessPref(this, mGameInstanceId).edit();
            mGameProgress.storeProgress(editor);
            editor.commit();
        }
        // The threads of the left game end with it.
        mChallengeResults.stop();
        mUpdateGameProgress.stop();
        mEndGameTask.stop();
        if (mHideTeamTask != null) {
            mHideTeamTask.stop();
        }
        mAudioPlayer.destroyPlayer();
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // While paused, GPS is dropped and only network updates are kept, at most every 5 s and 10
        // m apart. If the device has no network provider, the IllegalArgumentException is caught.
        // The compass sensors are unregistered until onResume.
        mMapView.onPause();
        mLocationMgr.removeUpdates(mLocationListener);

        try {
            mLocationMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, mLocationListener);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        mSensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        mMapView.onResume();
        // Clears the network-only registration made in onPause, then asks again for GPS and
        // network fixes every 5 s or 1 m.
        mLocationMgr.removeUpdates(mLocationListener);
        mLocationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 1, mLocationListener);

        try {
            mLocationMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 1, mLocationListener);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Both sensors are needed, because onSensorChanged computes a heading only after it has
        // readings from each.
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
        mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_UI);
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map's state goes into the same bundle that onCreate later passes to
        // mMapView.onCreate.
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed-dialog factory: showDialog creates each id once and then reuses it. It returns
        // null for ids it does not build.
        Dialog dialog = null;

        // Exit confirmation. OK finishes the activity, which makes onDestroy save progress and
        // stop the background work.
        if (id == R.id.dialog_confirm_exit) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.exit_confirm)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            TreasureHuntActivity.this.finish();
                        }
                    })
                    .setNegativeButton(R.string.cancel, Constants.DISMISS_DIALOG);
            dialog = builder.create();

        } else if (id == R.id.dialog_enable_gps) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.dialog_message_enable_gps)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog = builder.create();
        } else if (id == R.id.dialog_get_next_treasure_error) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_network_error_title)
                    .setMessage(R.string.dialog_message_next_treasure_error)
                    .setCancelable(false)
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new FoundTreasureTask().execute(mLastFoundTreasure.getId());
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.leave_game, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    TreasureHuntActivity.this.finish();
                }
            });
            dialog = builder.create();
        } else if (id == R.id.dialog_getting_next_treasure) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setCancelable(false);
            progress.setMessage(getString(R.string.dialog_message_getting_next_treasure));
            dialog = progress;

        } else if (id == R.id.dialog_using_elixir_invisible) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_title_drink_potion)
                    .setPositiveButton(R.string.dialog_button_drink_now, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            hideMyPosition();
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog = builder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (mHideTeamTask == null || !mHideTeamTask.isRunning()) {
                        mRewardItemPotion.setClickable(mGameProgress.canUseRewardItem(EXT_NAME_ELIXIR_INVISIBLE));
                    }
                }
            });

        } else if (id == R.id.dialog_using_extra_treasure) {

        } else if (id == R.id.dialog_show_scoreboard) {
            // The single mScoreBoard view is placed in this dialog. Because the view is reused,
            // treasureFound checks its parent to tell whether the board is on screen.
            final Dialog scoreBoard = new Dialog(this, R.style.score_board);
            scoreBoard.setContentView(mScoreBoard);
            mScoreBoard.setOnCloseListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    scoreBoard.dismiss();
                }
            });
            dialog = scoreBoard;
        } else if (id == R.id.dialog_waiting_finishing) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setCancelable(false);
            progress.setMessage(getString(R.string.dialog_message_waiting_finishing));
            dialog = progress;

        } else if (id == R.id.dialog_confirm_end_game) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_title_end_game)
                    .setMessage(R.string.dialog_message_end_game)
                    .setPositiveButton(R.string.cancel, Constants.DISMISS_DIALOG)
                    .setNegativeButton(R.string.dialog_button_end_game, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            mEndGameTask.start();
                            mBtnEndGame.setClickable(false);
                        }
                    });
            dialog = builder.create();

        } else if (id == R.id.dialog_game_finished) {
            // Game-over screen made of a single image button. Tapping it closes this screen and
            // opens the scoreboard.
            dialog = new Dialog(this, R.style.dialog);
            ImageButton btnGameOver = new ImageButton(this);
            btnGameOver.setBackgroundDrawable(null);
            btnGameOver.setImageResource(R.drawable.btn_game_over);
            btnGameOver.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TreasureHuntActivity.this.dismissDialog(R.id.dialog_game_finished);
                    TreasureHuntActivity.this.showDialog(R.id.dialog_show_scoreboard);
                }
            });
            dialog.setContentView(btnGameOver);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Scores change between showings, so the reused board is refreshed with current team
        // scores each time it appears.
        if (id == R.id.dialog_show_scoreboard) {
            mScoreBoard.refreshTeamScoreBoard(mTeams);
            mScoreBoard.refreshTeamTotalScore(mMyTeam.getScore(), mGameProgress);
        }

        super.onPrepareDialog(id, dialog);
    }

    /**
     * The hide request keeps repeating until the server answers OK, and then
     * MESSAGE_POST_HIDE_TEAM uses up the elixir.
     */
    private void hideMyPosition() {
        mHideTeamTask = new HideTeamTask();
        mHideTeamTask.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // From the treasure-found screen, OK starts the challenges at index 0 and cancel returns
        // straight to play. From a challenge, OK means success, RESULT_FIRST_USER means failure,
        // and cancel abandons the rest of the sequence.
        switch (requestCode) {
            case REQUEST_CODE_TREASURE_FOUND:
                switch (resultCode) {
                    case Activity.RESULT_CANCELED:
                        goBackToGame();
                        break;
                    case Activity.RESULT_OK:
                        mNextChallenge = 0;
                        startNextChallenge();
                        break;
                    default:
                        break;
                }

                break;
            case REQUEST_CODE_CHALLENGE:
                switch (resultCode) {
                    case Activity.RESULT_CANCELED:
                        goBackToGame();
                        break;
                    case Activity.RESULT_OK:
                        challengeFinished(true);
                        break;
                    case Activity.RESULT_FIRST_USER:
                        challengeFinished(false);

                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Records the result of challenge mNextChallenge and shows the team score again. It queues the
     * upload and then moves on to the next challenge, or back to the game when none is left.
     */
    private void challengeFinished(boolean success) {
        Challenge[] challenges = mLastFoundTreasure.getChallenges();
        mGameProgress.challengeFinished(mLastFoundTreasure, mNextChallenge, success);
        mTeamScore.setText(String.valueOf(mMyTeam.getScore()));
        String challengeResult = success ? "True" : "False";
        // The challenge id is read before the index moves. The queued task reads score and
        // position only when it runs, so it sends their values at that time.
        mChallengeResults.addTask(new ChallengeResultTask(challenges[mNextChallenge].getId(), challengeResult));
        mNextChallenge++;
        startNextChallenge();
    }

    /**
     * Turns an underscore-separated name into CamelCase by capitalising the first letter of each
     * part, for example "word_search" gives "WordSearch".
     */
    private String convertToClassName(String extName) {
        String[] words = extName.split("_");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            builder.append(words[i].substring(0, 1).toUpperCase()).append(words[i].substring(1));
        }
        return builder.toString();
    }

    /**
     * Walks forward from mNextChallenge and launches the first challenge whose converted name ends
     * one of the listed activity class names, then returns until its result arrives. A challenge
     * with no matching activity is skipped. For example, with three challenges and none for the
     * second, index 0 runs, then 1 is skipped, 2 runs, and the next call reaches the end and calls
     * goBackToGame.
     */
    private void startNextChallenge() {
        Challenge[] challenges = mLastFoundTreasure.getChallenges();
        int len = challenges.length;
        String challengeAct = null;
        String challengePack = null;
        while (mNextChallenge < len) {
            if (mChallengeActivities == null) {
                Intent intent = new Intent(CHALLENGE_ACTION);
                // Limits the lookup to activities in this app's own package.
                intent.setPackage(getPackageName());
                mChallengeActivities = getPackageManager().queryIntentActivities(intent, 0);
            }

            String className = convertToClassName(challenges[mNextChallenge].getChallengeName());
            challengeAct = null;
            challengePack = null;
            for (ResolveInfo info : mChallengeActivities) {
                if (info.activityInfo.name.endsWith(className)) {
                    challengeAct = info.activityInfo.name;
                    challengePack = info.activityInfo.packageName;
                    break;
                }
            }

            if (challengeAct != null && challengePack != null) {
                try {
                    // Builds a context for the matching package to address the activity. If the
                    // package cannot be found, the challenge is skipped like one that has no
                    // activity.
                    Context con = createPackageContext(challengePack, CONTEXT_IGNORE_SECURITY | CONTEXT_INCLUDE_CODE);

                    Intent intent = new Intent();
                    intent.setClassName(con, challengeAct);
                    intent.putExtra(INTENT_CHALLENGE_PARAMETER, challenges[mNextChallenge].getChallengeParameter());
                    intent.putExtra(Constants.INTENT_GAME_ID, mGameId);
                    intent.putExtra(Constants.INTENT_GAME_LOCALE, mGameLocale);
                    intent.putExtra(Constants.INTENT_CHALLENGE_SCORE, challenges[mNextChallenge].getScore());

                    if (challenges[mNextChallenge].getRewardItemExtName() != null) {
                        // Icon for the reward: the small elixir drawable for the invisibility
                        // potion, 0 for any other item. The extra is left out when the challenge
                        // has no reward item.
                        intent.putExtra(Constants.INTENT_CHALLENGE_REWARD_ITEM_RES, challenges[mNextChallenge].getRewardItemExtName().equals(EXT_NAME_ELIXIR_INVISIBLE) ? R.drawable.item_elixer_small : 0);
                    }
                    startActivityForResult(intent, REQUEST_CODE_CHALLENGE);
                    return;
                } catch (PackageManager.NameNotFoundException e) {
                }
            }

            mNextChallenge++;
        }

        goBackToGame();
    }

    /**
     * Ends the challenge sequence: the index goes back to -1 and the found treasure is added to
     * the scoreboard. The position uploads and the location updates that treasureFound paused are
     * restarted, and detection is enabled again.
     */
    private void goBackToGame() {
        mNextChallenge = -1;
        mScoreBoard.treasureFound(mGameProgress.getTreasureStatus(mLastFoundTreasure.getId()));
        mUpdateLocationTask.resume();

        mLocationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 1, mLocationListener);
        try {
            mLocationMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 1, mLocationListener);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        mGameStatus = GameStatus.PLAYING;
    }


    /**
     * Map pins for treasures already found, and pins for treasures that can be reached but are not
     * found yet. The future pins are kept in a map so that a found treasure's pin can be removed.
     */
    private PopupOverlay mFoundTreasuresOverlay = null;
    private HashMap<Treasure, IsolatedTreasurePin> mFutureTreasurePins = null;
    private PopupOverlay mFutureTreasuresOverlay = null;

    /**
     * Moves a found treasure's pin to the found overlay and adds a future pin for each route
     * destination not yet in mFoundTreasures. The clue comes from the first route the collection's
     * iterator yields. With no routes, a generic clue is shown while future pins remain, and the
     * finished text otherwise. Callers add the treasure to mFoundTreasures first.
     */
    private void showNextTreasures(Treasure foundTreasure) {
        mFoundTreasuresOverlay.addOverlay(new FoundTreasurePin(foundTreasure));

        IsolatedTreasurePin treasurePin = mFutureTreasurePins.remove(foundTreasure);
        if (treasurePin != null) {
            mFutureTreasuresOverlay.removeOverlay(treasurePin);
        }

        Collection<GameRoute> nextRoutes = foundTreasure.getRoutes();
        Treasure nextTreasure;
        for (GameRoute route : nextRoutes) {
            nextTreasure = route.getToTreasure();
            if (!mFoundTreasures.contains(nextTreasure)) {
                treasurePin = new IsolatedTreasurePin(route.getToTreasure());
                mFutureTreasurePins.put(nextTreasure, treasurePin);
                mFutureTreasuresOverlay.addOverlay(treasurePin);
            }
        }

        if (nextRoutes.size() > 0) {
            setClue(nextRoutes.iterator().next());
        } else if (mFutureTreasuresOverlay.size() != 0) {
            mClueTitleView.setText(R.string.default_clue_title);
            mClueSubtitleView.setText(R.string.default_clue_subtitle);
            mClueAudio.setVisibility(View.GONE);
        } else {
            mClueTitleView.setText(R.string.game_over);
            mClueSubtitleView.setText(R.string.team_finished_subtitle);
            mClueAudio.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a route's clue, with a missing title or subtitle shown as empty text. The audio button
     * appears only when the route has a clue-audio URL.
     */
    private void setClue(GameRoute routeNow ) {
        mClueTitleView.setText(routeNow.getClueTitle() != null ? routeNow.getClueTitle() : "");
        mClueSubtitleView.setText(routeNow.getClueSubtitle() != null ? routeNow.getClueSubtitle() : "");

        if (routeNow.getClueAudio() != null) {
            mClueAudio.setVisibility(View.VISIBLE);

            mClueAudio.setImageLevel(CLUE_AUDIO_IMAGE_LEVEL_PLAY);
            final String audioUrl = routeNow.getClueAudio();
            mClueAudio.setOnClickListener(new View.OnClickListener() {
                // Each clue gets a new listener with its own flag. The first tap starts the clue's
                // audio, and later taps switch between pause and resume.
                private boolean isFirstTime = true;

                @SuppressWarnings("deprecation")
                @Override
                public void onClick(View v) {

                    if (isFirstTime) {
                        // When playback completes, the icon goes back to the play level so the
                        // next tap is offered as play.
                        mAudioPlayer.playAudio(audioUrl, true, new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mClueAudio.setImageLevel(CLUE_AUDIO_IMAGE_LEVEL_PLAY);
                            }
                        });
                        mClueAudio.setImageLevel(CLUE_AUDIO_IMAGE_LEVEL_PAUSE);
                        isFirstTime = false;
                    } else {
                        // canPause stands in for "playing now": a playing clip is paused,
                        // otherwise playback resumes.
                        if (mAudioPlayer.canPause()) {
                            mClueAudio.setImageLevel(CLUE_AUDIO_IMAGE_LEVEL_PLAY);
                            mAudioPlayer.pause();
                        } else {
                            mClueAudio.setImageLevel(CLUE_AUDIO_IMAGE_LEVEL_PAUSE);
                            mAudioPlayer.start();
                        }
                    }
                }
            });

        } else {
            mClueAudio.setVisibility(View.GONE);
        }
    }

    /**
     * Needs five extras: game id, instance id, locale, team id and the joined teams. The Game is
     * built from the cached game plist for that id and locale. The team score comes from the
     * intent, defaulting to 0, and progress is read from the preferences stored for this instance.
     */
    private boolean restoreGame() {
        boolean value = false;
        Intent intent = getIntent();
        mGameId = intent.getStringExtra(Constants.INTENT_GAME_ID);
        mGameInstanceId = intent.getStringExtra(Constants.INTENT_GAME_INSTANCE_ID);
        mGameLocale = intent.getStringExtra(Constants.INTENT_GAME_LOCALE);
        mTeamId = intent.getStringExtra(Constants.INTENT_USER_TEAM_ID);
        mIsOrgnizer = intent.getBooleanExtra(Constants.INTENT_IS_ORGANIZER, false);
        PListArray joinedTeams = (PListArray) getIntent().getSerializableExtra(Constants.INTENT_GAME_JOINED_TEAMS);
        if (mGameId != null && mGameInstanceId != null && mGameLocale != null && mTeamId != null && joinedTeams != null) {
            mGame = new Game((PListDict) DownloadManager.ResourceManager.getGamePList(mGameId, mGameLocale).getRootElement(), joinedTeams);
            mTeams = mGame.getTeams();
            mMyTeam = mTeams.get(mTeamId);
            mMyTeam.setScore(intent.getIntExtra(Constants.INTENT_USER_TEAM_SCORE, 0));

            SharedPreferences sp = TreasureHuntApp.getGameProcessPref(this, mGameInstanceId);
            mGameProgress = GameProgress.restoreProgress(mGame, mMyTeam, sp);

            String status_code = getIntent().getStringExtra(Constants.INTENT_GAME_STATUS);
            // A game the server already reports as finished is closed at once. The finish message
            // is handled only after onCreate returns, when the status is PLAYING and the views
            // exist.
            if (status_code != null && status_code.equals(STATUS_CODE_FINISHED)) {
                finishGame();
            }

            value = true;
        }

        return value;
    }

    /**
     * Stops the uploads and location updates that are set up, then queues the game-over sequence
     * on mHandler and marks progress as GAME_OVER. When called from restoreGame, mLocationMgr is
     * still null, so that step is skipped.
     */
    private void finishGame() {
        if (mUpdateLocationTask != null) {
            mUpdateLocationTask.stop();
        }

        if (mUpdateGameProgress != null) {
            mUpdateGameProgress.stop();
        }

        if (mLocationMgr != null) {
            mLocationMgr.removeUpdates(mLocationListener);
        }

        mHandler.sendEmptyMessage(MESSAGE_FINISH_GAME);
        mGameProgress.setGameStatus(GameProgress.GameStatus.GAME_OVER);
    }

    /**
     * Drawable levels for the clue-audio icon, one for play and one for pause.
     */
    private static final int CLUE_AUDIO_IMAGE_LEVEL_PLAY = 1;
    private static final int CLUE_AUDIO_IMAGE_LEVEL_PAUSE = 2;


    private Sensor mAccelerometer;
    private Sensor mMagnetometer;
    private SensorManager mSensorManager;
    /**
     * Latest accelerometer and magnetic readings. A heading is computed only once both have
     * arrived.
     */
    private float[] mGravity;
    private float[] mGeomagnetic;

    private Vibrator mVibrator;

    /**
     * One queued upload of a challenge result, "True" or "False", sent with the team's current
     * score and position. Its run repeats until a plist has been parsed.
     */
    private class ChallengeResultTask extends TaskQueue.QueuedTask {
        private String mChaId = null;
        private String mChaResult = null;

        public ChallengeResultTask(String chaId, String chaResult) {
            mChaId = chaId;
            mChaResult = chaResult;
        }

        @Override
        public void run() {
            PList plist = null;
            try {
                URL url = new URL(String.format("%sgame/phone/challenge_completed/?game_instance_id=%s&team_id=%s&score=%s"
                        + "&latitude=%s&longitude=%s&challenge_id=%s&challenge_completed=%s",
                        TreasureHuntApp.getServerHost(),
                        mGameInstanceId, mTeamId, mMyTeam.getScore(),
                        mMyTeam.getPosition().latitude,
                        mMyTeam.getPosition().longitude,
                        mChaId, mChaResult));
                TreasureHuntApp.LOGI(TAG, url.toString());
                URLConnection con = url.openConnection();
                InputStream input = con.getInputStream();
                plist = TreasureHuntApp.getPListFromInputStream(input);

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }

            // retry until the server has answered
            mRepeatRun = plist == null;
        }
    }

    /**
     * Sends the team position and score every refresh and skips the request while no fix is known.
     * A dictionary response is passed to mRefreshTeams on the UI thread. The thread is suspended
     * during challenges and stopped by finishGame or onDestroy.
     */
    private RefreshThread mUpdateLocationTask = new RefreshThread() {

        @Override
        protected void refresh() {
            if (mMyTeam.getPosition() != null) {
                PList plist = null;
                try {
                    URL url = new URL(TreasureHuntApp.getServerHost() + "game/phone/"
                            + String.format("update_position/?team_id=%s&game_instance_id=%s&score=%s&latitude=%s&longitude=%s",
                            mTeamId, mGameInstanceId, mMyTeam.getScore(),
                            mMyTeam.getPosition().latitude,
                            mMyTeam.getPosition().longitude));
                    TreasureHuntApp.LOGI(TAG, url.toString());
                    URLConnection con = url.openConnection();
                    InputStream input = con.getInputStream();
                    plist = TreasureHuntApp.getPListFromInputStream(input);

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                }

                // Only dictionary roots are passed on. Other responses are ignored until the next
                // refresh.
                if (plist != null && (plist.getRootElement() instanceof PListDict)) {
                    mTeamsPList = (PListDict) plist.getRootElement();
                    runOnUiThread(mRefreshTeams);
                }
            }
        }
    };

    /**
     * Carries the latest server response from the upload thread to the UI runnable. The runnable
     * clears it after use, so a repeated post does nothing.
     */
    private PListDict mTeamsPList = null;
    private Runnable mRefreshTeams = new Runnable() {
        @Override
        public void run() {
            // Applies the teams_info data, refreshes the board and ends the game when the server
            // status is FINISHED. The GAME_OVER check keeps finishGame from running twice.
            if (mTeamsPList != null) {
                updateTeams(mTeamsPList.getConfigurationArray(PLIST_KEY_TEAMS_INFO));
                mScoreBoard.refreshTeamScoreBoard(mTeams);
                mScoreBoard.refreshTeamTotalScore(mMyTeam.getScore(), mGameProgress);
                if (mGameProgress.getGameStatus() != GameProgress.GameStatus.GAME_OVER) {
                    if (mTeamsPList.getConfiguration(PLIST_KEY_STATUS_CODE).getValue().equals(STATUS_CODE_FINISHED)) {
                        finishGame();
                    }
                }
                mTeamsPList = null;
            }
        }
    };

    /**
     * Started by teamFinished. It calls team_finished each refresh, and any failure returns early
     * so the next refresh retries. Once a plist parses, the thread stops itself.
     */
    private RefreshThread mUpdateGameProgress = new RefreshThread() {
        @Override
        protected void refresh() {
            PList plist = null;
            try {
                URL url = new URL(String.format(TreasureHuntApp.getServerHost() + "game/phone/team_finished/?game_instance_id=%s&team_id=%s",
                        mGameInstanceId, mTeamId));
                TreasureHuntApp.LOGI(TAG, url.toString());
                URLConnection con = url.openConnection();
                InputStream input = con.getInputStream();
                plist = TreasureHuntApp.getPListFromInputStream(input);

            } catch (MalformedURLException e) {
                e.printStackTrace();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            } catch (SAXException e) {
                e.printStackTrace();
                return;
            }

            if (plist == null) {
                return;
            }

            stop();
        }
    };

    /**
     * Organizer's end-game request, repeated each refresh until the response body is exactly "OK".
     */
    private RefreshThread mEndGameTask = new RefreshThread() {
        private static final String STATUS_CODE_OK = "OK";

        @Override
        protected void refresh() {
            String result = null;
            try {
                URL url = new URL(TreasureHuntApp.getServerHost() + "game/phone/"
                        + String.format("finish_game/?team_id=%s&game_instance_id=%s&",
                        mTeamId, mGameInstanceId));
                TreasureHuntApp.LOGI(TAG, url.toString());
                URLConnection con = url.openConnection();
                InputStream input = con.getInputStream();
                result = TreasureHuntApp.getStringFromInputStream(input);

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (result != null && result.equals(STATUS_CODE_OK)) {
                stop();
            }
        }
    };

    /**
     * Runs only while progress is GAME_IN_PROGRESS and returns whether the find was accepted. It
     * removes location updates so no other treasure triggers during the challenges, sets
     * CHALLENGING, updates pins, score and server, opens the treasure-found screen, and suspends
     * position uploads until goBackToGame.
     */
    private boolean treasureFound(Treasure treasure) {
        boolean treasureFound = false;
        if (mGameProgress.getGameStatus() == GameProgress.GameStatus.GAME_IN_PROGRESS) {
            treasureFound = true;
            mLocationMgr.removeUpdates(mLocationListener);
            mVibrator.vibrate(200);
            if (mScoreBoard.getParent() != null) {
                // A parent means the reused scoreboard view is currently shown in its dialog.
                dismissDialog(R.id.dialog_show_scoreboard);
            }
            mGameStatus = GameStatus.CHALLENGING;
            mLastFoundTreasure = treasure;
            mNextChallenge = 0;
            // Known as found, so no later route puts its pin back.
            mFoundTreasures.add(treasure);
            showNextTreasures(treasure);

            // The score is added before the request runs, so the treasure_found call carries the
            // new total.
            mMyTeam.addScore(mLastFoundTreasure.getScore());
            mTeamScore.setText(String.valueOf(mMyTeam.getScore()));
            mGameProgress.treasureFound(treasure);

            new FoundTreasureTask().execute(treasure.getId());

            Intent intent = new Intent(this, TreasureFoundActivity.class);
            intent.putExtra(Constants.INTENT_GAME_ID, mGameId);
            intent.putExtra(Constants.INTENT_GAME_LOCALE, mGameLocale);
            intent.putExtra(Constants.INTENT_TREASURE_TITLE, mLastFoundTreasure.getTitle());
            intent.putExtra(Constants.INTENT_TREASURE_SUBTITLE, mLastFoundTreasure.getSubtitle());
            intent.putExtra(Constants.INTENT_TREASURE_SCORE, mLastFoundTreasure.getScore());
            intent.putExtra(Constants.INTENT_TREASURE_CHALLENGE_NUMBER, mLastFoundTreasure.getChallenges().length);
            intent.putExtra(Constants.INTENT_TREASURE_IMAGE, mLastFoundTreasure.getImage());
            intent.putExtra(Constants.INTENT_TREASURE_AUDIO, mLastFoundTreasure.getAudio());
            startActivityForResult(intent, REQUEST_CODE_TREASURE_FOUND);
            // Stops any clue audio that is still playing while the treasure screen is up.
            AudioPlayer.getInstance(this).stopPlayer();

            mUpdateLocationTask.suspend();
        }
        return treasureFound;
    }

    /**
     * Markers for team positions, and the set of found treasures that showNextTreasures checks so
     * it does not put a pin back.
     */
    private TeamPositionOverlay mTeamPositionOverlay = null;
    private HashSet<Treasure> mFoundTreasures = null;

    /**
     * Merges the server's team list into the game, passing this team's id, and then redraws the
     * team markers.
     */
    private void updateTeams(PListArray info) {
        mGame.updateTeams(info, mMyTeam.getId());
        mTeamPositionOverlay.refreshTeamPostions();
    }

    /**
     * Must run after restoreGame. Text views use the app typeface, tapping the score opens the
     * scoreboard and tapping the compass toggles fullscreen. The potion button shows the remaining
     * count and disables itself when its dialog opens.
     */
    private void initView() {
        Typeface face = ((TreasureHuntApp) getApplication()).getTypeFaceShag();

        mTeamScore = (TextView) findViewById(R.id.team_score);
        mTeamScore.setTypeface(face);
        mTeamScore.setClickable(true);
        mTeamScore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(R.id.dialog_show_scoreboard);
            }
        });

        mCompass = (CompassView) findViewById(R.id.compass);
        mCompass.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mCompass.toggleFullscreen();
            }
        });

        mClueTitleView = (TextView) findViewById(R.id.clue_title);
        mClueTitleView.setTypeface(face);

        mClueSubtitleView = (TextView) findViewById(R.id.clue_subtitle);
        mClueSubtitleView.setTypeface(face);

        mClueAudio = (ImageView) findViewById(R.id.clue_audio);

        mRewardItemPotion = (Button) findViewById(R.id.btn_reward_item_potion);
        mRewardItemPotion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mGameProgress.canUseRewardItem(EXT_NAME_ELIXIR_INVISIBLE)) {
                    showDialog(R.id.dialog_using_elixir_invisible);
                    view.setClickable(false);
                }
            }
        });
        // Starting potion state comes from the restored progress. The listener below keeps it
        // current.
        mRewardItemPotion.setClickable(mGameProgress.canUseRewardItem(EXT_NAME_ELIXIR_INVISIBLE));
        mRewardItemPotion.setText(String.valueOf(mGameProgress.getInvisiblePotionNumber()));

        initMapView();

        // The scoreboard is built once and reused by its dialog, and the end-game button lives
        // inside it.
        mScoreBoard = new ScoreBoard(this, mGameProgress, mTeams, mMyTeam);
        mBtnEndGame = (Button) mScoreBoard.findViewById(R.id.btn_end_game);
        mBtnEndGame.setTypeface(face);
        mBtnEndGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog(R.id.dialog_confirm_end_game);
            }
        });
        // End game is offered only to an organizer and only while the game is not over.
        // onGameStatusChanged applies the same rule again.
        mBtnEndGame.setVisibility(mGameProgress.getGameStatus() != GameProgress.GameStatus.GAME_OVER && mIsOrgnizer? View.VISIBLE : View.GONE);
        // Every progress event writes the whole progress to this instance's preferences with a
        // synchronous commit, so a crash loses at most the latest change.
        mGameProgress.addGameProgressChangeListener(new GameProgress.GameProgressChangeListener() {
            @Override
            public void onTreasureFound(GameProgress gameProgress) {
                Editor editor = TreasureHuntApp.getGameProcessPref(TreasureHuntActivity.this, mGameInstanceId).edit();
                mGameProgress.storeProgress(editor);
                editor.commit();
            }

            @Override
            public void onChallengeFinished(GameProgress gameProgress) {
                Editor editor = TreasureHuntApp.getGameProcessPref(TreasureHuntActivity.this, mGameInstanceId).edit();
                mGameProgress.storeProgress(editor);
                editor.commit();
            }

            @Override
            public void onGameStatusChanged(GameProgress gameProgress, GameProgress.GameStatus oldStatus) {
                mScoreBoard.setGameStatus(gameProgress.getGameStatus());
                mBtnEndGame.setVisibility(gameProgress.getGameStatus() != GameProgress.GameStatus.GAME_OVER && mIsOrgnizer? View.VISIBLE : View.GONE);
                Editor editor = TreasureHuntApp.getGameProcessPref(TreasureHuntActivity.this, mGameInstanceId).edit();
                mGameProgress.storeProgress(editor);
                editor.commit();
            }

            @Override
            public void onRewardItemNumberChanged(GameProgress gameProgress, String ext_name) {
                mRewardItemPotion.setClickable(mGameProgress.canUseRewardItem(EXT_NAME_ELIXIR_INVISIBLE));
                mRewardItemPotion.setText(String.valueOf(mGameProgress.getInvisiblePotionNumber()));
                Editor editor = TreasureHuntApp.getGameProcessPref(TreasureHuntActivity.this, mGameInstanceId).edit();
                mGameProgress.storeProgress(editor);
                editor.commit();
            }
        });
    }

    /**
     * Sets up the map-type toggle and the overlays, pins isolated treasures, replays restored
     * finds to rebuild pins and clue, and fits the camera once to the pins.
     */
    private void initMapView() {
        final Button btnSwitch = (Button) findViewById(R.id.switch_maptype);
        btnSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches between normal and hybrid map types. The button then shows the name of
                // the other type.
                if (mMapView.getMap().getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                    mMapView.getMap().setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    btnSwitch.setText(R.string.map);
                } else {
                    mMapView.getMap().setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    btnSwitch.setText(R.string.hybrid);
                }
            }
        });
        mMapView.getMap().setMyLocationEnabled(true);


        mTeamPositionOverlay = new TeamPositionOverlay(this, mMapView.getMap(),
                mGame.getTeams(), mTeamId);

        mFoundTreasures = new HashSet<Treasure>();
        mFoundTreasuresOverlay = new PopupOverlay(this, mMapView.getMap());
        mFutureTreasurePins = new HashMap<Treasure, IsolatedTreasurePin>();
        mFutureTreasuresOverlay = new PopupOverlay(this, mMapView.getMap());

        // Isolated treasures get pins from the start, with no route needed to reach them.
        HashSet<Treasure> isolatedTreasures = mGame.getIsolatedTreasures();
        IsolatedTreasurePin treasurePin;

        for (Treasure treasure : isolatedTreasures) {
            treasurePin = new IsolatedTreasurePin(treasure);
            mFutureTreasurePins.put(treasure, treasurePin);
            mFutureTreasuresOverlay.addOverlay(treasurePin);
        }

        // The team's start route. Its clue is shown unless its destination is already among the
        // restored finds.
        GameRoute startPointRoute = mGame.findTeamStartRoute(mTeamId);
        boolean startPointFound = false;
        Treasure treasure;
        for (GameProgress.TreasureStatus status : mGameProgress.getFoundTreasures()) {
            treasure = status.getTreasure();
            if (startPointRoute != null && treasure.equals(startPointRoute.getToTreasure())) {
                startPointFound = true;
            }
            mFoundTreasures.add(treasure);
        }

        // Replaying each restored find moves its pin to the found overlay and adds pins for its
        // routes. The clue left after this depends on the set's iteration order, so the start clue
        // below takes precedence when the start is not found.
        for (Treasure foundTreasure : mFoundTreasures) {
            showNextTreasures(foundTreasure);
        }

        if (startPointRoute != null && !startPointFound) {
            setClue(startPointRoute);
        }
        mTeamScore.setText(String.valueOf(mMyTeam.getScore()));
        // One-time camera fit: the first camera change removes the listener, then frames the
        // future pins or else the found pins with 50 px padding. Waiting for that event gives the
        // map a size before a bounds-based update is applied.
        mMapView.getMap().setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                mMapView.getMap().setOnCameraChangeListener(null);

                if (mFutureTreasuresOverlay.size() != 0) {
                    mMapView.getMap()
                            .moveCamera(
                                    CameraUpdateFactory.newLatLngBounds(mFutureTreasuresOverlay.getLatLngBounds(),
                                            50));
                } else if (mFoundTreasuresOverlay.size() != 0) {
                    mMapView.getMap()
                            .moveCamera(
                                    CameraUpdateFactory.newLatLngBounds(
                                            mFoundTreasuresOverlay.getLatLngBounds(), 50));
                }
            }
        });
        // Only for test games, info-window taps are forwarded to the future-pin overlay.
        if (mGame.isTestGame()) {
            mMapView.getMap().setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    if (mFutureTreasuresOverlay != null) {
                        mFutureTreasuresOverlay.onInfoWindowClick(marker);
                    }
                }
            });
        }

    }

    /**
     * Sensors are looked up once here. onResume registers them and onPause unregisters them.
     */
    private void initCompass() {
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            mGravity = event.values;
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mGeomagnetic = event.values;
        }

        if (mGravity != null && mGeomagnetic != null) {

            // The rotation matrix needs both readings and can fail. orientation[0] is the azimuth
            // in radians, which is converted to degrees and negated, so an azimuth of π/2 gives
            // -90 for the compass.
            float R[] = new float[9];
            float I[] = new float[9];
            boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
            if (success) {
                float orientation[] = new float[3];
                SensorManager.getOrientation(R, orientation);
                float degree = (float) (-orientation[0] * 360 / (2 * Math.PI));
                mCompass.setDegree(degree);
            }
        }


    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Only when mIsLeader is set: the listener keeps the best fix so far by isBetterLocation. A
     * GPS shutdown prompts the enable dialog after 2 s, and each accepted fix moves the team
     * through onNewLocation.
     */
    private void initGPS() {
        if (mIsLeader) {
            mLocationMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            mLocationListener = new LocationListener() {
                private Location mPreviousLocation = null;

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                    if (mPreviousLocation == null) {
                        // The first enabled provider seeds the comparison base with its last known
                        // fix, which may be null.
                        mPreviousLocation = mLocationMgr.getLastKnownLocation(provider);
                    } else {
                        Location location = mLocationMgr.getLastKnownLocation(provider);
                        if (location != null && isBetterLocation(location, mPreviousLocation)) {
                            mPreviousLocation = location;
                        }
                    }
                }

                @Override
                public void onProviderDisabled(String provider) {
                    if (provider.equals(LocationManager.GPS_PROVIDER)) {
                        mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_DIALOG_ENABLE_GPS, 2000);
                    }

                }

                @Override
                public void onLocationChanged(Location location) {
                    // A fix that is not better than the previous one is dropped, and the team
                    // marker does not move.
                    if (isBetterLocation(location, mPreviousLocation)) {
                        TreasureHuntApp.LOGI(TAG, "location changed: " + location.toString());
                        float accuracy = location.getAccuracy();
                        TreasureHuntActivity.this.onNewLocation(new LatLng(location.getLatitude(), location.getLongitude()), accuracy);
                        mPreviousLocation = location;
                    }
                }
            };

            mLocationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 1, mLocationListener);
            try {
                mLocationMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 1, mLocationListener);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 1000 * 60 * 2 = 120000 ms. A fix more than this much newer always wins, and one more than
     * this much older always loses.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    /**
     * Determines whether one Location reading is better than the current Location fix
     *
     * @param location            The new Location that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want to compare the new one
     */
    private boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean value = false;
        if (currentBestLocation == null) {
            // A new location is always better than no location
            value = true;
        } else {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // Example: a fix 30 s newer whose accuracy is 50 m against 20 m gives accuracyDelta
            // 30. It is less accurate but not significantly, so it is accepted only when both
            // fixes come from the same provider.
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            // If it's been more than two minutes since the current location, use the new location
            // because the user has likely moved
            if (isSignificantlyNewer) {
                value = true;
                // If the new location is more than two minutes older, it must be worse
            } else if (isSignificantlyOlder) {
                value = false;
            } else {
                // Check whether the new location fix is more or less accurate
                float accuracyDelta = location.getAccuracy() - currentBestLocation.getAccuracy();
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                // A fix 200 m or more less accurate than the current one is never taken just for
                // being newer.
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
                // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate) {
                    value = true;
                } else if (isNewer && !isLessAccurate) {
                    value = true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    value = true;
                }
            }
        }

        return value;
    }

    /**
     * Checks whether two providers are the same
     */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same, and a null against a non-null provider does not.
        boolean value = true;
        if (provider1 == null) {
            value = provider2 == null;
        } else {
            value = provider1.equals(provider2);
        }
        return value;
    }

    /**
     * Repeats the hide_team request until the parsed root element reads "OK". It then posts
     * MESSAGE_POST_HIDE_TEAM to the UI thread and stops.
     */
    private class HideTeamTask extends RefreshThread {
        private static final String STATUS_CODE_OK = "OK";
        private static final String STATUS_CODE_ERROR = "ERROR";
        private static final String STATUS_CODE_INVALID = "INVALID";

        @Override
        protected void refresh() {
            PList plist = null;
            try {
                URL url = new URL(TreasureHuntApp.getServerHost() + "game/phone/"
                        + String.format("hide_team/?team_id=%s&game_instance_id=%s&",
                        mTeamId, mGameInstanceId));
                TreasureHuntApp.LOGI(TAG, url.toString());
                URLConnection con = url.openConnection();
                InputStream input = con.getInputStream();
                plist = TreasureHuntApp.getPListFromInputStream(input);

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }

            // Any other answer, or a failed request, leaves the thread running so the next refresh
            // tries again.
            if (plist != null && plist.getRootElement().toString().equals(STATUS_CODE_OK)) {
                mHandler.sendEmptyMessage(MESSAGE_POST_HIDE_TEAM);
                stop();
            }
        }
    }

    /**
     * Reports a find through the treasure_found path with the team's score and position. A null
     * result opens the retry dialog.
     */
    private class FoundTreasureTask extends PListAsyncTask {

        private String mTreasureId = null;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected PList doInBackground(String... params) {
            // The id is kept in the task, and the path is built from it and from the current team
            // score and position.
            mTreasureId = params[0];
            return super.doInBackground(String.format("treasure_found/?team_id=%s&game_instance_id=%s&treasure_id=%s&score=%s"
                    + "&latitude=%s&longitude=%s",
                    mTeamId, mGameInstanceId, params[0], mMyTeam.getScore(),
                    mMyTeam.getPosition().latitude,
                    mMyTeam.getPosition().longitude));
        }

        @Override
        protected void onPostExecute(PList result) {
            if (result != null) {
                PListDict dict = (PListDict) result.getRootElement();
                // showNextTreasures has already removed the found pin, so an empty future overlay
                // means no reachable treasure is left for this team.
                if (mFutureTreasuresOverlay.size() == 0) {
                    teamFinished();
                }
                updateTeams(dict.getConfigurationArray(PLIST_KEY_TEAMS_INFO));
            } else {
                // the server has not heard of the find: offer to send it again
                showDialog(R.id.dialog_get_next_treasure_error);
            }
        }
    }

    /**
     * Stops location updates, marks the team finished and sets TEAM_FINISHED. It then starts
     * reporting team_finished until the server answers.
     */
    private void teamFinished() {
        if (mLocationMgr != null) {
            mLocationMgr.removeUpdates(mLocationListener);
        }

        mMyTeam.setFinished(true);
        mGameProgress.setGameStatus(GameProgress.GameStatus.TEAM_FINISHED);
        mUpdateGameProgress.start();

    }

    /**
     * Called for each accepted fix: stores the team position and redraws markers. While PLAYING,
     * the first future pin whose treasure accepts the position triggers treasureFound. The loop
     * must stop there, because treasureFound changes mFutureTreasurePins through
     * showNextTreasures, and continuing over its key set would throw.
     */
    public void onNewLocation(LatLng position, float accuray) {
        mMyTeam.setPosition(position);
        mTeamPositionOverlay.refreshTeamPostions();

        if (mGameStatus == GameStatus.PLAYING && mFutureTreasurePins != null) {
            for (Treasure treasure : mFutureTreasurePins.keySet()) {
                if (treasure.checkPosition(position)) {
                    treasureFound(treasure);
                    break;
                }
            }
        }
    }
}
