/*
 * Holds a team in a lobby until the organizer starts the game instance, then opens the hunt
 * screen. onCreate reads the game, instance, locale and team from the intent and lists the user's
 * own team. It then starts mPullJoinedTeams, a RefreshThread with its interval set to 10 seconds
 * that fetches the joined-teams plist from the server. Each fetched root is posted to mHandler on
 * the main thread. While the status is NOT_STARTED, the team list and organizer controls are
 * refreshed; any other status goes through gameStarted, which leaves for TreasureHuntActivity once
 * it is ONGOING. The organizer's start button only asks the server to start, and the switch
 * happens on the next poll that sees ONGOING.
 */
package com.cynovik.treasurehunt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynovik.plist.util.PList;
import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.treasurehunt.Constants;
import com.cynovik.treasurehunt.R;
import com.cynovik.treasurehunt.TreasureHuntApp;
import com.cynovik.treasurehunt.downloader.RefreshThread;
import com.cynovik.treasurehunt.downloader.StringAsyncTask;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;

import org.xml.sax.SAXException;

public class WaitGameStartActivity extends Activity {
	private static final long MINUTES_MILLIS	= 60 * 1000;
	private static final long HOUR_MILLIS		= 60 * MINUTES_MILLIS;
	private static final long COUNTDOWN_REFRESH_INTERVAL = 1000;
	
	private static final String TAG = "WaitGameStartActivity";
	
	/**
	 * Message kinds posted by the polling thread; the status code in each reply picks one.
	 */
	private static final int MESSAGE_REFRESH_TEAM_LOG	= 0;
	private static final int MESSAGE_START_GAME			= 1;
	
	/**
	 * Managed dialog ids for the start request's spinner and its failure alert.
	 */
	private static final int DIALOG_STARTING_GAME = 1001;
	private static final int DIALOG_START_GAME_ERROR = 1002;

	private static final String PLIST_KEY_JOINED_TEAMS	= "joined_teams";
	private static final String PLIST_KEY_TEAM_ID		= "id";
	private static final String PLIST_KEY_TEAM_NAME		= "name";
	private static final String PLIST_KEY_STATUS_CODE	= "status_code";
	private static final String PLIST_KEY_IS_ORGANIZER	= "is_organizer";
	private static final String PLIST_KEY_LEADER_NAME	= "leader_name";
	
	private static final String STATUS_CODE_NOT_STARTED	= "NOT_STARTED";
	private static final String STATUS_CODE_ONGOING			= "ONGOING";
	private static final String STATUS_CODE_FINISHED		= "FINISHED";
	
	private Typeface mTypeface;
	
	private String mGameId;
	private String mGameInstanceId;
	private String mGameLocale;
	private String mTeamId;
	private String mNickName;
	
	private Button mBtnStartGame = null;
	private TextView mTitleBarHint = null;
	
	/**
	 * Created on the main thread along with the activity, so messages posted by the polling thread
	 * are handled on the main thread, where views may be changed.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_REFRESH_TEAM_LOG:
				PListDict root = (PListDict)msg.obj;
				refreshLog(root);
				
				// is_organizer arrives as a string, and only the exact value "True" shows the
				// start button.
				enableStartButton(root.getConfiguration(PLIST_KEY_IS_ORGANIZER).getValue().equals("True"));
				break;
				
			case MESSAGE_START_GAME:
				// Without this check, a reply already queued when gameStarted called finish would
				// refresh a closing screen and launch the hunt screen a second time.
				if (!isFinishing()) {
					root = (PListDict)msg.obj;
					refreshLog(root);
					gameStarted(root.getConfiguration(PLIST_KEY_STATUS_CODE).getValue(),
							root.getConfigurationArray(PLIST_KEY_JOINED_TEAMS));
				}
				break;
			}
		}
		
	};
	
	private LinearLayout mJoinedTeamsLayout = null;
	/**
	 * Ids that already have a row in the list; refreshLog checks this set before adding a row.
	 */
	private HashSet<String> mJoinedTeamIds = new HashSet<String>();
	/**
	 * Latest known name for each joined team id.
	 */
	private HashMap<String, String> mJoinedTeams = new HashMap<String, String>();
	private RefreshThread mPullJoinedTeams = new RefreshThread() {
		private static final long PULL_JOINED_TEAMS_INTERVAL = 10 * 1000;
		
		public void start() {
			// Set before super.start() so the thread begins with the 10 second value rather than
			// the base value.
			REFRESH_INTERVAL = PULL_JOINED_TEAMS_INTERVAL;
			super.start();
		}
		
		protected void refresh() {
			PList plist = null;
			try {
				// Both ids go into the query unencoded, and the path is appended to the server
				// host.
				String url = String.format("game/phone/get_joined_teams/?game_instance_id=%s&device_serial=%s",
						mGameInstanceId, TreasureHuntApp.id(WaitGameStartActivity.this));
				URL getJoinedTeamsUrl = new URL(TreasureHuntApp.getServerHost() + url);
				TreasureHuntApp.LOGI(TAG, url);
				
				URLConnection conn = getJoinedTeamsUrl.openConnection();
				plist = TreasureHuntApp.getPListFromInputStream(conn.getInputStream());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
			
			// Any failure above leaves plist null, so nothing is posted and the screen waits for
			// the next poll.
			if (plist != null) {
				PListDict root = (PListDict)plist.getRootElement(); 
				String statusCode = root.getConfiguration(PLIST_KEY_STATUS_CODE).getValue();
				
				Message msg = mHandler.obtainMessage();
				// Every status other than NOT_STARTED, FINISHED included, is posted as
				// MESSAGE_START_GAME; gameStarted then acts only on ONGOING.
				if (statusCode.equals(STATUS_CODE_NOT_STARTED)) {
					msg.what = MESSAGE_REFRESH_TEAM_LOG;
					msg.obj = root;
				}
				else {
					msg.what = MESSAGE_START_GAME;
					msg.obj = root;
				}
				
				mHandler.sendMessage(msg);
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTypeface = ((TreasureHuntApp)this.getApplication()).getTypeFaceShag();
		mGameId = getIntent().getStringExtra(Constants.INTENT_GAME_ID);
		mGameInstanceId = getIntent().getStringExtra(Constants.INTENT_GAME_INSTANCE_ID);
		mGameLocale = getIntent().getStringExtra(Constants.INTENT_GAME_LOCALE);
		mNickName = getIntent().getStringExtra(Constants.INTENT_USER_NICK_NAME);
		
		setContentView(R.layout.wait_game_start);

		((TextView)findViewById(R.id.title_joined_teams)).setTypeface(mTypeface);
		((TextView)findViewById(R.id.title_bar_title)).setTypeface(mTypeface);
		
		mTitleBarHint = (TextView) findViewById(R.id.title_bar_hint);
		mTitleBarHint.setTypeface(mTypeface);
		mJoinedTeamsLayout = (LinearLayout) findViewById(R.id.joined_teams);
		
		mBtnStartGame = (Button) findViewById(R.id.start_game_instance);
		mBtnStartGame.setTypeface(mTypeface);
		mBtnStartGame.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				new StartGameInstanceTask().execute();
			}
		});
		
		mTeamId = getIntent().getStringExtra(Constants.INTENT_USER_TEAM_ID);
		String myTeamName = getIntent().getStringExtra(Constants.INTENT_USER_TEAM_NAME);
		// The user's own team is registered first so that refreshLog does not add a second row for
		// it. Team ids must be decimal integers because addLog parses them.
		mJoinedTeamIds.add(mTeamId);
		addLog(myTeamName, mTeamId);
		
		// Polling begins at creation. onResume and onPause then resume and suspend it.
		mPullJoinedTeams.start();
	}
	
	protected void onResume() {
		mPullJoinedTeams.resume();
		super.onResume();
	}
	
	protected void onPause() {
		mPullJoinedTeams.suspend();
		super.onPause();
	}
	
	protected void onDestroy() {
		// Stops the thread for good so it no longer posts to a destroyed activity.
		mPullJoinedTeams.stop();
		super.onDestroy();
	}
	
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		case DIALOG_STARTING_GAME:
			ProgressDialog startingGame = new ProgressDialog(this);
			startingGame.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			startingGame.setMessage(getString(R.string.dialog_starting_game));
			startingGame.setCancelable(false);
			dialog = startingGame;
			break;
			
		case DIALOG_START_GAME_ERROR:
			AlertDialog.Builder builder = new AlertDialog.Builder(WaitGameStartActivity.this);
			builder.setTitle(R.string.error);
			builder.setMessage(R.string.dialog_start_game_error);
			
			builder.setPositiveButton(R.string.ok, Constants.DISMISS_DIALOG);
			dialog = builder.create();
			break;
		}
		
		return dialog;
	}
	
	private class StartGameInstanceTask extends StringAsyncTask {
		private static final String START_GAME_INSTANCE_SUCCESS = "SUCCESS";
		
		protected void onPreExecute() {
			// Polling is suspended while the request runs, and onPostExecute resumes it whatever
			// the outcome.
			mPullJoinedTeams.suspend();
			showDialog(DIALOG_STARTING_GAME);
			
			super.onPreExecute();
		}
		
		protected String doInBackground(String... params) {
			// The server answers with the literal SUCCESS when the instance was started.
			return super.doInBackground("start_game_instance/?game_instance_id=" + mGameInstanceId);
		}
		
		protected void onPostExecute(String result) {
			mPullJoinedTeams.resume();
			// On success the spinner is left showing. It goes away when the next poll reports
			// ONGOING and gameStarted finishes the activity.
			if (result == null || 
					!result.equals(START_GAME_INSTANCE_SUCCESS)) {
				dismissDialog(DIALOG_STARTING_GAME);
				showDialog(DIALOG_START_GAME_ERROR);
			}
		}
	}
	
	/**
	 * Builds one row of the joined-teams list: the team name in black 20 sp text beside a badge,
	 * with a 7 px top margin. For example, team id 14 gives badge level 2.
	 */
	private View createJoinedTeamView(String teamName, int teamId) {
		TextView result = new TextView(this);	
		result.setTypeface(mTypeface);
		result.setTextColor(Color.BLACK);
		result.setTextSize(20);
		result.setText(teamName);
		result.setGravity(Gravity.CENTER_VERTICAL);
		result.setCompoundDrawablesWithIntrinsicBounds(R.drawable.team_badge, 0, 0, 0);
		// The badge drawable has six levels, picked by team id
		result.getCompoundDrawables()[0].setLevel(teamId % 6);
		result.setCompoundDrawablePadding(10);
		
		LinearLayout.LayoutParams params = 
			new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = 7;
		result.setLayoutParams(params);
		
		return result;
	}
	
	private void addLog(String teamName, String teamId) {
		mJoinedTeams.put(teamId, teamName);
		// Throws NumberFormatException if the id is not a decimal integer.
		mJoinedTeamsLayout.addView(createJoinedTeamView(teamName, Integer.valueOf(teamId).intValue()));
	}
	
	private void refreshLog(PListDict root) {
		PListArray joinedTeams = root.getConfigurationArray(PLIST_KEY_JOINED_TEAMS);
		
		int size = joinedTeams.size();
		// Only the counts are compared. With known ids {3} and a reply listing teams 3 and 7, the
		// sizes 2 and 1 differ, so 7 gets a new row and 3 only has its name updated in the map.
		// Equal counts skip the whole loop.
		if (size != mJoinedTeamIds.size()) {
			for (int i = 0; i < size; i++) {
				PListDict team = (PListDict)joinedTeams.get(i);
				String teamId = team.getConfiguration(PLIST_KEY_TEAM_ID).getValue();
				String teamName = team.getConfiguration(PLIST_KEY_TEAM_NAME).getValue();
				
				if (!mJoinedTeamIds.contains(teamId)) {
					mJoinedTeamIds.add(teamId);
					addLog(teamName, teamId);
				}
				else {
					mJoinedTeams.put(teamId, teamName);
				}
			}
		}
	}
	
	private void enableStartButton(boolean enable) {
		// One flag drives both the hint text and the button, and gameStarted later reads the
		// button's visibility as the organizer flag.
		mTitleBarHint.setText(enable ? R.string.title_bar_hint_organizer : R.string.title_bar_hint_player);
		mBtnStartGame.setVisibility(enable ? View.VISIBLE : View.GONE);
	}
	
	private void gameStarted(String statusCode, PListArray joinedTeams) {
		// For FINISHED, a null status or any other value, the screen stays as it is and polling
		// keeps running.
		if (statusCode != null && statusCode.equals(STATUS_CODE_ONGOING)) {
			// Polling stops before the screen finishes, so no further replies are posted for it.
			mPullJoinedTeams.stop();
			finish();
			Intent intent = new Intent(WaitGameStartActivity.this, TreasureHuntActivity.class);
			intent.putExtra(Constants.INTENT_GAME_ID, mGameId);
			intent.putExtra(Constants.INTENT_GAME_INSTANCE_ID, mGameInstanceId);
			intent.putExtra(Constants.INTENT_GAME_LOCALE, mGameLocale);
			intent.putExtra(Constants.INTENT_USER_TEAM_ID, mTeamId);
			intent.putExtra(Constants.INTENT_GAME_JOINED_TEAMS, joinedTeams);
			// Organizer status is taken from the button's visibility as last set by
			// enableStartButton.
			intent.putExtra(Constants.INTENT_IS_ORGANIZER, mBtnStartGame.getVisibility() == View.VISIBLE);
			startActivity(intent);
		}
	}
}
