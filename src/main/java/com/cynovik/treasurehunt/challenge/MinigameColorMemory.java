/*
 * Plays a color-pair memory game inside ChallengeBase. getMainView reads the time parameter, picks
 * the pair count and the limit, deals the cards at random and lays them out in a square table. The
 * first tap starts a countdown kept in a text view. Each tap starts a flip whose listeners count
 * the cards that are up, compare the colors of a pair, and either keep a match or post a message
 * to turn both back. The result appears when every pair matches or the countdown runs out, and it
 * is judged on elapsed wall time against the limit.
 */
package com.cynovik.treasurehunt.challenge;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cynovik.treasurehunt.Log;
import com.cynovik.treasurehunt.R;
import com.cynovik.treasurehunt.TreasureHuntApp;

import java.util.Random;

/**
 * Open the card pairs with the same background color within limited time.
 * Parameter format 'time=N': 30 gives 8 pairs within 30s, 60 gives 4 pairs within 15s,
 * anything else 4 pairs within 20s.
 * 
 */
public class MinigameColorMemory extends ChallengeBase {
	private static final String INTENT_CHALLENGE_PARAMETER = "CHALLENGE_PARAMETER";
	private static final String TAG = "MemoryCardActivity";
	/**
	 * These ids go to this class's own handler, so SHOW_RESULT sharing the value 0 with the base
	 * MESSAGE_FINISH does not finish the activity.
	 */
	private static final int MESSAGE_SHOW_RESULT = 0;
	private static final int MESSAGE_TURN_BACK_BOTH = 1;
	private static final int MESSAGE_COUNTDOWN = 2;
	private static final int[] FOREGROUND = {R.drawable.card_green,R.drawable.card_red,R.drawable.card_yellow,
		R.drawable.card_blue,R.drawable.card_black,R.drawable.card_purple,R.drawable.card_pink,R.drawable.card_white};
	private int mPairCount;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {				
				case MESSAGE_TURN_BACK_BOTH:
					// arg1 and arg2 are the slots of a mismatched pair; the close listener turns
					// them face down again.
					mAnimation[msg.arg1].setAnimationListener(mCloseAnimListener);
					mAnimation[msg.arg2].setAnimationListener(mCloseAnimListener);
					mMemoryCards[msg.arg1].startAnimation(mAnimation[msg.arg1]);
					mMemoryCards[msg.arg2].startAnimation(mAnimation[msg.arg2]);
					
					break;
				case MESSAGE_COUNTDOWN:
					// The shown number is the timer state. It starts at the limit plus one, so
					// with 20 it drops to 20 at the first tap and reaches 0 about 20 s later. The
					// next tick, about 21 s after the tap, shows a fail.
					int remain = Integer.valueOf(mCountdown.getText().toString());
					if (remain > 0){
						remain--;
						sendEmptyMessageDelayed(MESSAGE_COUNTDOWN, 1001);
					} else {
						//time up
						sendEmptyMessage(MESSAGE_SHOW_RESULT);						
					}
					mCountdown.setText(String.valueOf(remain));
					break;
				case MESSAGE_SHOW_RESULT:
					// Clearing pending messages stops the countdown and keeps a match result and a
					// time-up result from both being shown.
					removeMessages(MESSAGE_SHOW_RESULT);
					removeMessages(MESSAGE_COUNTDOWN);
					showResult();
					break;
			}
		}
	};
	private int mTreasureIndex = -1;
	private MemoryCardView[] mMemoryCards = null;
	private ZRotateAnimation[] mAnimation = null;
	private TextView mCountdown = null;
	/**
	 * Counts the cards face up in the current unmatched try, from 0 to 2; close animations bring
	 * it back down.
	 */
	private int mOpenedCount = 0;
	private int mRightCount = 0;
	private int mFirstAnimation = -1;
	private long mStartTime  = 0;
	private int mSuccessTime = 20;
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void showResult(){
		// Seconds since the first tap as a float, so 14.5 against a limit of 15 passes.
		float cost = (System.currentTimeMillis()-mStartTime);
		cost = cost/1000;
		if (cost <= mSuccessTime) {
			showResult(true,getString(R.string.color_game_success));
		} else {
			showResult(false,
					String.format(getString(R.string.color_game_fail),mSuccessTime));
		}
	}
	
	@Override
	protected View getMainView(FrameLayout main) {
		try {
			// A value such as time=60 parses to 60. On a non-numeric value the activity is set to
			// finish with RESULT_CANCELED, but the method goes on with the field default of 20.
			mSuccessTime = Integer.valueOf(getIntent().getStringExtra(INTENT_CHALLENGE_PARAMETER).replace("time=", ""));
		} catch (NumberFormatException e) {
			setResult(RESULT_CANCELED);
			finish();
		}
		switch (mSuccessTime) {
		case 30:
			mPairCount = 8;
			mSuccessTime = 30;
			break;
		case 60:
			mPairCount = 4;
			mSuccessTime = 15;
			break;
		default:
			mPairCount = 4;
			mSuccessTime = 20;
		}
		initCardAndAnimation();
		Typeface typeface = ((TreasureHuntApp)getApplication()).getTypeFaceShag();
		LinearLayout minigame = (LinearLayout)getLayoutInflater().inflate(R.layout.activity_minigame_color_memory, main, false);
		((TextView)minigame.findViewById(R.id.activity_title)).setTypeface(typeface);
		mCountdown = (TextView)minigame.findViewById(R.id.minigame_countdown);
		mCountdown.setTypeface(typeface);
		mCountdown.setText(String.valueOf(mSuccessTime+1));
		TableLayout layout = (TableLayout)minigame.findViewById(R.id.table);
		TableRow.LayoutParams lp = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
		TableLayout.LayoutParams rowlp = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, 0);
		lp.weight = 1;
		rowlp.weight =1;
		lp.setMargins(2, 2, 2, 2);
		// Four pairs give eight cards in a 3 by 3 grid with the center cell left blank; eight
		// pairs give sixteen cards in a 4 by 4 grid.
		int rows = mPairCount == 4?3:4;
		int cardIndex = 0;
		for (int i = 0;i< rows;i++) {
			TableRow row = new TableRow(this);
			for (int j= 0; j<rows;j++) {
				//an odd grid leaves its center cell empty
				if ((rows*rows) %2 ==1 && (i == rows/2 && j ==rows/2)){
					row.addView(new View(this), lp);
				} else {
					lp.column = j;
					row.addView(mMemoryCards[cardIndex++], lp);
				}
			}
			layout.addView(row,rowlp);
		}
		return minigame;
	}
	
	private void initCardAndAnimation() {
		mMemoryCards = new MemoryCardView[mPairCount*2];
		mAnimation = new ZRotateAnimation[mPairCount*2];
		// Each color index goes into two random empty slots, retrying on taken ones. The
		// 2*mPairCount slots end up exactly filled.
		Random r = new Random(System.currentTimeMillis());
		for (int i=0; i < mPairCount; i++) {
			int index = 0;
			while(index < 2){
				int t = r.nextInt(mPairCount*2);
				if(mMemoryCards[t] == null){
					index++;
					mMemoryCards[t] = new MemoryCardView(getApplicationContext());
					// The tag is the boxed color index, which later decides whether two open cards
					// match.
					mMemoryCards[t].setTag(i);
					mMemoryCards[t].setForeground(FOREGROUND[i]);
					// setOnClickListener below makes the card clickable again, so every card
					// starts out tappable.
					mMemoryCards[t].setClickable(false);
					mMemoryCards[t].setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
							if (mStartTime == 0) {
								mStartTime = System.currentTimeMillis();
								mHandler.sendEmptyMessage(MESSAGE_COUNTDOWN);
							}
							// A tap while two cards are up is ignored, including during their
							// turn-back.
							if (mOpenedCount >= 2) {
								return;
							}							
							mOpenedCount ++;
							mAnimation[t].setAnimationListener(mOpenAnimListener);
							mMemoryCards[t].startAnimation(mAnimation[t]);
						}
					});
					mAnimation[t] = new ZRotateAnimation();
					mAnimation[t].setTag(t);
				}
			}
			
		}
	}
	
	Animation.AnimationListener mOpenAnimListener = new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {
			if (animation instanceof ZRotateAnimation) {
				int t = (Integer)((ZRotateAnimation)animation).getTag();
				if (mMemoryCards[t].isOpened()) {
					throw new RuntimeException("start an open animation for an opened card");
				}
				// Stops a second tap on a card that is already flipping open; only the close
				// listener makes it tappable again.
				mMemoryCards[t].setClickable(false);
				if (mOpenedCount == 1) {
					mFirstAnimation = t;
				} else if (mOpenedCount == 2) {
					
				}
				else {
					throw new RuntimeException("Opened count is " + mOpenedCount);
				}
			}
			
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			if (animation instanceof ZRotateAnimation) {
				int t = (Integer)((ZRotateAnimation)animation).getTag();
				mMemoryCards[t].toggle();
				Log.i(TAG,"on Animation end " + mMemoryCards[t]);
				if (mOpenedCount == 2 && t != mFirstAnimation) {
					// The tags are boxed from indices 0 to 7, which Integer.valueOf caches, so ==
					// is true exactly for equal colors.
					if (mMemoryCards[t].getTag() == mMemoryCards[mFirstAnimation].getTag()) {
						mRightCount += 2;
						// A matched pair stays face up and unclickable, and the count resets so
						// the next try can start.
						mOpenedCount = 0;
						if (mRightCount == mPairCount*2) {
							mHandler.sendEmptyMessage(MESSAGE_SHOW_RESULT);
						}
					} else {
						Message msg = mHandler.obtainMessage(MESSAGE_TURN_BACK_BOTH);
						msg.arg1 = t;
						msg.arg2 = mFirstAnimation;
						mHandler.sendMessage(msg);
					}
				}
			}
			
		}
	};
	
	Animation.AnimationListener mCloseAnimListener = new Animation.AnimationListener() {
		

		@Override
		public void onAnimationStart(Animation animation) {
			if (animation instanceof ZRotateAnimation) {
				int t = (Integer)((ZRotateAnimation)animation).getTag();
				if (!mMemoryCards[t].isOpened()) {
					throw new RuntimeException("start a close animation for a closed card");
				}
			}
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			if (animation instanceof ZRotateAnimation) {
				int t = (Integer)((ZRotateAnimation)animation).getTag();
				// After both turn-back animations end, the count is back at 0 and taps are
				// accepted again.
				mOpenedCount--;
				mMemoryCards[t].toggle();
				mMemoryCards[t].setClickable(true);
			}
			
		}
	};
	
}
