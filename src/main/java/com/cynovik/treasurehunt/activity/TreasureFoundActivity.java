/*
 * Shows the reward screen after a treasure is found, built entirely from intent extras. The
 * treasure image is loaded from the game's downloaded files, scaled to a fixed dp size and tilted,
 * and the title, subtitle and a score drawable are filled in. If an audio file is named, it starts
 * playing at once through the AudioPlayer obtained from getInstance, and the round button toggles
 * pause and resume while its drawable level tracks the state. When the challenge number is zero,
 * continue returns RESULT_CANCELED; otherwise the screen shows the extra-challenge hint, continue
 * returns RESULT_OK, and back asks for confirmation. The player is stopped when the screen is
 * destroyed.
 */
package com.cynovik.treasurehunt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynovik.library.util.ScaleFactory;
import com.cynovik.treasurehunt.AudioPlayer;
import com.cynovik.treasurehunt.Constants;
import com.cynovik.treasurehunt.R;
import com.cynovik.treasurehunt.TreasureHuntApp;
import com.cynovik.treasurehunt.downloader.DownloadManager;
import com.cynovik.treasurehunt.view.ImageScore;

import java.io.File;

public class TreasureFoundActivity extends Activity {
	/**
	 * Drawable levels of the audio button. LEVEL_PLAY is set while audio is paused or has
	 * finished, and LEVEL_PAUSE while it is playing.
	 */
	public static final int LEVEL_PLAY = 1, LEVEL_PAUSE = 2;
	/**
	 * Managed dialog id for the exit confirmation that back shows in challenge mode.
	 */
	private static final int DIALOG_CONFIRM_EXIT = 0;
	
	/** Size in dp and rotation of the treasure image */
	private static final int TREASURE_IMAGE_WIDTH = 94;
	private static final int TREASURE_IMAGE_HEIGHT = 120;
	/**
	 * Degrees passed to Matrix.postRotate; a negative angle tilts the image counter-clockwise on
	 * screen.
	 */
	private static final int TREASURE_IMAGE_ROTATION = -13;
	
	/**
	 * Its visibility doubles as the mode flag read by onBackPressed: it is visible only when a
	 * nonzero challenge number was supplied.
	 */
	private TextView mHintExtraCha = null;
	private Button mBtnContinue = null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Typeface typeface = ((TreasureHuntApp)this.getApplication()).getTypeFaceShag();
		final Intent intent = this.getIntent();
		final String gameId = intent.getStringExtra(Constants.INTENT_GAME_ID);
		final String gameLocale = intent.getStringExtra(Constants.INTENT_GAME_LOCALE);
		int score = intent.getIntExtra(Constants.INTENT_TREASURE_SCORE, 0);
		final String title = intent.getStringExtra(Constants.INTENT_TREASURE_TITLE);
		final String subtitle = intent.getStringExtra(Constants.INTENT_TREASURE_SUBTITLE);
		// Defaults to 0 when the extra is missing, which selects the plain continue path below.
		final int number = intent.getIntExtra(Constants.INTENT_TREASURE_CHALLENGE_NUMBER, 0);
		final String image = intent.getStringExtra(Constants.INTENT_TREASURE_IMAGE);
		final String audio = intent.getStringExtra(Constants.INTENT_TREASURE_AUDIO);
		
		setContentView(R.layout.treasure_found);
		
		// The image name is resolved inside the files of this game and locale.
		setupTreasureImage(DownloadManager.ResourceManager.getGameFiles(gameId, gameLocale, image));
		
		TextView treasureTitle = (TextView)findViewById(R.id.treasure_title);
		TextView treasureSubtitle = (TextView)findViewById(R.id.treasure_subtitle);
		treasureTitle.setTypeface(typeface);
		treasureTitle.setText(title);
		treasureSubtitle.setTypeface(typeface);
		treasureSubtitle.setText(subtitle);
		
		TextView treasureFoundItem = (TextView)findViewById(R.id.treasure_found_item);
		treasureFoundItem.setTypeface(typeface);
		treasureFoundItem.setCompoundDrawables(null, null, new ImageScore(this, score), null);
		
		final ImageView playAudio = (ImageView)findViewById(R.id.btn_play_treasure_audio);
		if (audio != null) {
			final String audioFile = DownloadManager.ResourceManager.getGameFiles(gameId, gameLocale, audio).getAbsolutePath();
			
			final AudioPlayer player = AudioPlayer.getInstance(TreasureFoundActivity.this);
			// The completion listener switches the button back to the play level once the track
			// ends.
			player.playAudio(audioFile, true, new MediaPlayer.OnCompletionListener() {
				
				public void onCompletion(MediaPlayer mp) {
					playAudio.setImageLevel(LEVEL_PLAY);
				}
			});
			
			// Playback was just started, so the button opens in its pause state.
			playAudio.setImageLevel(LEVEL_PAUSE);
			playAudio.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// canPause serves as the is-playing test. A playing track is paused and the
					// button shows play; otherwise playback resumes and the button shows pause.
					if (player.canPause()) {
						playAudio.setImageLevel(LEVEL_PLAY);
						player.pause();
					} else {
						playAudio.setImageLevel(LEVEL_PAUSE);
						player.start();
					}
				}
			});				
		} else {
			// With no audio, the button is removed from the layout and ignores taps.
			playAudio.setVisibility(View.GONE);
			playAudio.setClickable(false);
		}
		
		mHintExtraCha = (TextView)findViewById(R.id.hint_extra_challenge);
		mBtnContinue = (Button)findViewById(R.id.btn_continue);
		
		mBtnContinue.setTypeface(typeface);
		if (number == 0) {
			mBtnContinue.setText(R.string._continue);
			mBtnContinue.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// Tells the caller there is no extra challenge to start; the other branch
					// returns RESULT_OK instead.
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
			});
		} else {
			mHintExtraCha.setTypeface(typeface);
			mHintExtraCha.setVisibility(View.VISIBLE);
			mBtnContinue.setText(R.string.challenge_me);
			mBtnContinue.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					setResult(Activity.RESULT_OK);
					finish();
				}
			});
		}
	}
	
	private void setupTreasureImage(File image) {
		ImageView treasureImage = (ImageView)findViewById(R.id.treasure_image);
		Bitmap bm = ScaleFactory.decodeFile(image);
		Matrix matrix = null;
		if (bm != null) {
			matrix = new Matrix();
			// The scale factors map the bitmap onto the dp target in pixels. With density 2 and a
			// 94 x 120 bitmap, both factors are 2, giving 188 x 240 px before rotation.
			matrix.postScale(TREASURE_IMAGE_WIDTH * ScaleFactory.getDensity(this) / bm.getWidth(), 
					TREASURE_IMAGE_HEIGHT * ScaleFactory.getDensity(this) / bm.getHeight());
			// Applied after the scale. The bitmap created below is therefore the bounding box of
			// the tilted image, slightly larger than the target size.
			matrix.postRotate(TREASURE_IMAGE_ROTATION);
			treasureImage.setImageBitmap(Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false));
			// The source bitmap is released once the transformed copy is set. If decoding failed,
			// the view keeps whatever the layout gives it.
			bm.recycle();
		}
	}
	
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		case DIALOG_CONFIRM_EXIT:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.exit_confirm).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Leaving through the confirmation reports RESULT_CANCELED, the same result as
					// the plain continue button.
					setResult(RESULT_CANCELED);
					TreasureFoundActivity.this.finish();
				}
			}).setNegativeButton(R.string.cancel, Constants.DISMISS_DIALOG);
			dialog = builder.create();
			break;
		}
		
		return dialog;
	}

	public void onBackPressed() {
		// The hint is gone only on the no-challenge path, where back simply closes the screen. In
		// challenge mode, back first asks for confirmation.
		if (mHintExtraCha.getVisibility() == View.GONE)
			super.onBackPressed();
		else
			showDialog(DIALOG_CONFIRM_EXIT);
	}
	
	private void stopPlayer() {
		AudioPlayer.getInstance(this).stopPlayer();
	}
	
	/**
	 * The player comes from getInstance rather than this screen, so it is stopped here to keep the
	 * track from playing on after the screen closes.
	 */
	protected void onDestroy() {
		stopPlayer();
		super.onDestroy();
	}
}
