package com.cynovik.treasurehunt.view;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.cynovik.library.downloader.DownloadManager;
import com.cynovik.library.downloader.IDownloadInterface;
import com.cynovik.treasurehunt.R;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Drives one play button and one MediaPlayer for whichever state T the page shows. Clicks go
 * through this handler's message queue, and the button image levels are 1 play, 2 pause and 3
 * downloading.
 */
public abstract class AbstractAudioHandler<T> extends Handler implements View.OnClickListener {	
	public static final int MSG_TOGGLE_AUDIO = 0;
	public static final int LEVEL_PLAY = 1;
	public static final int LEVEL_PAUSE = 2;
	public static final int LEVEL_DOWNLOADING = 3;
	
	private Context mContext = null;
	private ImageView mPlayBtn = null;
	private MediaPlayer mPlayer = null;
	private DownloadManager mDownloadManager = null;
	private T mCurrentState = null;
	// Whether the player holds prepared audio of mCurrentState, so start() is legal on it.
	private boolean mPrepared = false;
	
	public AbstractAudioHandler(Context context, ImageView playBtn) {
		// Assertions run only when enabled; otherwise a null button fails at setOnClickListener
		// below.
		assert playBtn != null;
		assert context != null;
		mContext = context;
		mPlayBtn = playBtn;
		mPlayBtn.setOnClickListener(this);
		
		mPlayer = new MediaPlayer();
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// playing audio is end if this called
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mPlayBtn.setImageLevel(LEVEL_PLAY);
			}
		});
		
		// Playback starts only when asynchronous preparation finishes, and only then does the
		// button switch to pause.
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				mPrepared = true;
				mPlayer.start();
				mPlayBtn.setImageLevel(LEVEL_PAUSE);
			}
		});
	}
	
	/**
	 * Play it with MediaPlayer
	 * 
	 * @param audioFile
	 */
	private void playAudio(File audioFile) {
		// Returns the player to idle, so setDataSource is legal even while a previous file is
		// playing or prepared.
		mPlayer.reset();
		mPrepared = false;
		try {
			mPlayer.setDataSource(audioFile.getAbsolutePath());
			mPlayer.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
			// Reset again; the next toggle prepares the audio anew.
			mPlayer.reset();
			Toast.makeText(mContext, R.string.audio_play_fail, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * The manager is created lazily on the first download request.
	 */
	private void ensureDownloadManager() {
		if (mDownloadManager == null) {
			mDownloadManager = getDownloadManager();
		}
	}
	
	/**
	 * If this file's valid, return true. Otherwise false.
	 * 
	 * @param file
	 * @return
	 */
	protected static boolean isAudioFile(File file) {
		return file != null && file.exists() && file.isFile() ? true : false;
	}
	
	private void downloadOrStartAudio() {
		if (hasAudio(mCurrentState)) {
			// file of this audio's already existed or in downloading
			File audioFile = getAudioFile(mCurrentState);
			if (isAudioFile(audioFile)) {
				mPlayBtn.setClickable(true);
				playAudio(audioFile);
			} else {
				// The button stays locked until onDownloadDone. The download is written to
				// getAudioFile's path, so the next isAudioFile check finds it there.
				mPlayBtn.setClickable(false);
				mPlayBtn.setImageLevel(LEVEL_DOWNLOADING);
				// start downloading audio to corresponding location
				ensureDownloadManager();
				mDownloadManager.sendRequestWithURL(getDownloadUid(mCurrentState),
						getDownloadUrl(mCurrentState), audioFile.getParentFile()
								.getAbsolutePath(), audioFile.getName(),
						new AudioDownloadInterface(mCurrentState));
			}
		} else {
			// there is no audio of this treasure
			mPlayBtn.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The downloading is done, enable the button
	 */
	protected void onDownloadDone(String path, T state) {
		// Playback starts only if the finished download belongs to the last toggled state. If the
		// page now shows that state without a toggle, the button is only unlocked; downloads for
		// other states change nothing.
		if (state.equals(mCurrentState)) {
			downloadOrStartAudio();
		} else if (state.equals(getCurrentState())) {
			// current state and current treasure are the same
			mPlayBtn.setClickable(true);
			mPlayBtn.setImageLevel(LEVEL_PLAY);
		}
	}

	/**
	 * Something is error, put up a toast.
	 */
	protected void onDownloadError(T state) {
		Toast.makeText(mContext, R.string.audio_download_fail, Toast.LENGTH_LONG).show();
		// The button of the failed state is unlocked, so a tap on it tries the download again.
		if (state.equals(mCurrentState)) {
			mPlayBtn.setClickable(true);
			mPlayBtn.setImageLevel(LEVEL_PLAY);
		}
	}

	/**
	 * User requests to remove, don't do anything
	 */
	protected void onDownloadRemoved(T state) {
		
	}

	/**
	 * The download starting, do nothing
	 * @param filesize
	 */
	protected void onDownloadStarted(T state, int filesize) {
		
	}
	
	/**
	 * The downloading get base information, do nothing
	 * @param path
	 * @param filesize
	 */
	protected void onDownloadGetBaseInfo(T state, String path, int filesize) {
		
	}
	
	/**
	 * The downloading pause, do nothing
	 */
	protected void onDownloadPaused(T state) {
		
	}
	
	/**
	 * The downloading progress changed, do nothing
	 * @param state 
	 * @param percentage
	 */
	protected void onDownloadProgress(T state, float percentage) {
		
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_TOGGLE_AUDIO:
			T newState = getCurrentState();
			// the button is clicked in the same the page, with its audio prepared.
			if (newState != null && newState.equals(mCurrentState) && mPrepared) {
				if (mPlayer.isPlaying()) {
					mPlayer.pause();
					mPlayBtn.setImageLevel(LEVEL_PLAY);
				} else {
					mPlayer.start();
					mPlayBtn.setImageLevel(LEVEL_PAUSE);
				}
				mPlayBtn.setClickable(true);
			} else {
				// the state is changed or its audio is not prepared, restart the audio
				mPlayer.reset();
				mPrepared = false;
				mCurrentState = newState;
				downloadOrStartAudio();
			}
			break;
		default:
			break;
		}
	}
	
	private boolean isDownloading(T state) {
		// False when no download was ever requested, because the manager is created lazily.
		return mDownloadManager != null && mDownloadManager.isReceiving(getDownloadUid(state));
	}

	@Override
	public void onClick(View v) {
		// only allow one click go to handler
		removeMessages(MSG_TOGGLE_AUDIO);
		sendEmptyMessage(MSG_TOGGLE_AUDIO);
		mPlayBtn.setClickable(false);
	}
	
	/**
	 * Change the button status and stop playing if needed  based on the input treasure
	 * 
	 * @param newState
	 */
	public void onStateChanged(T newState) {
		// Changes only the button's visibility, clickability and image; playback is left running.
		if (newState == null) {
			// the page has no treasure, hide the last actived button
			mPlayBtn.setVisibility(View.GONE);
			mPlayBtn.setClickable(true);
		} else if (newState.equals(mCurrentState)) {
			// the last page and current page is the same page, 
			// keep the playing going
			mPlayBtn.setVisibility(View.VISIBLE);
			if (isDownloading(newState)) {
				mPlayBtn.setClickable(false);
				mPlayBtn.setImageLevel(LEVEL_DOWNLOADING);
			} else {
				mPlayBtn.setClickable(true);
				// Keeps the icon in step with whether the audio is actually playing.
				mPlayBtn.setImageLevel(mPlayer.isPlaying() ? LEVEL_PAUSE
						: LEVEL_PLAY);
			}
		} else {
			// the last page is changed to current page and they are not the same,
			// enable the button
			mPlayBtn.setVisibility(View.VISIBLE);
			if (isDownloading(newState)) {
				mPlayBtn.setClickable(false);
				mPlayBtn.setImageLevel(LEVEL_DOWNLOADING);
			} else {
				mPlayBtn.setClickable(true);
				// Audio of the previous state is not stopped here; it is reset on the next toggle.
				mPlayBtn.setImageLevel(LEVEL_PLAY);
			}
		}
	}
	
	/**
	 * Some data is need to clean while destroying. 
	 */
	public void destroy() {
		// After release, further calls on mPlayer are illegal, so this handler must not be used
		// again.
		mPlayer.release();
		mCurrentState = null;
		if (mDownloadManager != null) {
			mDownloadManager.destroy();
		}
	}
	
	@Nullable
	protected abstract T getCurrentState();
	
	@NotNull
	protected abstract File getAudioFile(T state);
	
	protected abstract DownloadManager getDownloadManager();
	
	/**
	 * The audio is a part to show, it means the button need to show to hide.
	 * 
	 * @return true if the treasure has audio file, otherwise false
	 */
	protected abstract boolean hasAudio(T state);
	
	protected abstract String getDownloadUid(T state);
	
	@NotNull
	protected abstract String getDownloadUrl(T state);
	
	/**
	 * Forwards the download callbacks of one state to the handler
	 */
	private final class AudioDownloadInterface implements IDownloadInterface {
		/**
		 * Each instance remembers the state it was created for, so callbacks can tell whether the
		 * page has moved on.
		 */
		T state = null;
		
		AudioDownloadInterface(T state) {
			this.state = state;
		}
		
		@Override
		public void downloadDoneOK(DownloadManager downloadManager, String path) {
			onDownloadDone(path, state);
		}

		@Override
		public void downloadError(DownloadManager downloadManager) {
			onDownloadError(state);
		}

		@Override
		public void downloadRemoved(DownloadManager downloadManager) {
			onDownloadRemoved(state);
		}

		@Override
		public void downloadStarted(DownloadManager downloadManager, int fileSize) {
			onDownloadStarted(state, fileSize);
		}
		
		@Override
		public void downloadGetBaseInfo(DownloadManager dm, String path, int fileSize) {
			onDownloadGetBaseInfo(state, path, fileSize);
		}

		@Override
		public void downloadPaused(DownloadManager dm) {
			onDownloadPaused(state);
		}
		
		@Override
		public void downloadProgress(DownloadManager dm, float percentage) {
			onDownloadProgress(state, percentage);
		}
		
	}
}
