/*
 * Runs one challenge as an activity. onCreate reads the game id, locale, score and reward image
 * from the launching intent, inflates a shared layout and puts the view from the subclass's
 * getMainView into the challenge frame. A subclass calls showResult once it knows the outcome.
 * That call sets the activity result, fills in and animates the result panel, and turns the whole
 * challenge area into one close button. Back asks for confirmation through a managed dialog.
 */
package com.cynovik.treasurehunt.challenge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynovik.treasurehunt.Constants;
import com.cynovik.treasurehunt.R;
import com.cynovik.treasurehunt.TreasureHuntApp;
import com.cynovik.treasurehunt.view.ImageScore;

/**
 * Base activity for one challenge: reads the game and challenge extras, hosts the subclass view
 * and ends with RESULT_OK on a pass, RESULT_FIRST_USER on a fail, or RESULT_CANCELED on exit.
 */
public abstract class ChallengeBase extends Activity implements View.OnClickListener {
	
	/**
	 * Posting this to mHandler finishes the activity; the paired delay is 5000 ms.
	 */
	protected static final int MESSAGE_FINISH = 0;
	protected static final long MESSAGE_FINISH_DELAY = 5000;
	
	protected String mGameId = null;
	protected String mGameLocale = null;
	protected int mScore = 0;
	/**
	 * Zero means no reward, and showResult then leaves the reward image as the layout has it.
	 */
	protected int mRewardItemRes = 0;
	protected Typeface mTypeface = null;
	
	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_FINISH:
				finish();
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// The typeface comes from the application object and is reused later for the result title.
		mTypeface = ((TreasureHuntApp)getApplication()).getTypeFaceShag();
		mGameId = intent.getStringExtra(Constants.INTENT_GAME_ID);
		mGameLocale = intent.getStringExtra(Constants.INTENT_GAME_LOCALE);
		mScore = intent.getIntExtra(Constants.INTENT_CHALLENGE_SCORE, 0);
		mRewardItemRes = intent.getIntExtra(Constants.INTENT_CHALLENGE_REWARD_ITEM_RES, 0);
		
		
		setContentView(R.layout.activty_challenge_base);
		
		FrameLayout main = (FrameLayout) findViewById(R.id.challenge_view);
		// getMainView runs only after setContentView, so the subclass can inflate into the frame
		// it is given; index 0 puts its view beneath any other children of that frame.
		main.addView(getMainView(main),0);
	}

	@Override
	public void onBackPressed() {
		// The result is set before the dialog, so confirming exit finishes with RESULT_CANCELED. A
		// result already shown stays.
		if (findViewById(R.id.challenge_result).getVisibility() != View.VISIBLE) {
			setResult(RESULT_CANCELED);
		}
		showDialog(R.id.dialog_confirm_exit);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == R.id.dialog_confirm_exit) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.exit_confirm)
			       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				}).setNegativeButton(R.string.cancel, Constants.DISMISS_DIALOG);
	        dialog = builder.create();
		}
	    return dialog;
	}
	
	protected void showResult(boolean passed, String messageToUser) {
		// A fail returns RESULT_FIRST_USER, which is neither RESULT_OK nor RESULT_CANCELED, so
		// callers can tell a lost challenge from an abandoned one.
		setResult(passed?RESULT_OK:RESULT_FIRST_USER);
		LinearLayout result = (LinearLayout) findViewById(R.id.challenge_result);
		TextView resultTitle = (TextView)result.findViewById(R.id.challenge_result_title);
		resultTitle.setTypeface(mTypeface);
		resultTitle.setText(messageToUser);
		
		// On a pass the item row shows the score drawn by ImageScore and, if one is set, the
		// reward; on a fail the whole row is removed with GONE.
		LinearLayout challengeItem = (LinearLayout) findViewById(R.id.challenge_item);
		if (passed) {
			ImageView challengeScore = (ImageView) challengeItem.findViewById(R.id.challenge_score);
			challengeScore.setImageDrawable(new ImageScore(this,mScore));
			if (mRewardItemRes != 0) {
				ImageView rewardItem = (ImageView) challengeItem.findViewById(R.id.challenge_reward);
				rewardItem.setImageResource(mRewardItemRes);
				rewardItem.setVisibility(View.VISIBLE);
			}
		} else {
			challengeItem.setVisibility(View.GONE);
		}
		
		Animation anim = AnimationUtils.loadAnimation(this,R.anim.push_up_in);
		result.startAnimation(anim);
		result.setVisibility(View.VISIBLE);
		View mainView = findViewById(R.id.challenge_view);
		
		//a click anywhere in the challenge view now closes the challenge
		setClickable(mainView);
		
	}
	
	/**
	 * Walks the view tree depth first. setOnClickListener replaces each view's own listener, so
	 * once a result is shown even a card in a minigame grid only closes the activity.
	 */
	private void setClickable(View view) {
		view.setClickable(true);
		view.setOnClickListener(this);
		if (view instanceof ViewGroup) {
			for (int i=0; i< ((ViewGroup) view).getChildCount(); i++) {
				setClickable(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	@Override
	public void onClick(View view) {
		// showResult has already set the result, so finishing here returns it.
		finish();
	}
	
	protected abstract View getMainView(FrameLayout main);
}
