/*
 * Lets a user start a game chosen elsewhere and receive its invitation code. onCreate reads the
 * game id from the intent, builds the view with the main panel hidden, and loads the game.
 * gameLoaded then reveals the panel, shows a network error, or closes the screen. Pressing start
 * locks the button, shows a spinner and runs StartGameTask, which sends the device id, current
 * time, game id and welcome message to the server. A reply of six capital letters opens the share
 * screen with that code; any other reply shows an error dialog whose OK closes this screen.
 */
package com.cynovik.treasurehunt.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cynovik.treasurehunt.Constants;
import com.cynovik.treasurehunt.R;
import com.cynovik.treasurehunt.TreasureHuntApp;
import com.cynovik.treasurehunt.downloader.StringAsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.TimeZone;

public class StartGameActivity extends GameDetailActivity {
	/**
	 * Request code passed with the share-invitation intent.
	 */
	private static final int SHARE_INVITATION_INTENT = 0;
	
	private View mMainView = null;
	private Button mBtnStartGame = null;
	private EditText mWelcomeMessage = null;
	
	/**
	 * Holds the last reply from StartGameTask. It stays empty until a request completes, and
	 * becomes null when the request yields nothing.
	 */
	private String mInvitationCode = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mGameId = getIntent().getStringExtra(Constants.INTENT_GAME_ID);
		// Without a game id nothing can be loaded, so the screen closes before any layout is
		// inflated.
		if (mGameId == null) {
			finish();
		} else {
			setContentView(R.layout.activity_start_game);
			setupView();
			loadGame();
		}
	}
	
	private void setupView() {
		setupGameView();
		
		Typeface typeface = ((TreasureHuntApp)this.getApplication()).getTypeFaceShag();
		
		mMainView = findViewById(R.id.main_view);
		
		((TextView)findViewById(R.id.title_welcome_message)).setTypeface(typeface);
		mWelcomeMessage = (EditText)mMainView.findViewById(R.id.game_welcome_message);
		mBtnStartGame = (Button)mMainView.findViewById(R.id.start_game_button);
		mBtnStartGame.setTypeface(typeface);
		mBtnStartGame.setOnClickListener(mStartGameListener);
		
		// Kept hidden until gameLoaded reports SUCCESS, so the welcome message and start button
		// cannot be used before the game is loaded.
		mMainView.setVisibility(View.GONE);
	}
	
	private View.OnClickListener mStartGameListener = new View.OnClickListener() {

		public void onClick(View v) {
			// Blocks a second start request while one is running; the button is not re-enabled
			// here.
			mBtnStartGame.setClickable(false);
			showDialog(R.id.dialog_starting_game);
			new StartGameTask().execute();
		}
		
	};
	
	protected void gameLoaded(GameLoadStatus status) {
		switch (status) {
		case SUCCESS:
			mMainView.setVisibility(View.VISIBLE);
			break;
			
		case FAILED:
			showDialog(R.id.dialog_network_error);
			break;
			
		case CANCELED:
			finish();
			break;
		}
	}
	
	protected Dialog onCreateDialog(int id) {
		// Ids not matched below, such as the network error dialog shown from gameLoaded, are left
		// to the superclass.
		Dialog dialog = super.onCreateDialog(id);
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		if (id == R.id.dialog_starting_game) {
			ProgressDialog startingGame = new ProgressDialog(this);
			
			startingGame.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			startingGame.setMessage(getString(R.string.dialog_starting_game));
			startingGame.setCancelable(false);
			dialog = startingGame;
			
		} else if (id == R.id.dialog_show_invitation) {
			builder.setTitle(R.string.dialog_invitation_code);
			builder.setMessage(mInvitationCode);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			dialog = builder.create();
			
		} else if (id == R.id.dialog_start_game_error) {
			builder.setTitle(R.string.error);
			builder.setMessage(R.string.dialog_start_game_error);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			dialog = builder.create();
			
		}
		
		return dialog;
	}
	
	private class StartGameTask extends StringAsyncTask {

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			String requestUrl = null;
			try {
				// Only the spaces in the timestamp are turned into %20, while the welcome message
				// is fully URL-encoded, so "Hi there!" is sent as Hi+there%21. The device id and
				// game id are inserted unchanged.
				requestUrl = String.format("start_game/?" +
						"device_id=%s" +
						"&start_time=%s" +
						"&game_id=%s" +
						"&welcome_message=%s",
						TreasureHuntApp.id(StartGameActivity.this),
						Constants.DATE_FORMAT_GMT.format(Calendar.getInstance(TimeZone.getDefault()).getTime()).replace(" ", "%20"), 
						mGameId,
						URLEncoder.encode(mWelcomeMessage.getText().toString(), "UTF-8"));
				// The relative path goes to the StringAsyncTask base class, and its reply becomes
				// the task result. The result stays null if encoding throws, although every Java
				// platform must support UTF-8.
				result = super.doInBackground(requestUrl);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} finally {
				// Runs in finally so the spinner is dismissed whether the request returned or
				// threw.
				dismissDialog(R.id.dialog_starting_game);
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			mInvitationCode = result;
			// A valid invitation code is six capital letters
			if (mInvitationCode != null && mInvitationCode.matches("[A-Z]{6}")) {
				Intent intent = new Intent(StartGameActivity.this, ShareInvitaionActivity.class);
				intent.putExtra(Constants.INTENT_INVITAION_CODE, mInvitationCode);
				// The code travels as an extra. This screen finishes right away so that going back
				// does not return to the start form.
				startActivityForResult(intent, SHARE_INVITATION_INTENT);	
				finish();
			} else {
				showDialog(R.id.dialog_start_game_error);
			}
		}
	}
}
