/*
 * Shows a scaled map screen with region pins, a looping backstory audio track with a play button
 * and progress controller, a wallet, a help overlay and an invitation entry. On creation it starts
 * a background download of published games, which on arrival are stored in a shared static list
 * and sorted into regions by distance from each region's centre; tapping a pin then opens either
 * that region's single game or a chooser. The audio is prepared asynchronously and the controller
 * is created only once preparation finishes, so code touching it must cope with it being null.
 * Help bubbles anchor to the ids given to the play button, a target pin, the wallet and the
 * invitation envelope, so those ids must be set before help is first shown.
 */
package com.cynovik.turfhunt.west;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.cynovik.library.util.ScaleFactory;
import com.cynovik.plist.util.PList;
import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.treasurehunt.Constants;
import com.cynovik.treasurehunt.Log;
import com.cynovik.treasurehunt.TreasureHuntApp;
import com.cynovik.treasurehunt.activity.ChooseGameActivity;
import com.cynovik.treasurehunt.activity.DownloadGameActivity;
import com.cynovik.treasurehunt.activity.StartGameActivity;
import com.cynovik.treasurehunt.model.PublishedGame;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.xml.sax.SAXException;

public class WestActivity extends Activity {
	private static final String TAG = "WestActivity";
	/**
	 * Static, so the list outlives this activity and is shared by every instance; it is cleared
	 * and refilled each time a download succeeds.
	 */
	private static final ArrayList<PublishedGame> mPublishedGames = new ArrayList<PublishedGame>();
	private MediaPlayer mPlayer = new MediaPlayer();
	/**
	 * Factor from ScaleFactory that turns sizes given in a fixed reference space into pixels; set
	 * in onCreate before any view is built, since every layout method multiplies by it.
	 */
	private float mScale;

	private RelativeLayout mMainView;
	private View mBtnPlay;
	private View mTargetPin;
	private View mWallet;
	private View mBtnInvitation;
	private View mHelpBg;
	private View mHelpBtnPlay;
	private View mHelpTargetPin;
	private View mHelpWallet;
	private View mHelpBtnInvitation;

	/**
	 * Shared by all pins; each pin's tag holds the index into Regions.REGIONS that addMarker gave
	 * it.
	 */
	private OnClickListener mPinClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			int index = (Integer) v.getTag();
			if (index >= 0 && index < Regions.REGIONS.length) {
				Regions.WestRegion region = Regions.REGIONS[index];
				// Exactly one game is started directly, with its id passed as a string; any other
				// count, including zero before the download arrives, goes to the chooser with the
				// region's whole list.
				if (region.games.size() == 1) {
					Intent intent = new Intent(WestActivity.this, StartGameActivity.class);
					intent.putExtra(Constants.INTENT_GAME_ID, String.valueOf(region.games.get(0).getId()));
					startActivity(intent);
				} else {
					startActivity(new Intent(WestActivity.this, ChooseGameActivity.class).putParcelableArrayListExtra(
							Constants.INTENT_SELECTED_GAMES, region.games));
				}
			} else {
				Log.e(TAG, "The pressed view index " + index + " is larger than region length.");
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// do the background	
		getWindow().setBackgroundDrawableResource(R.drawable.bg_custom_welcome);

		// get the games
		getAllPublishedGames();

		//  prepare the audio
		try {
			// Assets are packed inside the application file, so the player needs the descriptor
			// together with its start offset and length rather than the descriptor alone.
			AssetFileDescriptor afd = getAssets().openFd("backstory_is.mp3");
			mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			mPlayer.setOnPreparedListener(new OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					// The controller is created only here, after preparation, so mController stays
					// null until then; the callback arrives on the main thread after onCreate has
					// added the map and logo that its layout rules refer to.
					initProgressBar();
				}
			});
			mPlayer.setLooping(true);
			// If opening the asset throws, nothing after it in this block runs, so no prepared
			// listener is set and the controller is never made.
			mPlayer.prepareAsync();
		} catch (IOException e) {
		}

		//		init main ui
		mMainView = new RelativeLayout(this);
		mScale = ScaleFactory.getScale(this);
		setContentView(mMainView);
		// Order matters: the map goes first because the play button and pins align to its id, and
		// the wallet and envelope ids are set here because the help bubbles later anchor to them.
		initMainMap();
		initIcon();
		mWallet = initWallet();
		mWallet.setId(R.id.wallet);
		initHelpMark();

		mBtnInvitation = initInvitation();
		mBtnInvitation.setId(R.id.btn_invitation);

		//		get game invitation code if it exists
		String code = getIntent().getStringExtra(Constants.INTENT_INVITAION_CODE);
		// A code passed in the launching intent is joined right away, through the same six-letter
		// check as one typed into the dialog.
		if (code != null) {
			joinGame(code);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			if (mPlayer.isPlaying()) {
				mPlayer.pause();
				((ImageView) mBtnPlay).setImageResource(R.drawable.button_play_large);
			}
			// mController is null until the audio is prepared; the catch absorbs the exception
			// that then follows, and dismissHelp still runs after it.
			mController.hide();
		} catch (Exception e) {
			e.printStackTrace();
		}
		dismissHelp();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mPlayer.release();
		// the controller only exists once the audio has been prepared
		if (mController != null) {
			mController.hide();
		}
	}

	@Override
	public void onBackPressed() {
		// While the help overlay is visible, back closes it instead of leaving the activity.
		if (mHelpBg != null && mHelpBg.getVisibility() == View.VISIBLE) {
			dismissHelp();
		} else {
			super.onBackPressed();
		}
	}

	private void initMainMap() {
		// init the background
		ImageView bg = new ImageView(this);
		bg.setId(R.id.map_area);
		bg.setImageResource(R.drawable.map_area);
		bg.setScaleType(ScaleType.FIT_XY);
		// Example: with mScale 1.5 the map is 504 pixels tall (336 × 1.5) and as wide as the
		// reference width scaled the same way.
		LayoutParams params = new LayoutParams((int) (ScaleFactory.IPHONE_WIDTH * mScale), (int) (336 * mScale));
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		mMainView.addView(bg, params);

		//	setup the play button
		mBtnPlay = addBtnPlay(bg);
		mBtnPlay.setId(R.id.btn_play);

		// setup the target pins
		addMarker(5, bg, 25, 115);
		addMarker(6, bg, 83, 85);
		addMarker(4, bg, 131, 55);
		addMarker(7, bg, 250, 44);
		addMarker(3, bg, 256, 115);
		// The pin for region 2 is kept as the anchor for its help bubble.
		mTargetPin = addMarker(2, bg, 208, 179);
		addMarker(1, bg, 268, 199);
		addMarker(0, bg, 263, 257);

		mTargetPin.setId(R.id.target_pin);
	}

	private View addBtnPlay(View bg) {
		final ImageView btnPlay = new ImageView(this);
		btnPlay.setImageResource(R.drawable.button_play_large);
		btnPlay.setScaleType(ScaleType.FIT_XY);
		btnPlay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Toggles between playing and paused, swapping the icon and showing or hiding
					// the controller; as in onPause, the catch absorbs the failure when the
					// controller does not exist yet.
					if (mPlayer.isPlaying()) {
						mPlayer.pause();
						btnPlay.setImageResource(R.drawable.button_play_large);
						mController.hide();
					} else {
						mPlayer.start();
						btnPlay.setImageResource(R.drawable.button_pause_large);
						mController.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		LayoutParams params = new LayoutParams((int) (59 * mScale), (int) (59 * mScale));
		params.addRule(RelativeLayout.ALIGN_LEFT, bg.getId());
		params.addRule(RelativeLayout.ALIGN_TOP, bg.getId());
		params.leftMargin = (int) (34 * mScale);
		params.topMargin = (int) (40 * mScale);
		mMainView.addView(btnPlay, params);
		return btnPlay;
	}

	private void initProgressBar() {
		// Inflated without attaching, so the layout rules below are applied before it is added to
		// the main view.
		mController = (MediaController) getLayoutInflater().inflate(R.layout.media_controller, mMainView, false);
		mController.setMediaPlayer(new MediaController.MediaPlayerControl() {

			@Override
			public boolean isPlaying() {
				return mPlayer.isPlaying();
			}

			@Override
			public int getDuration() {
				return mPlayer.getDuration();
			}

			@Override
			public int getCurrentPosition() {
				return mPlayer.getCurrentPosition();
			}

			@Override
			public void seekTo(int pos) {
				mPlayer.seekTo(pos);
			}
		});
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// Placed above the map and left of the logo; both ids were set in onCreate before
		// preparation could finish.
		params.addRule(RelativeLayout.ABOVE, R.id.map_area);
		params.addRule(RelativeLayout.LEFT_OF, R.id.company_logo);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		mMainView.addView(mController, params);
		// Starts hidden; the play button shows it.
		mController.hide();
	}

	private MediaController mController;

	private View addMarker(int index, View bg, float left, float top) {
		ImageView marker = new ImageView(this);
		// Read back as an Integer by mPinClickListener.
		marker.setTag(index);
		marker.setImageResource(R.drawable.pin_yellow);
		marker.setScaleType(ScaleType.FIT_XY);
		marker.setOnClickListener(mPinClickListener);

		LayoutParams params = new LayoutParams((int) (32 * mScale), (int) (50 * mScale));
		params.addRule(RelativeLayout.ALIGN_LEFT, bg.getId());
		params.addRule(RelativeLayout.ALIGN_TOP, bg.getId());
		// Example: with mScale 1.5 the pin at (25, 115) sits 37 pixels right and 172 pixels down
		// from the map's corner, the casts dropping the halves of 37.5 and 172.5, and measures 48
		// by 75 pixels.
		params.leftMargin = (int) (left * mScale);
		params.topMargin = (int) (top * mScale);
		mMainView.addView(marker, params);
		return marker;
	}

	private void getAllPublishedGames() {
		new AsyncTask<Void, Void, PList>() {

			@Override
			protected PList doInBackground(Void... params) {
				PList pList = null;
				try {
					// Regions.AREA is passed in the order 0, 2, 1, 3.
					URL getGamesUrl = new URL(TreasureHuntApp.getPublishedGames(Regions.AREA[0], Regions.AREA[2],
							Regions.AREA[1], Regions.AREA[3]));
					TreasureHuntApp.LOGI(TAG, getGamesUrl.toString());
					URLConnection conn = getGamesUrl.openConnection();
					// Any failure in building the URL, reading or parsing is printed and leaves
					// pList null.
					pList = TreasureHuntApp.getPListFromInputStream(conn.getInputStream());
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				}
				return pList;
			}

			@Override
			protected void onPostExecute(PList result) {
				// On a null result nothing is touched, so the shared list and each region's games
				// keep whatever an earlier successful download put there.
				if (result != null) {
					// store the games
					ArrayList<PublishedGame> publishedGames = WestActivity.mPublishedGames;
					publishedGames.clear();

					// The root is cast to an array whose every element is cast to a dictionary,
					// one per game.
					PListArray games = (PListArray) result.getRootElement();
					final int size = games.size();
					for (int i = 0; i < size; ++i) {
						publishedGames.add(new PublishedGame((PListDict) games.get(i)));
					}

					// identify which region the game is in
					float[] tmpDistance = new float[1];
					TreasureHuntApp app = (TreasureHuntApp) getApplication();
					for (Regions.WestRegion region : Regions.REGIONS) {
						region.isPlayed = false;
						// Each region is rebuilt from scratch, so its game list and played flag
						// reflect only this download.
						region.games.clear();
						for (PublishedGame game : publishedGames) {
							Location.distanceBetween(region.centerLat, region.centerLng, game.getLatitude(),
									game.getLongitude(), tmpDistance);
							// Example: a region of radius 5000 with a game 3200 metres from its
							// centre takes that game, while one 5000 or more away is left out.
							// Regions are tested independently, so a game inside two regions'
							// radii is added to both.
							if (tmpDistance[0] < region.radius) {
								region.games.add(game);
								if (app.isGamePlayed(String.valueOf(game.getId()))) {
									// One played game is enough to flag the whole region.
									region.isPlayed = true;
								}

							}
						}
					}
				}
			}
		}.execute();
	}

	private void initIcon() {
		ImageView icon = new ImageView(this);
		icon.setId(R.id.company_logo);
		icon.setImageResource(R.drawable.comapny_logo);
		icon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(WestActivity.this, AboutActivity.class));
			}
		});
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// These margins are plain pixels, not multiplied by mScale.
		params.topMargin = 10;
		params.rightMargin = 10;
		mMainView.addView(icon, params);
	}

	private View initWallet() {
		ImageView wallet = new ImageView(this);
		wallet.setImageResource(R.drawable.wallet_closed);
		wallet.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(WestActivity.this, StampActivity.class));
			}
		});
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.leftMargin = (int) (20 * mScale);
		// Only the left margin is scaled; the bottom margin is in plain pixels.
		params.bottomMargin = 25;
		mMainView.addView(wallet, params);
		return wallet;
	}

	private void initHelpMark() {
		ImageView helpMark = new ImageView(this);
		helpMark.setImageResource(R.drawable.question_coins);
		helpMark.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showHelp();
			}
		});
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.leftMargin = (int) (138 * mScale);
		params.bottomMargin = 16;
		mMainView.addView(helpMark, params);
	}

	private void showHelp() {
		// The overlay and its four bubbles are built once on the first request and afterwards only
		// made visible again, so anchor heights read while building are not read again on later
		// shows.
		if (mHelpBg == null) {
			mHelpBg = new View(this);
			// Black at alpha 140 of 255 dims the screen; tapping anywhere on it closes help.
			mHelpBg.setBackgroundColor(Color.argb(140, 0, 0, 0));
			mHelpBg.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dismissHelp();
				}
			});
			// Added before the bubbles, which as later children draw above it.
			mMainView.addView(mHelpBg, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

			Typeface typeface = ((TreasureHuntApp) getApplication()).getTypeFaceShag();
			mHelpBtnPlay = addHelpBtnPlay(typeface);
			mHelpTargetPin = addHelpTargetPin(typeface);
			mHelpWallet = addHelpWallet(typeface);
			mHelpBtnInvitation = addHelpBtnInvitation(typeface);
		} else {
			mHelpBg.setVisibility(View.VISIBLE);
			mHelpBtnPlay.setVisibility(View.VISIBLE);
			mHelpTargetPin.setVisibility(View.VISIBLE);
			mHelpWallet.setVisibility(View.VISIBLE);
			mHelpBtnInvitation.setVisibility(View.VISIBLE);
		}
	}

	private void dismissHelp() {
		// Before the first showHelp there is nothing to hide, so calls from onPause and back do
		// nothing.
		if (mHelpBg != null) {
			mHelpBg.setVisibility(View.GONE);
			mHelpBtnPlay.setVisibility(View.GONE);
			mHelpTargetPin.setVisibility(View.GONE);
			mHelpWallet.setVisibility(View.GONE);
			mHelpBtnInvitation.setVisibility(View.GONE);
		}
	}

	private View addHelpBtnPlay(Typeface typeface) {
		TextView helpBtnPlay = new TextView(this);
		helpBtnPlay.setBackgroundResource(R.drawable.bubble_right);
		helpBtnPlay.setTextColor(Color.BLACK);
		helpBtnPlay.setTypeface(typeface);
		helpBtnPlay.setText(R.string.help_btn_play);
		helpBtnPlay.setPadding(10, (int) (5 * mScale), 10, (int) (20 * mScale));
		helpBtnPlay.setGravity(Gravity.CENTER);
		LayoutParams params = new LayoutParams((int) (110 * mScale), (int) (72 * mScale));
		// Aligning bottoms and then pushing up by the button's height plus 3 puts the bubble's
		// bottom 3 pixels above the button's top; getHeight is non-zero only after layout, which
		// has run by the time the user can tap help.
		params.addRule(RelativeLayout.ALIGN_BOTTOM, mBtnPlay.getId());
		params.bottomMargin = mBtnPlay.getHeight() + 3;
		params.addRule(RelativeLayout.ALIGN_LEFT, mBtnPlay.getId());
		params.leftMargin = (int) (-8 * mScale);
		mMainView.addView(helpBtnPlay, params);
		return helpBtnPlay;
	}

	private View addHelpTargetPin(Typeface typeface) {
		TextView helpTargetPin = new TextView(this);
		helpTargetPin.setBackgroundResource(R.drawable.bubble_left_large);
		helpTargetPin.setTextColor(Color.BLACK);
		helpTargetPin.setTypeface(typeface);
		helpTargetPin.setText(R.string.help_target_pin);
		helpTargetPin.setPadding((int) (11 * mScale), (int) (5 * mScale), (int) (11 * mScale), (int) (25 * mScale));
		helpTargetPin.setGravity(Gravity.CENTER);
		LayoutParams params = new LayoutParams((int) (110 * mScale), (int) (91 * mScale));
		params.addRule(RelativeLayout.ALIGN_BOTTOM, mTargetPin.getId());
		// The bubble's bottom edge lands on the pin's top edge, and the negative left margin
		// shifts it 55 reference units left of the pin.
		params.bottomMargin = mTargetPin.getHeight();
		params.addRule(RelativeLayout.ALIGN_LEFT, mTargetPin.getId());
		params.leftMargin = (int) (-55 * mScale);
		mMainView.addView(helpTargetPin, params);
		return helpTargetPin;
	}

	private View addHelpWallet(Typeface typeface) {
		TextView helpWallet = new TextView(this);
		helpWallet.setBackgroundResource(R.drawable.bubble_left_large);
		helpWallet.setTextColor(Color.BLACK);
		helpWallet.setTypeface(typeface);
		helpWallet.setText(R.string.help_wallet);
		helpWallet.setPadding((int) (11 * mScale), (int) (5 * mScale), (int) (11 * mScale), (int) (25 * mScale));
		helpWallet.setGravity(Gravity.CENTER);
		LayoutParams params = new LayoutParams((int) (110 * mScale), (int) (91 * mScale));
		params.addRule(RelativeLayout.ALIGN_BOTTOM, mWallet.getId());
		// Raised by the wallet's height less 30 scaled units, so the bubble overlaps the wallet's
		// top by that much; for example a 60 pixel wallet at mScale 1 gives a 30 pixel margin.
		params.bottomMargin = (int) (mWallet.getHeight() - 30 * mScale);
		params.addRule(RelativeLayout.ALIGN_LEFT, mWallet.getId());
		params.leftMargin = (int) (-20 * mScale);
		mMainView.addView(helpWallet, params);
		return helpWallet;
	}

	private View addHelpBtnInvitation(Typeface typeface) {
		TextView helpBtnInvitation = new TextView(this);
		helpBtnInvitation.setBackgroundResource(R.drawable.bubble_right);
		helpBtnInvitation.setTextColor(Color.BLACK);
		helpBtnInvitation.setTypeface(typeface);
		helpBtnInvitation.setText(R.string.help_btn_invitation);
		helpBtnInvitation.setPadding((int) (11 * mScale), (int) (5 * mScale), (int) (11 * mScale), (int) (20 * mScale));
		helpBtnInvitation.setGravity(Gravity.CENTER);
		LayoutParams params = new LayoutParams((int) (110 * mScale), (int) (72 * mScale));
		params.addRule(RelativeLayout.ALIGN_BOTTOM, mBtnInvitation.getId());
		// Same pattern, overlapping the envelope by 10 scaled units.
		params.bottomMargin = (int) (mBtnInvitation.getHeight() - 10 * mScale);
		params.addRule(RelativeLayout.ALIGN_LEFT, mBtnInvitation.getId());
		params.leftMargin = (int) (15 * mScale);
		mMainView.addView(helpBtnInvitation, params);
		return helpBtnInvitation;
	}

	private View initInvitation() {
		ImageView invitation = new ImageView(this);
		invitation.setImageResource(R.drawable.envelope);
		invitation.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Goes through the activity's managed dialogs, so onCreateDialog builds it only on
				// the first show and later shows reuse that dialog.
				showDialog(R.id.dialog_invitation);
			}
		});
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.leftMargin = (int) (200 * mScale);
		params.bottomMargin = 21;
		mMainView.addView(invitation, params);
		return invitation;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == R.id.dialog_invitation) {
			final EditText text = (EditText) getLayoutInflater().inflate(R.layout.invitation_text, null);
			// Prefilled from the application's stored code only when the dialog is first built.
			text.setText(((TreasureHuntApp) getApplication()).getInvitationCode());
			// The positive button carries the cancel label and only closes the dialog; the
			// negative button carries the ok label and is the one that joins.
			dialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_title_enter_invitation)
					.setMessage(R.string.dialog_message_enter_invitation).setView(text)
					.setPositiveButton(R.string.cancel, null).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							String code = text.getText().toString();
							joinGame(code);
						}
					}).create();
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	private void joinGame(String code) {
		// the invitation code must contain 6 capital letters
		if (code.matches("[A-Z]{6}")) {
			Intent intent = new Intent(WestActivity.this, DownloadGameActivity.class);
			intent.putExtra(Constants.INTENT_INVITAION_CODE, code);
			startActivity(intent);
		}
	}
}
