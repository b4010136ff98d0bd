/*
 * Runs one download through waiting, downloading, paused, error and done, with each status change
 * written to the database. restore decides whether saved positions are taken over; start, called
 * by the helper's schedule, spawns a thread running prepare, which waits for threads of the
 * previous run, requests the file info when it is not known, then startThreads splits the file
 * into blocks and startPending launches DownloadThreads. The threads report bytes through append,
 * positions through updateLogFile and their end through onFinish or onError. The mRun counter is
 * raised by start, pause and remove, so a prepare from an earlier run sees the change and stops.
 */
package com.cynovik.downloader.download;

import android.content.ContentValues;

import com.cynovik.downloader.network.HttpConn;
import com.cynovik.downloader.service.DownloadService;
import com.cynovik.library.downloader.DownloadManager;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * One download. A first request learns the size, the name (when none was given) and whether the
 * server serves ranges; then a known size is split into blocks fetched by up to
 * MAX_THREAD_CNT range threads, and anything else is one full download. State changes hold the
 * helper's lock.
 */
public class FileDownloader implements DownloadThread.IDownloadThreadListener {
	public static final int STATUS_DONE = 0;
	public static final int STATUS_WAITING = 1;
	public static final int STATUS_DOWNLOADING = 2;
	public static final int STATUS_PAUSED = 3;
	public static final int STATUS_ERROR = 4;

	/** the first request got no answer or no 2xx status */
	public static final int ERROR_REQUEST = 1001;

	/**
	 * Bytes between progress events while the size is unknown.
	 */
	private static final int PROGRESS_STEP = 64 * 1024;

	private final DownloadHelper mHelper;
	private final DownloaderDatabase mDatabase;
	private final String mUid;
	private final String mUrl;
	private final String mPostData;
	private final String mIcon;
	private final String mFileDir;
	private volatile String mFileName;
	/**
	 * -1 while the size is unknown; it stays -1 when the server sends none.
	 */
	private volatile int mFileSize = -1;
	private volatile int mDownloadedSize = 0;
	private volatile int mStatus = STATUS_WAITING;

	/**
	 * Whether the size, name and range support are known; a prepare with this set skips the info
	 * request.
	 */
	private boolean mInfoDone = false;
	/**
	 * True only when the file is fetched in blocks by several range threads.
	 */
	private boolean mRange = false;
	/**
	 * Set by remove so late position reports from stopped threads do not write new rows.
	 */
	private boolean mRemoved = false;
	/**
	 * True while a DownloadThread constructor runs, so onError can accept an error raised from
	 * inside it before the thread is in mThreads.
	 */
	private boolean mOpening = false;
	/**
	 * Bytes per block, computed in startThreads.
	 */
	private int mBlock = -1;
	/**
	 * Run number; a prepare whose captured run differs from this one stops.
	 */
	private int mRun = 0;
	/**
	 * Downloaded size at the last progress event.
	 */
	private int mLastNotified = 0;
	// thread id to the absolute position its block is done up to
	private final Map<Integer, Integer> mPositions = new HashMap<Integer, Integer>();
	/**
	 * Block ids still to be started, in ascending order.
	 */
	private final LinkedList<Integer> mPending = new LinkedList<Integer>();
	private final List<DownloadThread> mThreads = new ArrayList<DownloadThread>();
	/**
	 * Stopped threads that may still be writing; the next start hands them to prepare to join.
	 */
	private final List<DownloadThread> mStopped = new ArrayList<DownloadThread>();

	FileDownloader(DownloadHelper helper, DownloaderDatabase database, String uid, String url, String postData,
			String fileDir, String fileName, String icon) {
		mHelper = helper;
		mDatabase = database;
		mUid = uid;
		mUrl = url;
		mPostData = postData;
		mFileDir = fileDir;
		// An empty name means it is taken from the first response.
		mFileName = fileName == null ? "" : fileName;
		mIcon = icon;
	}

	/**
	 * A finished download as the database holds it.
	 */
	FileDownloader(DownloadHelper helper, DownloaderDatabase database, ContentValues row) {
		this(helper, database, row.getAsString(DownloaderDatabase.COL_UID), row.getAsString(DownloaderDatabase.COL_URL),
				row.getAsString(DownloaderDatabase.COL_POST_DATA), row.getAsString(DownloaderDatabase.COL_FILE_DIR),
				row.getAsString(DownloaderDatabase.COL_FILE_NAME), row.getAsString(DownloaderDatabase.COL_ICON));
		// Size and status come from the row and the info counts as known, so this downloader never
		// repeats the info request.
		mFileSize = row.getAsInteger(DownloaderDatabase.COL_FILE_SIZE);
		mDownloadedSize = mFileSize;
		mStatus = row.getAsInteger(DownloaderDatabase.COL_STATUS);
		mInfoDone = true;
	}

	public String getDownloadUid() {
		return mUid;
	}

	public String getDownloadUrl() {
		return mUrl;
	}

	public String getIcon() {
		return mIcon;
	}

	public String getFileDir() {
		return mFileDir;
	}

	public String getFileName() {
		return mFileName;
	}

	public int getFileSize() {
		return mFileSize;
	}

	public int getDownloadedSize() {
		return mDownloadedSize;
	}

	public int getStatus() {
		return mStatus;
	}

	/**
	 * Takes over the positions of an unfinished range download of the same url and file, so it
	 * goes on where it stopped; otherwise records a new download. True when resumed.
	 */
	boolean restore() {
		ContentValues row = mDatabase.getDownload(mUid);
		Map<Integer, Integer> positions = mDatabase.getPositions(mUid);
		// Resumes only when every check holds: a row exists and is not done, url and folder match,
		// the name matches or none was given, the size is positive, positions were saved and the
		// file is still there. Otherwise the old row and positions are deleted and a new row is
		// saved with size -1 and status waiting.
		if (row != null && row.getAsInteger(DownloaderDatabase.COL_STATUS) != STATUS_DONE
				&& mUrl.equals(row.getAsString(DownloaderDatabase.COL_URL))
				&& mFileDir.equals(row.getAsString(DownloaderDatabase.COL_FILE_DIR))
				&& (mFileName.length() == 0 || mFileName.equals(row.getAsString(DownloaderDatabase.COL_FILE_NAME)))
				&& row.getAsInteger(DownloaderDatabase.COL_FILE_SIZE) > 0 && !positions.isEmpty()
				&& new File(mFileDir, row.getAsString(DownloaderDatabase.COL_FILE_NAME)).isFile()) {
			mFileName = row.getAsString(DownloaderDatabase.COL_FILE_NAME);
			mFileSize = row.getAsInteger(DownloaderDatabase.COL_FILE_SIZE);
			mPositions.putAll(positions);
			mRange = true;
			mInfoDone = true;
			// The row may still say paused or error from the last session.
			mDatabase.updateStatus(mUid, STATUS_WAITING);
			return true;
		}
		mDatabase.deleteDownload(mUid);
		save();
		return false;
	}

	private void save() {
		mDatabase.saveDownload(mUid, mUrl, mPostData, mIcon, mFileDir, mFileName, mFileSize, mStatus);
	}

	void start() {
		// Only waiting downloads start; schedule calls this for each waiting one while slots
		// remain.
		if (mStatus != STATUS_WAITING) {
			return;
		}
		setStatus(STATUS_DOWNLOADING);
		// Captured so prepare can tell whether a pause or remove ended this run before it got the
		// lock.
		final int run = ++mRun;
		// Threads of the earlier run are handed over and the list cleared, so each is joined by
		// exactly one prepare.
		final List<DownloadThread> old = new ArrayList<DownloadThread>(mStopped);
		mStopped.clear();
		new Thread("FileDownloader " + mUid) {
			@Override
			public void run() {
				prepare(run, old);
			}
		}.start();
	}

	private void prepare(int run, List<DownloadThread> old) {
		// threads of an earlier run write their last position before they end
		for (DownloadThread thread : old) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				return;
			}
		}
		boolean infoDone;
		synchronized (mHelper) {
			// The join ran without the lock, so a pause, remove or newer start may have come in
			// between.
			if (run != mRun || mStatus != STATUS_DOWNLOADING) {
				return;
			}
			infoDone = mInfoDone;
		}
		// The network request runs outside the lock, so pause and the other helper calls are not
		// held up by it.
		HttpResponse response = infoDone ? null : requestInfo();
		synchronized (mHelper) {
			// Checked again because the request can take long.
			if (run != mRun || mStatus != STATUS_DOWNLOADING) {
				return;
			}
			if (!infoDone) {
				if (response == null) {
					fail(ERROR_REQUEST);
					return;
				}
				readInfo(response);
				mInfoDone = true;
				// Writes the learned name and size, with the current status, to the download row.
				save();
				mHelper.onBaseInfo(this);
			}
			startThreads();
		}
	}

	private HttpResponse requestInfo() {
		HttpConn cnn = new HttpConn();
		try {
			HttpConn.Header headers[] = new HttpConn.Header[2];
			// Asking for bytes=0- means a server that supports ranges answers 206, which readInfo
			// takes as range support.
			headers[0] = new HttpConn.Header("Range", "bytes=0-");
			headers[1] = new HttpConn.Header("User-Agent", DownloadService.USER_AGENT);
			if (cnn.doRequest(mUrl, mPostData == null ? "GET" : "POST", headers, null,
					mPostData == null ? null : mPostData.getBytes(), null, null) == null) {
				return null;
			}
			// getResponse is evaluated before the finally block disconnects, so the status and
			// headers are copied while the connection is open; the body is never read.
			return cnn.getResponse();
		} finally {
			cnn.releaseRes();
		}
	}

	private void readInfo(HttpResponse response) {
		int size = -1;
		// 206 answers "bytes 0-999/1000": the server serves ranges and the total follows the '/'
		mRange = response.getStatusLine().getStatusCode() == 206;
		Header header = response.getFirstHeader(mRange ? "Content-Range" : "Content-Length");
		if (header != null) {
			String value = header.getValue();
			try {
				size = Integer.parseInt(value.substring(value.lastIndexOf('/') + 1).trim());
			} catch (NumberFormatException e) {
				size = -1;
			}
		}
		mFileSize = size;
		// A 206 without a usable size falls back to one full download.
		mRange = mRange && size > 0;
		if (mFileName.length() == 0) {
			mFileName = DownloadManager.FileUtils.getSuggestFileName(response);
		}
	}

	private void startThreads() {
		// a fresh or full download writes into an empty file
		if (!mRange || mPositions.isEmpty()) {
			new File(mFileDir, mFileName).delete();
		}
		mPending.clear();
		int downloaded = 0;
		if (mRange) {
			// Block size is the size divided by MAX_THREAD_CNT, rounded up, capped at
			// MAX_BLOCK_SIZE. Example with size 1000 and 3 threads, if the cap is larger: 334,
			// giving blocks 0-333, 334-667 and 668-999. A smaller cap gives more blocks than
			// threads, and the extra ids wait in mPending.
			mBlock = Math.min(DownloadService.MAX_BLOCK_SIZE,
					(mFileSize + DownloadService.MAX_THREAD_CNT - 1) / DownloadService.MAX_THREAD_CNT);
			for (int id = 1; (id - 1) * mBlock < mFileSize; id++) {
				int begin = (id - 1) * mBlock;
				int position = startPosition(id);
				// Counts the bytes this block already holds. Example: block 2 of size 334 saved at
				// 500 adds 166 and stays pending, since 500 is below its end, 668.
				downloaded += position - begin;
				// The last block ends at the file size, not at a whole multiple of the block size.
				if (position < Math.min(id * mBlock, mFileSize)) {
					mPending.add(id);
				}
			}
		} else {
			// A full download is one thread from byte 0, so nothing counts as downloaded yet.
			mPending.add(1);
		}
		mDownloadedSize = downloaded;
		mLastNotified = downloaded;
		mHelper.onStart(this);
		startPending();
	}

	private int startPosition(int threadId) {
		Integer position = mPositions.get(threadId);
		return position != null ? position : (threadId - 1) * mBlock;
	}

	private void startPending() {
		// The status is checked on every pass because a thread whose constructor fails calls
		// onError, which may fail the download and clear the pending ids.
		while (mStatus == STATUS_DOWNLOADING && mThreads.size() < DownloadService.MAX_THREAD_CNT
				&& !mPending.isEmpty()) {
			int id = mPending.poll();
			File file = new File(mFileDir, mFileName);
			mOpening = true;
			DownloadThread thread = mRange
					? new DownloadThread(this, mUrl, mPostData, file, mBlock, startPosition(id), id, mFileSize, this)
					: new DownloadThread(this, mUrl, mPostData, file, -1, 0, id, mFileSize, this);
			mOpening = false;
			// A thread whose constructor failed the download is neither kept nor started.
			if (mStatus == STATUS_DOWNLOADING) {
				mThreads.add(thread);
				thread.start();
			}
		}
		// No thread running and none left to start means every block is done, for example on a
		// resume that finds all positions complete, or when the last thread has finished.
		if (mStatus == STATUS_DOWNLOADING && mThreads.isEmpty()) {
			finish();
		}
	}

	private void finish() {
		if (!mRange) {
			// A full download has no reliable size in advance, so the written file's length
			// becomes the size.
			mFileSize = (int) new File(mFileDir, mFileName).length();
		}
		mDownloadedSize = mFileSize;
		mStatus = STATUS_DONE;
		mPositions.clear();
		save();
		// Positions of a finished download are no longer needed.
		mDatabase.deletePositions(mUid);
		mHelper.onFinish(this);
	}

	private void fail(int errorCode) {
		// The stopped threads move to mStopped, so a later start waits for them before new threads
		// write the same file.
		stopThreads();
		setStatus(STATUS_ERROR);
		mHelper.onError(this, errorCode);
	}

	private void stopThreads() {
		for (DownloadThread thread : mThreads) {
			thread.requestStop();
		}
		mStopped.addAll(mThreads);
		mThreads.clear();
		mPending.clear();
	}

	private void setStatus(int status) {
		mStatus = status;
		mDatabase.updateStatus(mUid, status);
	}

	boolean pause() {
		// Only a waiting or running download can be paused; raising mRun makes a prepare still in
		// progress stop.
		if (mStatus != STATUS_WAITING && mStatus != STATUS_DOWNLOADING) {
			return false;
		}
		stopThreads();
		mRun++;
		setStatus(STATUS_PAUSED);
		return true;
	}

	boolean resume() {
		if (mStatus != STATUS_PAUSED && mStatus != STATUS_ERROR) {
			return false;
		}
		setStatus(STATUS_WAITING);
		return true;
	}

	/**
	 * Stops the download and forgets it. Returns 0, or 1 when the file could not be deleted.
	 */
	int remove(boolean deleteFile) {
		stopThreads();
		// The positions of a removed download are not kept; mRemoved makes updateLogFile ignore
		// reports that stopped threads send afterwards.
		mRun++;
		mRemoved = true;
		mDatabase.deleteDownload(mUid);
		if (deleteFile && mFileName.length() > 0) {
			File file = new File(mFileDir, mFileName);
			// A file that does not exist counts as deleted.
			if (file.exists() && !file.delete()) {
				return 1;
			}
		}
		return 0;
	}

	public void append(int size) {
		synchronized (mHelper) {
			// Bytes are counted even when not downloading, since stopped threads may still report
			// a last write. The step is 1% of the size, at least 1 byte: a size of 10,000,000
			// gives an event every 100,000 bytes.
			mDownloadedSize += size;
			if (mStatus != STATUS_DOWNLOADING) {
				return;
			}
			int step = mFileSize > 0 ? Math.max(mFileSize / 100, 1) : PROGRESS_STEP;
			if (mDownloadedSize - mLastNotified >= step) {
				mLastNotified = mDownloadedSize;
				mHelper.onProgress(this);
			}
		}
	}

	public void updateLogFile(int threadId, int position) {
		synchronized (mHelper) {
			if (mRemoved) {
				return;
			}
			// Kept both in memory and in the database, so this run's next start and a restore
			// after a restart both resume from here.
			mPositions.put(threadId, position);
			mDatabase.savePosition(mUid, threadId, position);
		}
	}

	@Override
	public void onFinish(DownloadThread thread) {
		synchronized (mHelper) {
			// remove is false for threads already stopped, so a late finish from a paused or
			// failed run starts nothing.
			if (mThreads.remove(thread) && mStatus == STATUS_DOWNLOADING) {
				startPending();
			}
		}
	}

	@Override
	public void onError(DownloadThread thread, int errorId) {
		synchronized (mHelper) {
			// mOpening: the thread failed to open the file inside its constructor
			if ((mOpening || mThreads.contains(thread)) && mStatus == STATUS_DOWNLOADING) {
				fail(errorId);
			}
		}
	}
}
