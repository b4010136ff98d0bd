/*
 * Redeems an invitation code with the server, shows the game's details, fetches and unpacks the
 * game content when it is not already cached, then joins or rejoins the game and hands over to the
 * next activity. Control runs onCreate, then SendingCodeTask, then setupView and loadGame, then
 * gameLoaded, then the enter button. From there it goes either straight to enterGame, or through a
 * download and UnzipTask first. enterGame starts JoinGameTask, which may chain to RejoinGameTask,
 * and the flow ends in teamJoined or rejoinGame. The game id, instance id, revision, locale and
 * nickname fields are filled in this order, and later steps read them.
 */
package com.cynovik.treasurehunt.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cynovik.library.downloader.DownloadManager;
import com.cynovik.library.downloader.IDownloadInterface;
import com.cynovik.plist.util.PList;
import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListString;
import com.cynovik.treasurehunt.Constants;
import com.cynovik.treasurehunt.Log;
import com.cynovik.treasurehunt.R;
import com.cynovik.treasurehunt.TreasureHuntApp;
import com.cynovik.treasurehunt.downloader.PListAsyncTask;

import java.io.File;
import java.net.URLEncoder;

public class DownloadGameActivity extends GameDetailActivity implements
		DialogInterface.OnClickListener {
	private static final String TAG = "DownloadGameActivity";
	
	/**
	 * Only checked in onActivityResult, paired with the RESULT_FIRST_USER value this activity
	 * itself sets before finishing.
	 */
	private static final int REQUEST_CODE_TEAM_SELECT = 0;
	/**
	 * Message code sent to mHandler so the invalid-code dialog is shown from the handler rather
	 * than directly from the task callback.
	 */
	private static final int MESSAGE_DIALOG_INVALID_CODE = 2;
	
	
	/**
	 * Every server reply handled here (accept, join, rejoin) carries its outcome under this key.
	 */
	private static final String PLIST_KEY_STATUS_CODE = "status_code";

	private static final String PLIST_KEY_GAME_ID = "game_id";

	private static final String PLIST_KEY_GAME_INSTANCE_ID = "game_instance_id";

	private static final String PLIST_KEY_GAME_REVISION = "game_revision";
	
	private static final String PLIST_KEY_GAME_START_TIME = "start_time";
	
	private static final String PLIST_KEY_GAME_WELCOME_MESSAGE = "welcome_message";
	
	/**
	 * Kept so the cancel listener of the sending-code dialog can cancel the request in flight.
	 */
	private SendingCodeTask mSendingCodeTask = null;
	
	private String mNickName;
	
	/**
	 * Set from mSelectedLanguage when the enter button is pressed; the download, the cache mark
	 * and both hand-off intents read it.
	 */
	private String mGameLocale = null;
	
	private Typeface mTypeface = null;
	
	private View mMainView = null;
	
	private EditText mTeamNameView = null;
	
	private Button mBtnEnterGame = null;
	
	/**
	 * A finished download hands its file path to UnzipTask. An error or removal closes the
	 * progress dialog, and the progress and size events resize or advance that dialog.
	 */
	private IDownloadInterface mGameDownloadCallback = new IDownloadInterface() {

		@Override
		public void downloadDoneOK(DownloadManager dm, String filepath) {
			
			// UnzipTask.onPreExecute closes the progress dialog, so it is not dismissed here.
			new UnzipTask().execute(filepath);
		}

		@Override
		public void downloadError(DownloadManager dm) {
			mDialogDownloadProgress.dismiss();
			// The error dialog's OK button uses this activity's onClick, which only dismisses it.
			showDialog(R.id.dialog_download_error);

		}

		@Override
		public void downloadPaused(DownloadManager dm) {

		}

		@Override
		public void downloadProgress(DownloadManager dm, float percentage) {
			// Progress is scaled by the dialog's max, so with a max of 2000000 (file size) and
			// percentage 0.25 the bar is set to 500000.
			mDialogDownloadProgress.setProgress((int) (mDialogDownloadProgress
					.getMax() * percentage));
		}

		@Override
		public void downloadRemoved(DownloadManager dm) {
			mDialogDownloadProgress.dismiss();

		}

		@Override
		public void downloadStarted(DownloadManager dm, int filesize) {
			// Replaces the 100 set in onPrepareDialog with the real file size once it is known.
			mDialogDownloadProgress.setMax(filesize);
		}

		@Override
		public void downloadGetBaseInfo(DownloadManager dm, String filepath, int filesize) {
			mDialogDownloadProgress.setMax(filesize);
		}
	};
	
	/**
	 * Assigned in onCreateDialog when the downloading dialog is first built; the download
	 * callbacks and UnzipTask use this reference.
	 */
	private ProgressDialog mDialogDownloadProgress = null;
	
	/**
	 * Reads the chosen language and the typed nickname. An empty name brings up a prompt;
	 * otherwise the name is saved on the application and the cache decides between joining now and
	 * downloading first.
	 */
	private View.OnClickListener mEnterGameListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String locale = mSelectedLanguage;
			mGameLocale = locale;
			mNickName = mTeamNameView.getText().toString();
			// Only the exact empty string is rejected; a name of spaces passes.
			if(mNickName.equals("")){
				showDialog(R.id.dialog_enter_name);
				mTeamNameView.requestFocus();
			} else {
				
				((TreasureHuntApp) getApplication()).setNickName(mNickName);
				// The cache is keyed by game id, locale and revision, so a new revision from the
				// server forces a fresh download.
				if (((TreasureHuntApp) getApplication()).isGameCached(
						mGameId, locale, mGameRevision))
					enterGame();
				else {
					startGameDownload(locale);
				}
			}
		}
	};
	
	private TextView mWelcomeMessage = null;
	
	private String mInvitationCode = "";
	
	private String mGameInstanceId = null;
	
	/**
	 * Placeholder until the accept reply supplies the real revision.
	 */
	private String mGameRevision = "0";
	
	/**
	 * Root of the accept_invitation reply; setupView reads the welcome message from it, so it must
	 * be set before setupView runs.
	 */
	private PListDict mGameDict = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this extra the activity closes at once and no request is made.
		mInvitationCode = getIntent().getStringExtra(Constants.INTENT_INVITAION_CODE);
		
		if (mInvitationCode == null) {
			finish();
		} else {
			mTypeface = ((TreasureHuntApp) getApplication()).getTypeFaceShag();
			
			setContentView(R.layout.download_game);
			// Shown before the task starts; SendingCodeTask.onPostExecute dismisses it whatever
			// the outcome.
			showDialog(R.id.dialog_sending_code);
			mSendingCodeTask = new SendingCodeTask();
			mSendingCodeTask.execute(mInvitationCode);
		}
	}
	
	/**
	 * Called once the base class has loaded the game started by loadGame. Only SUCCESS reveals the
	 * view and button that setupView hid, FAILED shows the network error, and CANCELED closes the
	 * activity.
	 */
	@Override
	protected void gameLoaded(GameLoadStatus status) {
		switch (status) {
		case SUCCESS:
			mMainView.setVisibility(View.VISIBLE);
			mBtnEnterGame.setVisibility(View.VISIBLE);
			break;
		case FAILED:
			showDialog(R.id.dialog_network_error);
			break;
		case CANCELED:
			finish();
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_TEAM_SELECT && resultCode == RESULT_FIRST_USER) {
			finish();
		}
	}
	
	/**
	 * Needs mGameDict to be filled in, and must run before gameLoaded, which touches mMainView and
	 * mBtnEnterGame created here.
	 */
	private void setupView(){
		setupGameView();

		mMainView = findViewById(R.id.main_view);

		((TextView) findViewById(R.id.title_enter_team_name))
				.setTypeface(mTypeface);
		mTeamNameView = (EditText) findViewById(R.id.enter_team_name);
		// Pre-fills the field with the nickname saved on the application from an earlier entry.
		mTeamNameView.setText(((TreasureHuntApp) getApplication()).getNickName());

		mWelcomeMessage = (TextView) mMainView.findViewById(R.id.welcome_message);
		mWelcomeMessage.setText(mGameDict.getConfiguration(PLIST_KEY_GAME_WELCOME_MESSAGE).getValue());
		
		mBtnEnterGame = (Button) findViewById(R.id.btn_enter_game);
		mBtnEnterGame.setTypeface(mTypeface);
		mBtnEnterGame.setOnClickListener(mEnterGameListener);

		// Kept hidden until gameLoaded reports SUCCESS, so the user cannot enter before the game
		// details are loaded.
		mMainView.setVisibility(View.GONE);
		mBtnEnterGame.setVisibility(View.GONE);
	}
	
	/**
	 * The joining dialog shown here is dismissed by JoinGameTask.onPostExecute.
	 */
	private void enterGame(){
		showDialog(R.id.dialog_joining_game);
		
		new JoinGameTask().execute();
	}
	
	/**
	 * Sends the join request and branches on the reply status: a new team goes to teamJoined, a
	 * finished or already-joined game goes to RejoinGameTask, and error codes show dialogs.
	 */
	private class JoinGameTask extends PListAsyncTask {
		private static final String STATUS_CODE_ERROR = "ERROR";
		
		private static final String PLIST_KEY_TEAM_ID = "team_id";

		private static final String PLIST_KEY_TEAM_NAME = "team_name";
		
		private static final String STATUS_CODE_WAIT_GAME = "WAIT_GAME";
		
		private static final String STATUS_CODE_FINISHED = "FINISHED";
		
		private static final String STATUS_CODE_NO_AVAI_TEAM = "LEADER_EXISTS";
		
		private static final String STATUS_CODE_REJOIN_GAME = "REJOIN_GAME";

		@Override
		protected PList doInBackground(String... params) {
			// The task's own params are ignored; the nickname is URL-encoded so that, for example,
			// "Team A&B" goes out as "Team+A%26B" and does not split the query.
			return super.doInBackground(String.format(
					"join_game2/?device_serial=%s&game_instance_id=%s&nick_name=%s",
					TreasureHuntApp.id(DownloadGameActivity.this), mGameInstanceId, URLEncoder.encode(mNickName)));
		}

		@Override
		protected void onPostExecute(PList result) {
			dismissDialog(R.id.dialog_joining_game);
			if (result == null) {
				showDialog(R.id.dialog_network_error);
			} else {
				PListDict root = (PListDict) result.getRootElement();
				String status = root.getConfiguration(PLIST_KEY_STATUS_CODE)
						.getValue();
				// Both FINISHED and REJOIN_GAME are treated as already being in the game and
				// resolved by asking the server for the rejoin state.
				if (status.equals(STATUS_CODE_FINISHED) || status.equals(STATUS_CODE_REJOIN_GAME) ){
					new RejoinGameTask().execute();
				} else if(status.equals(STATUS_CODE_ERROR)){
					showDialog(R.id.dialog_network_error);
				} else if(status.equals(STATUS_CODE_NO_AVAI_TEAM)){
					showDialog(R.id.dialog_no_avai_team);
				} else if(status.equals(STATUS_CODE_WAIT_GAME)){
					
					// The join reply names the team fields team_id and team_name, unlike the
					// rejoin reply, which uses id and name.
					teamJoined(root.getConfiguration(PLIST_KEY_TEAM_ID).getValue(), root.getConfiguration(PLIST_KEY_TEAM_NAME).getValue());
				}
			}
		}
	}
	
	/**
	 * Sends the invitation code with the device serial. On SUCCESS it stores the game ids and
	 * revision and starts the detail view; INVALID_CODE leads to a dialog that closes the
	 * activity.
	 */
	class SendingCodeTask extends PListAsyncTask {

		private static final String STATUS_CODE_INVALID_CODE = "INVALID_CODE";

		private static final String STATUS_CODE_SUCCESS = "SUCCESS";

		private String mInvitationCode = null;
		
		private static final String STATUS_CODE_FINISHED = "FINISHED";

		@Override
		protected PList doInBackground(String... params) {
			// Stored in the task's own field, which shadows the activity's, so the code saved on
			// success is exactly the one sent.
			mInvitationCode = params[0];
			return super.doInBackground(String.format(
					"accept_invitation/?invitation_code=%s&device_serial=%s",
					URLEncoder.encode(mInvitationCode),
					TreasureHuntApp.id(DownloadGameActivity.this)));
		}

		@Override
		protected void onPostExecute(PList result) {
			dismissDialog(R.id.dialog_sending_code);
			if (result == null) {
				showDialog(R.id.dialog_network_error);
			} else {
				// Kept as the activity's game dictionary before the status is checked, for any
				// non-null reply.
				mGameDict = (PListDict) result.getRootElement();
				String status = mGameDict.getConfiguration(
						PLIST_KEY_STATUS_CODE).getValue();
				if (status.equals(STATUS_CODE_SUCCESS)) {
					((TreasureHuntApp) getApplication())
							.saveInvitationCode(mInvitationCode);
					mGameId = mGameDict.getConfiguration(PLIST_KEY_GAME_ID)
							.getValue();
					mGameInstanceId = mGameDict.getConfiguration(
							PLIST_KEY_GAME_INSTANCE_ID).getValue();
					mGameRevision = mGameDict.getConfiguration(
							PLIST_KEY_GAME_REVISION).getValue();
					// setupView must precede loadGame because gameLoaded expects the views
					// setupView looks up.
					setupView();
					loadGame();
				} else if (status.equals(STATUS_CODE_INVALID_CODE)) {
					
					// The handler drops the message if the activity is already finishing, so no
					// dialog is attached to a closing window.
					mHandler.sendEmptyMessage(MESSAGE_DIALOG_INVALID_CODE);
				} 
			}
		}
	}
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isFinishing())
				return;

			switch (msg.what) {
			case MESSAGE_DIALOG_INVALID_CODE:
				showDialog(R.id.dialog_invalid_code);
				break;
			}
		}
	};
	
	
	/**
	 * Passes ids, locale, nickname and team to WaitGameStartActivity, then sets RESULT_FIRST_USER
	 * and closes, so this activity is not returned to.
	 */
	private void teamJoined(String teamId, String teamName) {
		Intent i = new Intent(this, WaitGameStartActivity.class);
		i.putExtra(Constants.INTENT_GAME_ID, mGameId);
		i.putExtra(Constants.INTENT_GAME_INSTANCE_ID, mGameInstanceId);
		i.putExtra(Constants.INTENT_GAME_LOCALE, mGameLocale);
		i.putExtra(Constants.INTENT_USER_NICK_NAME, mNickName);
		i.putExtra(Constants.INTENT_USER_TEAM_ID, teamId);
		i.putExtra(Constants.INTENT_USER_TEAM_NAME, teamName);
		startActivity(i);
		
		setResult(RESULT_FIRST_USER);
		finish();
	}
	
	/**
	 * Passes the joined-teams array, team id, score, organizer flag and game status to
	 * TreasureHuntActivity, then closes with the same RESULT_FIRST_USER result as teamJoined.
	 */
	private void rejoinGame(PListArray joinedTeams, String teamId, int teamScore, boolean isOrganizer, String gameStatus) {
		Intent i = new Intent(this, TreasureHuntActivity.class);
		i.putExtra(Constants.INTENT_GAME_ID, mGameId);
		i.putExtra(Constants.INTENT_GAME_INSTANCE_ID, mGameInstanceId);
		i.putExtra(Constants.INTENT_GAME_LOCALE, mGameLocale);
		i.putExtra(Constants.INTENT_USER_TEAM_ID, teamId);
		i.putExtra(Constants.INTENT_GAME_JOINED_TEAMS, joinedTeams);
		i.putExtra(Constants.INTENT_USER_TEAM_SCORE, teamScore);
		i.putExtra(Constants.INTENT_IS_ORGANIZER, isOrganizer);
		i.putExtra(Constants.INTENT_GAME_STATUS, gameStatus);
		
		startActivity(i);
		
		setResult(RESULT_FIRST_USER);
		finish();
		
	}
	
	/**
	 * Turns the downloaded archive into extracted game files on a background thread, then either
	 * marks the game cached and joins, or shows the extract error.
	 */
	class UnzipTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			mDialogDownloadProgress.dismiss();
			showDialog(R.id.dialog_download_unzipping);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean result = true;

			Log.d(TAG, "unzipping game: " + params[0]);

			// A null return from unzipArchive is the only failure signal; extraction targets the
			// app's resource root.
			File zipExtracPath = DownloadManager.FileUtils.unzipArchive(new File(params[0]),
					com.cynovik.treasurehunt.downloader.DownloadManager.ResourceManager.getFilesRootPath());
			if (null == zipExtracPath) {
				Log.d(TAG, "unzipping game failed: " + params[0]);
				result = false;
				DownloadManager.FileUtils.deleteFile(new File(params[0]));
			} else {
				Log.d(TAG, "unzipping game success: " + params[0]
						+ " zip extract path: "
						+ zipExtracPath.getAbsolutePath());
				// The archive is deleted in both branches, so a failed extract is downloaded again
				// next time rather than reused.
				DownloadManager.FileUtils.deleteFile(new File(params[0]));
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dismissDialog(R.id.dialog_download_unzipping);
			
			if (result) {
				((TreasureHuntApp) getApplication()).setGameCached(mGameId, mGameLocale, mGameRevision);
				enterGame();
			} else {
				showDialog(R.id.dialog_download_ziperror);
			}
		}
	}
	
	/**
	 * Progress and completion come back through mGameDownloadCallback; the download uses
	 * mGameLocale, which the click listener sets just before this call.
	 */
	private void startGameDownload(String selectedLanguage) {
		getDownloadManager().downloadGame(mGameInstanceId, mGameLocale,
				mGameDownloadCallback);
		
		showDialog(R.id.dialog_downloading_game);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// The base class gets the first chance; only ids it returns null for are built here.
		// Dialogs are created once and reused by showDialog.
		Dialog d = super.onCreateDialog(id);

		if (d == null) {
			if (id == R.id.dialog_sending_code) {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog.setMessage(getString(R.string.sending_code));
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the spinner aborts the request and closes the activity, since
						// nothing can be shown without the reply.
						mSendingCodeTask.cancel(true);
						finish();
					}
				});
				d = dialog;
			} else if (id == R.id.dialog_invalid_code) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder
						.setTitle(R.string.dialog_title_invalid_code)
						.setMessage(R.string.dialog_message_invalid_code)
						.setPositiveButton(
								R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										finish();
									}
								});
				d = builder.create();
			} else if (id == R.id.dialog_downloading_game) {
				mDialogDownloadProgress = new ProgressDialog(this);
				mDialogDownloadProgress
						.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mDialogDownloadProgress
						.setMessage(getString(R.string.dialog_downloading_game));
				// Back cannot close it; only the Cancel button, which stops the download through
				// the download manager.
				mDialogDownloadProgress.setCancelable(false);
				mDialogDownloadProgress.setButton(Dialog.BUTTON_NEGATIVE,
						getString(R.string.cancel), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								getDownloadManager().stopGameDownload(
										mGameInstanceId, mGameLocale, true);
							}
						});
				d = mDialogDownloadProgress;
			} else if (id == R.id.dialog_select_language) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.dialog_select_language_title)
						.setMessage(R.string.dialog_select_language_message)
						.setPositiveButton(R.string.ok, this);
				d = builder.create();
			} else if (id == R.id.dialog_download_error) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.dialog_download_error)
						.setCancelable(false)
						.setPositiveButton(R.string.ok, this);
				d = builder.create();
			} else if (id == R.id.dialog_download_ziperror) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.dialog_extract_error)
						.setCancelable(false)
						.setPositiveButton(R.string.ok, this);
				d = builder.create();
			} else if(id == R.id.dialog_joining_game){
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.dialog_message_joining_game));
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog.setCancelable(false);
				d = dialog;
				
			} else if(id == R.id.dialog_game_finished){
				 
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.dialog_message_game_finished)
						.setCancelable(false)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								dialog.dismiss();
								finish();
							}
						});
				d = builder.create();
			}else if(id == R.id.dialog_no_avai_team){
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.dialog_message_no_avai_team)
						.setCancelable(false)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								dialog.dismiss();
								finish();
							}
						});
				d = builder.create();
			} else if(id == R.id.dialog_game_started_rejoin){
				 
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(R.string.dialog_title_game_started).setMessage(R.string.dialog_message_game_started_rejoin)
						.setCancelable(false)
						.setPositiveButton(R.string.quit, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								dialog.dismiss();
								finish();
							}
						})
						.setNegativeButton(R.string.rejoin_game, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Reuses the joining spinner and a new RejoinGameTask, because a
								// task instance can run only once.
								showDialog(R.id.dialog_joining_game);
								new RejoinGameTask().execute();
							}
						});
						
				d = builder.create();
			}else if(id == R.id.dialog_enter_name){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.dialog_title_enter_name).setMessage(R.string.dialog_message_enter_name)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						
				d = builder.create();
			} else if (id == R.id.dialog_download_unzipping) {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog.setMessage(getString(R.string.dialog_download_unzipping_game));
				dialog.setCancelable(false);
				d = dialog;
			}
		}

		return d;
	}

	/**
	 * Shared OK handler for the alert dialogs that pass this activity as listener; it just closes
	 * the dialog.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();

	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// The downloading dialog is reused, so each showing starts at 0 of 100 until
		// downloadStarted sets the file size.
		if(id == R.id.dialog_downloading_game){
			mDialogDownloadProgress.setMax(100);
			mDialogDownloadProgress.setProgress(0);
		}
		
		super.onPrepareDialog(id, dialog);
	}
	
	// A task runs once, so each rejoin request gets a new one.
	private class RejoinGameTask extends PListAsyncTask {
		/**
		 * The rejoin reply names the team fields id and name, unlike the join reply.
		 */
		private static final String PLIST_KEY_TEAM_ID = "id";

		private static final String PLIST_KEY_TEAM_SCORE = "team_score";
		
		private static final String PLIST_KEY_IS_ORGANIZER = "is_organizer";

		private static final String PLIST_KEY_JOINED_TEAMS = "joined_teams";
		
		private static final String PLIST_KEY_TEAM_NAME = "name";
		
		private static final String STATUS_CODE_WAIT_GAME = "WAIT_GAME";
		
		private static final String STATUS_CODE_REJOIN_GAME = "REJOIN_GAME";
		
		private static final String PLIST_KEY_GAME_STATUS = "game_status";
		
		private static final String PLIST_KEY_NEXT_CLUE = "next_clue";
		
		private static final String PLIST_KEY_FOUND_TREASURES = "found_treasures";
		
		
		@Override
		protected PList doInBackground(String... params) {
			// The request asks for version 2 of the rejoin reply; only the device serial and
			// instance id identify the player.
			return super.doInBackground(String.format(
					"rejoin_game/?device_serial=%s&game_instance_id=%s&version=2",
					TreasureHuntApp.id(DownloadGameActivity.this), mGameInstanceId));
		}

		@Override
		protected void onPostExecute(PList result) {
			if (result == null) {
				dismissDialog(R.id.dialog_joining_game);
				showDialog(R.id.dialog_network_error);
			} else {
				PListDict root = (PListDict) result.getRootElement();
				String status = root.getConfiguration(PLIST_KEY_STATUS_CODE)
						.getValue();
				// WAIT_GAME means the game has not begun, so the player goes to the waiting screen
				// as after a fresh join.
				if(status.equals(STATUS_CODE_WAIT_GAME)){
					teamJoined(root.getConfiguration(PLIST_KEY_TEAM_ID).getValue(), root.getConfiguration(PLIST_KEY_TEAM_NAME).getValue());
				} else if(status.equals(STATUS_CODE_REJOIN_GAME)){
					// A reply without game_status is treated as "ONGOING".
					String gameStatus = root.getConfigurationWithDefault(PLIST_KEY_GAME_STATUS, new PListString("ONGOING")).getValue();
					
					// The score is parsed as an integer, and the organizer flag is true only for
					// the exact string "True", so "true" gives false.
					rejoinGame(root.getConfigurationArray(PLIST_KEY_JOINED_TEAMS), root.getConfiguration(PLIST_KEY_TEAM_ID).getValue(),
							Integer.valueOf(root.getConfiguration(PLIST_KEY_TEAM_SCORE).getValue()), root.getConfiguration(PLIST_KEY_IS_ORGANIZER).getValue().equals("True"), gameStatus);
					
				} 
			}
		}
	}

}
