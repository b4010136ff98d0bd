/*
 * Base screen for one game's details. loadGame shows a blocking progress dialog and starts two
 * background requests keyed by mGameId: one for the game's property list and one for its
 * thumbnail. The detail result fills in the treasure and challenge counts and builds one flag
 * button per locale. Clicking a flag stores its language code in mSelectedLanguage, swaps in the
 * localized title and subtitle, and tells the AudioHandler, which plays that locale's audio from
 * mLocaleAudios. Whichever request finishes second closes the dialog and reports SUCCESS through
 * gameLoaded; a missing detail reports FAILED, and the dialog's cancel button reports CANCELED.
 */
package com.cynovik.treasurehunt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynovik.library.util.ScaleFactory;
import com.cynovik.plist.util.PList;
import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.treasurehunt.Constants;
import com.cynovik.treasurehunt.R;
import com.cynovik.treasurehunt.TreasureHuntApp;
import com.cynovik.treasurehunt.Utils;
import com.cynovik.treasurehunt.downloader.DownloadManager;
import com.cynovik.treasurehunt.downloader.InputStreamAsyncTask;
import com.cynovik.treasurehunt.downloader.PListAsyncTask;
import com.cynovik.treasurehunt.view.AbstractAudioHandler;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public abstract class GameDetailActivity extends Activity {

    private static final String TAG = GameDetailActivity.class.getSimpleName();

    /**
     * The only message code mHandler acts on; it is sent when the detail request returns no plist.
     */
    private static final int MESSAGE_SHOW_NETWORK_ERROR = 0;

    private static final String PLIST_KEY_GAME_TITLE = "title";
    private static final String PLIST_KEY_GAME_SUBTITLE = "description";
    private static final String PLIST_KEY_GAME_AUDIO_URL = "audio_url";
    private static final String PLIST_KEY_GAME_LANGUAGE_CODE = "language_code";
    private static final String PLIST_KEY_LOCALE_GAME = "locale_game";
    private static final String PLIST_KEY_TEAM_NUM = "max_teams_count";
    private static final String PLIST_KEY_TREASURE_NUM = "treasures_count";
    private static final String PLIST_KEY_CHALLENGE_NUM = "challenges_count";
    private static final String PLIST_KEY_IS_FREE = "is_free";

    private static final int DEFAULT_START_HOURS = 3;

    private AudioHandler mAudioHandler;
    private DownloadManager mDownloadManager;
    private Typeface mTypeface;

    protected String mGameId = null;

    private ImageView mGameImage = null;
    private TextView mGameLocaleTitle = null;
    private TextView mGameLocaleSubtitle = null;

    /**
     * Maps a language code to the value of that locale's audio_url entry. Only locales with a
     * non-blank value get an entry, so a missing key means the locale has no audio. With load
     * factor 1 the table grows only once it is completely full.
     */
    protected Map<String, String> mLocaleAudios = new HashMap<String, String>(15, 1F);
    /**
     * Language code of the flag clicked last, and the state AudioHandler reads; it stays null
     * until the first flag is selected.
     */
    protected String mSelectedLanguage = null;

    /**
     * Each AsyncTask instance can be executed only once, so this can run at most once per
     * activity. mGameId must be set first because both requests build their paths from it.
     * setupGameView must already have run because the results write into its views.
     */
    protected void loadGame(){
        showDialog(R.id.dialog_loading_game);
        mGetGameDetail.execute();
        mGetGameImage.execute();
    }

    /**
     * Caches the app typeface, finds the title, subtitle and thumbnail views, and wraps the play
     * button in an AudioHandler. The task callbacks and the language listener all dereference
     * these fields.
     */
    protected void setupGameView() {
        mTypeface = ((TreasureHuntApp) getApplication()).getTypeFaceShag();
        mGameImage = (ImageView) findViewById(R.id.game_thumb_image);
        mGameLocaleTitle = (TextView) findViewById(R.id.game_locale_title);
        mGameLocaleTitle.setTypeface(mTypeface);
        mGameLocaleSubtitle = (TextView) findViewById(R.id.game_locale_subtitle);
        mGameLocaleSubtitle.setTypeface(mTypeface);

        mAudioHandler = new AudioHandler(this, (ImageView) findViewById(R.id.btn_play_game_audio));
    }

    /**
     * Shared by every flag button. It reads the language code from the default tag and the title
     * and subtitle from the keyed tags that createNewLocalView stores, so the tag ids used here
     * and there must match.
     */
    private View.OnClickListener mLanguageBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mSelectedLanguage = (String) view.getTag();
            mGameLocaleTitle.setText((CharSequence) view.getTag(R.id.game_locale_title));
            mGameLocaleSubtitle.setText((CharSequence) view.getTag(R.id.game_locale_subtitle));

            // Covers clicks that arrive before setupGameView has created the handler.
            if (null != mAudioHandler) {
                mAudioHandler.onStateChanged(mSelectedLanguage);
            }
        }
    };

    /**
     * Shows the network error dialog on a later pass of the main loop rather than inside
     * onPostExecute. The isFinishing check keeps it from opening dialogs on a closing activity,
     * for example when gameLoaded(FAILED) has already finished it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isFinishing() && msg.what == MESSAGE_SHOW_NETWORK_ERROR) {
                dismissDialog(R.id.dialog_loading_game);
                showDialog(R.id.dialog_network_error);
            }
        }
    };

    /**
     * Resource ids serve as dialog ids here; any other id yields null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == R.id.dialog_network_error) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_network_error_title)
                    .setMessage(R.string.dialog_network_error_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Dismissing the error closes the whole screen, since there is no game
                            // to show.
                            finish();
                        }
                    });
            dialog = builder.create();
        } else if (id == R.id.dialog_loading_game) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.dialog_loading_game));
            // Back cannot close the spinner, so the only way out while loading is the cancel
            // button below.
            progressDialog.setCancelable(false);
            progressDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so
                    // cancelling both keeps either task from reporting SUCCESS later on a screen
                    // the user has left.
                    mGetGameImage.cancel(true);
                    mGetGameDetail.cancel(true);
                    dialogInterface.dismiss();
                    gameLoaded(GameLoadStatus.CANCELED);
                }
            });
            dialog = progressDialog;
        }
        return dialog;
    }

    protected enum GameLoadStatus {
        CANCELED, SUCCESS, FAILED;
    }

    /**
     * Called when loading ends: SUCCESS comes from whichever task completes last, FAILED from a
     * null detail plist, CANCELED from the loading dialog's button.
     */
    protected abstract void gameLoaded(GameLoadStatus status);

    /**
     * Fetches the game's detail plist; the passed params are ignored and the path is built from
     * mGameId alone.
     */
    private PListAsyncTask mGetGameDetail = new PListAsyncTask() {
        @Override
        protected PList doInBackground(String... params) {
            return super.doInBackground("get_game_detail/?game_id=" + mGameId);
        }

        @Override
        protected void onPostExecute(PList pList) {
            // A null plist is treated as a network failure. The thumbnail request is cancelled so
            // it cannot report SUCCESS, and the error dialog is queued. The subclass receives
            // FAILED right away, before that dialog appears.
            if (null == pList) {
                mGetGameImage.cancel(true);
                mHandler.sendEmptyMessage(MESSAGE_SHOW_NETWORK_ERROR);
                gameLoaded(GameLoadStatus.FAILED);
                return;
            }

            LinearLayout languageBtns = (LinearLayout) findViewById(R.id.game_locale_btns);

            ImageView firstLang = null;

            PListDict root = (PListDict) pList.getRootElement();
            setGameNums(R.id.game_num_treasure, root.getConfigurationInteger(PLIST_KEY_TREASURE_NUM).getValue());
            setGameNums(R.id.game_num_challenge, root.getConfigurationInteger(PLIST_KEY_CHALLENGE_NUM).getValue());
            PListArray localeGame = root.getConfigurationArray(PLIST_KEY_LOCALE_GAME);
            int size = localeGame.size();
            PListDict gameDetail;
            ImageView tmpLang;

            int imageSize = getResources().getDimensionPixelSize(R.dimen.flag_size);

            // One square flag button per locale, flag_size pixels on a side with a 5 pixel gap
            // below, added in plist order.
            for (int i = 0; i < size; i++) {
                gameDetail = (PListDict) localeGame.get(i);
                tmpLang = createNewLocalView(gameDetail);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageSize, imageSize);
                params.bottomMargin = 5;
                languageBtns.addView(tmpLang, params);
                if (i == 0) {
                    firstLang = tmpLang;
                }
            }
            // With a single locale there is nothing to choose, so the row is hidden, though that
            // locale is still selected below. With zero locales no flag exists and nothing is
            // selected.
            if (size == 1) {
                languageBtns.setVisibility(View.GONE);
            }

            if (null != firstLang) {
                // Clicking the first flag through its listener selects the default language, fills
                // the title and subtitle, and updates the audio button.
                firstLang.performClick();
            }

            // Both callbacks run on the main thread, and AsyncTask marks a task FINISHED only
            // after its onPostExecute returns. So only the later of the two to complete sees the
            // other as FINISHED and closes the dialog.
            if (mGetGameImage.getStatus() == AsyncTask.Status.FINISHED) {
                dismissDialog(R.id.dialog_loading_game);
                gameLoaded(GameLoadStatus.SUCCESS);
            }
        }

        private void setGameNums(int viewId, int num) {
            TextView view = (TextView) findViewById(viewId);
            view.setTypeface(mTypeface);
            view.setText(String.valueOf(num));
        }

        // Builds the flag for one locale. The image comes from FLAG_IMAGES by language code, the
        // default tag holds that code, and two keyed tags hold the localized title and subtitle
        // (either may be null). As a side effect, the locale's audio value is recorded in
        // mLocaleAudios unless it is null or whitespace only.
        private ImageView createNewLocalView(PListDict locale) {

            ImageView result = new ImageView(GameDetailActivity.this);

            String langCode = locale.getConfiguration(PLIST_KEY_GAME_LANGUAGE_CODE).getValue();
            result.setImageResource(Constants.FLAG_IMAGES.get(langCode));
            result.setTag(R.id.game_locale_title, Utils.getStringOrNull(locale, PLIST_KEY_GAME_TITLE));
            result.setTag(R.id.game_locale_subtitle, Utils.getStringOrNull(locale, PLIST_KEY_GAME_SUBTITLE));
            result.setTag(langCode);
            result.setPadding(3, 3, 3, 3);
            result.setOnClickListener(mLanguageBtnListener);

            String audio = Utils.getStringOrNull(locale, PLIST_KEY_GAME_AUDIO_URL);
            if (null != audio && audio.trim().length() != 0) {
                mLocaleAudios.put(langCode, audio);
            }

            return result;
        }
    };

    /**
     * Downloads the game thumbnail at a screen-scaled width and shows it squeezed to a fixed
     * height and tilted.
     */
    private InputStreamAsyncTask<Bitmap> mGetGameImage = new InputStreamAsyncTask<Bitmap>() {

        // Degrees passed to postRotate; a negative value turns the image counterclockwise on
        // screen.
        private static final int GAME_IMAGE_ROTATION = -13;

        @Override
        protected Bitmap consumeInputStream(InputStream inputStream) {
            // Yields null when the stream cannot be decoded; onPostExecute then leaves the image
            // view unchanged.
            return BitmapFactory.decodeStream(inputStream);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Requests a width of THUMB_IMAGE_WIDTH times the screen density so the server can
            // return an image sized for the device.
            return super.doInBackground(String.format("get_game_thumb_file/?max_width=%s&game_id=%s", Constants.THUMB_IMAGE_WIDTH * ScaleFactory.getDensity(GameDetailActivity.this), mGameId));
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (null != bitmap) {
                Matrix matrix = new Matrix();

                // Only the height is scaled: the ratio maps the bitmap height onto
                // THUMB_IMAGE_HEIGHT times density while the width factor stays 1. For example, a
                // 200 px tall bitmap with a 300 px target gives 1.5. The rotation is then applied
                // on top of the scaling.
                float scale_ratio = (Constants.THUMB_IMAGE_HEIGHT * ScaleFactory.getDensity(GameDetailActivity.this)) / bitmap.getHeight();
                matrix.postScale(1, scale_ratio);
                matrix.postRotate(GAME_IMAGE_ROTATION);
                // Because the matrix includes a rotation, createBitmap returns a new bitmap, so
                // the downloaded one can be recycled right after.
                mGameImage.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false));
                bitmap.recycle();
            }

            // A null bitmap still counts as done, so a missing thumbnail does not block SUCCESS.
            if (mGetGameDetail.getStatus() == AsyncTask.Status.FINISHED) {
                dismissDialog(R.id.dialog_loading_game);
                gameLoaded(GameLoadStatus.SUCCESS);
            }

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The handler is null if setupGameView never ran.
        if (null != mAudioHandler) {
            mAudioHandler.destroy();
        }
    }

    /**
     * Created lazily on first use and then reused, so the screen and its AudioHandler share one
     * instance.
     */
    protected DownloadManager getDownloadManager() {
        if (null == mDownloadManager) {
            mDownloadManager = new DownloadManager(this);
        }
        return mDownloadManager;
    }

    /**
     * Adapts the base audio player to this screen. The state is the selected language code and
     * every lookup goes through mLocaleAudios, so a locale gets audio only when its plist entry
     * had a non-blank audio_url.
     */
    class AudioHandler extends AbstractAudioHandler<String> implements View.OnClickListener {
        public AudioHandler(Context context, ImageView playPauseButton) {
            super(context, playPauseButton);
        }

        @Override
        protected String getCurrentState() {
            return mSelectedLanguage;
        }

        @Override
        protected boolean hasAudio(String state) {
            // A null state means no language has been chosen yet.
            return null != state && null != mLocaleAudios.get(state);
        }

        @Override
        @NotNull
        protected File getAudioFile(String state) {
            // Looks first for the copy among the game's files for this language. If that is not a
            // usable audio file, it falls back to the separate audio download path, which
            // getDownloadUrl and getDownloadUid address by the same game id, audio name and
            // language.
            String audioFile = mLocaleAudios.get(state);
            File audio = DownloadManager.ResourceManager.getGameFiles(mGameId, state, audioFile);
            if (!isAudioFile(audio)) {
                audio = new File(DownloadManager.ResourceManager.getGameAudioFile(mGameId, audioFile, state));
            }
            return audio;
        }

        @Override
        @NotNull
        protected String getDownloadUrl(String state) {
            return DownloadManager.getGameAudioDownloadUrl(mGameId, mLocaleAudios.get(state), state);
        }

        @Override
        protected String getDownloadUid(String state) {
            return DownloadManager.getGameAudioUid(mGameId, mLocaleAudios.get(state), state);
        }

        /**
         * Hands back the activity's lazily created manager, so playback downloads share it with
         * the rest of the screen.
         */
        @Override
        protected com.cynovik.library.downloader.DownloadManager getDownloadManager() {
            return GameDetailActivity.this.getDownloadManager();
        }
    }

}
