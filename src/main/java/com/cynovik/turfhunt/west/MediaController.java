/*
 * Ties a seek bar and two time labels to a player supplied through setMediaPlayer. show starts a
 * refresh on the main looper that reschedules itself and copies the player's position and duration
 * into the views each second; hide cancels it. Drags on the bar go the other way and become a seek
 * on the player.
 */
package com.cynovik.turfhunt.west;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Progress bar with the elapsed and total time of a player; while shown it refreshes every
 * second, and moving the bar seeks.
 */
public class MediaController extends FrameLayout {
	public interface MediaPlayerControl {
		boolean isPlaying();

		int getDuration();

		int getCurrentPosition();

		void seekTo(int pos);
	}

	/**
	 * Bar positions are thousandths of the duration: with a 90000 ms track, progress 250 maps to
	 * 22500 ms.
	 */
	private static final int MAX_PROGRESS = 1000;
	private static final long REFRESH_INTERVAL = 1000;

	private MediaPlayerControl mPlayer;
	private SeekBar mProgress;
	private TextView mCurrentTime;
	private TextView mEndTime;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mRefresh = new Runnable() {
		@Override
		public void run() {
			updateProgress();
			mHandler.postDelayed(this, REFRESH_INTERVAL);
		}
	};

	public MediaController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mProgress = (SeekBar) findViewById(R.id.mediacontroller_progress);
		mCurrentTime = (TextView) findViewById(R.id.time_current);
		mEndTime = (TextView) findViewById(R.id.time);
		mProgress.setMax(MAX_PROGRESS);
		mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && mPlayer != null) {
					// The long cast keeps duration times progress from overflowing int, for
					// example 3000000 ms times 1000.
					int pos = (int) ((long) mPlayer.getDuration() * progress / MAX_PROGRESS);
					mPlayer.seekTo(pos);
					mCurrentTime.setText(formatTime(pos));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	public void setMediaPlayer(MediaPlayerControl player) {
		mPlayer = player;
	}

	public void show() {
		setVisibility(VISIBLE);
		// Removing pending runs first stops a second show from starting a second refresh loop.
		mHandler.removeCallbacks(mRefresh);
		mRefresh.run();
	}

	public void hide() {
		mHandler.removeCallbacks(mRefresh);
		setVisibility(GONE);
	}

	private void updateProgress() {
		if (mPlayer == null) {
			return;
		}
		int position = mPlayer.getCurrentPosition();
		int duration = mPlayer.getDuration();
		// A zero or negative duration leaves the bar where it is instead of dividing by zero.
		if (duration > 0) {
			mProgress.setProgress((int) ((long) MAX_PROGRESS * position / duration));
		}
		mCurrentTime.setText(formatTime(position));
		mEndTime.setText(formatTime(duration));
	}

	private static String formatTime(int millis) {
		int seconds = millis / 1000;
		// 125000 ms gives 125 seconds and the text 2:05.
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
