/*
 * Process-wide wrapper around one MediaPlayer that getInstance creates on first use; it loads a
 * URL asynchronously and plays it. mIsPreparing refuses new play requests until the prepared or
 * error listener clears it. mAutoStart decides whether preparation starts playback or only sets
 * mPlayerNeedStart. A call-state listener pauses on ringing and resumes on idle, and uses
 * mPlayerNeedStart so only what it paused is restarted. destroyPlayer releases the player and
 * clears the singleton.
 */
package com.cynovik.treasurehunt;

import android.content.Context;
import android.media.MediaPlayer;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.IOException;

public class AudioPlayer {

	private static AudioPlayer mInstance = null;

	private MediaPlayer mPlayer = null;
	private boolean mAutoStart = true;
	/**
	 * Set when a pause or a prepared-but-not-started load leaves playback owed; resumePlayer
	 * consumes it.
	 */
	private boolean mPlayerNeedStart = false;
	private boolean mIsPreparing = false;

	private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mp) {
			mIsPreparing = false;

			// With autoStart false, playback waits for resumePlayer, the same path that restarts
			// audio after a call.
			if (mAutoStart) {
				mp.start();
			}
			else {
				mPlayerNeedStart = true;
			}
		}
	};

	private TelephonyManager mTelephonyManager = null;
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Only ringing and idle are handled: a call that rings and is answered stays paused
			// through offhook until idle resumes it.
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				resumePlayer();
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				pausePlayer();
				break;
			}
		}

	};

	/**
	 * Synchronized so two first callers cannot each build a player; only the first caller's
	 * context is used, to look up the telephony service.
	 */
	public synchronized static AudioPlayer getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new AudioPlayer(context);
		}

		return mInstance;
	}

	private AudioPlayer(Context context) {
		mPlayer = new MediaPlayer();
		mPlayer.setLooping(false);
		mPlayer.setOnPreparedListener(mPreparedListener);
		// A failed preparation ends the preparing state, so a later play request is taken.
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				mIsPreparing = false;
				return false;
			}
		});
		mTelephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		addPhoneListener();
	}

	public boolean canPause() {
		// isPlaying is false while preparing, prepared but not started, or paused, so pause does
		// nothing in those states.
		return mPlayer.isPlaying();
	}

	public boolean pause() {
		boolean result = false;

		if (canPause()) {
			mPlayer.pause();
			result = true;
		}

		return result;
	}

	public boolean start() {
		boolean result = false;

		try {
			mPlayer.start();
			result = true;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			mPlayer.reset();
		}

		return result;
	}

	public int getCurrentPosition() {
		return mPlayer.getCurrentPosition();
	}

	public int getDuration() {
		return mPlayer.getDuration();
	}

	public void seekTo(int pos) {
		try {
			mPlayer.seekTo(pos);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			mPlayer.reset();
		}
	}

	public synchronized boolean playAudio(String audioUrl, boolean autoStart,
			MediaPlayer.OnCompletionListener completionListener) {
		boolean result = false;

		// While a load is in flight the request returns false instead of resetting the player
		// mid-preparation.
		if (!mIsPreparing) {
			mPlayer.reset();
			try {
				mPlayer.setDataSource(audioUrl);
				// Set before prepareAsync so the prepared callback sees this call's choice.
				mAutoStart = autoStart;
				mPlayer.prepareAsync(); // prepare async to not block main
										// thread
				mIsPreparing = true;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				mPlayer.reset();

				return result;
			} catch (IllegalStateException e) {
				e.printStackTrace();
				mPlayer.reset();

				return result;
			} catch (IOException e) {
				e.printStackTrace();
				mPlayer.reset();

				return result;
			}

			// Failed calls return before this line, so a completion listener is attached only once
			// preparation has begun.
			mPlayer.setOnCompletionListener(completionListener);
			result = true;
		}

		return result;
	}

	private void addPhoneListener() {
		mTelephonyManager.listen(mPhoneStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);
	}

	private void removePhoneListener() {
		mTelephonyManager.listen(mPhoneStateListener,
				PhoneStateListener.LISTEN_NONE);
	}

	public boolean pausePlayer() {
		boolean result = false;

		if (canPause()) {
			// Remember that this call paused playback so the matching resume restarts it; when
			// nothing was playing the flag is cleared and resume does nothing.
			mPlayerNeedStart = true;
			mPlayer.pause();
			result = true;
		}
		else {
			mPlayerNeedStart = false;
		}

		return result;
	}

	public boolean resumePlayer() {
		boolean result = false;

		if (mPlayerNeedStart) {
			mPlayer.start();
			mPlayerNeedStart = false;
			result = true;
		}

		return result;
	}

	public void stopPlayer() {
		// reset returns the player to idle, also abandoning a preparation in flight, so both flags
		// are cleared to accept the next playAudio.
		mPlayer.reset();
		mIsPreparing = false;
		mPlayerNeedStart = false;
	}

	public void destroyPlayer() {
		removePhoneListener();
		mPlayer.release();
		// The next getInstance builds a fresh player; this released instance must not be used
		// again.
		mInstance = null;
	}
}
