/*
 * Tracks the service's downloads in two maps, one for unfinished downloads in arrival order and
 * one for finished ones, with both loaded or changed only under this object's lock. Public calls
 * look up a FileDownloader by uid, change its state, raise an event and then call schedule, which
 * starts waiting downloads until the running limit is reached. FileDownloader reports start, size
 * info, progress, finish and error through the package methods below; a finish moves the
 * downloader into the finished map and frees a slot for schedule. Events are numbered by fire and
 * turned into listener calls by dispatch.
 */
package com.cynovik.downloader.download;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cynovik.downloader.service.DownloadService;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the downloads of the service: at most DownloadService.MAX_DOWNLOADS run, the others wait
 * in the order they came. Its lock guards every FileDownloader too. Events reach the listener on
 * the main thread: at once when raised there, else posted.
 */
public class DownloadHelper {
	/**
	 * Used only inside fire and dispatch to pick the listener method, so the values only need to
	 * differ from one another.
	 */
	private static final int EVENT_ADD = 1;
	private static final int EVENT_READD = 2;
	private static final int EVENT_START = 3;
	private static final int EVENT_BASE_INFO = 4;
	private static final int EVENT_PAUSE = 5;
	private static final int EVENT_PROGRESS = 6;
	private static final int EVENT_FINISH = 7;
	private static final int EVENT_ERROR = 8;
	private static final int EVENT_REMOVE = 9;

	private final DownloaderDatabase mDatabase;
	/**
	 * Insertion order is the queue order that schedule starts waiting downloads in, and
	 * getDownloadingList keeps that order in its copy.
	 */
	private final Map<String, FileDownloader> mDownloading = new LinkedHashMap<String, FileDownloader>();
	/**
	 * Finished downloads by uid; startNewDownload and onFinish move a uid between the two maps, so
	 * in the code here a uid sits in at most one of them.
	 */
	private final Map<String, FileDownloader> mDownloaded = new HashMap<String, FileDownloader>();
	/**
	 * Bound to the main looper, so fire can post events raised on download threads to the main
	 * thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile so that dispatch, running on the main thread without the lock, reads the listener
	 * most recently set.
	 */
	private volatile IDownloadHelperListener mListener = null;

	public interface IDownloadHelperListener {
		void onDownloadTaskAdd(DownloadHelper helper, FileDownloader downloader);
		void onDownloadTaskReadd(DownloadHelper helper, FileDownloader downloader);
		void onDownloadTaskStart(DownloadHelper helper, FileDownloader downloader);
		void onDownloadGetBaseInfo(DownloadHelper helper, FileDownloader downloader);
		void onDownloadTaskPause(DownloadHelper helper, FileDownloader downloader);
		void onDownloadTaskProgress(DownloadHelper helper, FileDownloader downloader);
		void onDownloadTaskFinish(DownloadHelper helper, FileDownloader downloader);
		void onDownloadTaskError(DownloadHelper helper, FileDownloader downloader, int errorCode);
		void onDownloadTaskRemove(DownloadHelper helper, FileDownloader downloader, int retCode);
	}

	/**
	 * Only rows with STATUS_DONE are loaded here; an unfinished row waits in the database until
	 * startNewDownload for the same uid lets restore resume it.
	 */
	public DownloadHelper(Context context) {
		mDatabase = DownloaderDatabase.getInstance(context);
		for (ContentValues row : mDatabase.getDownloads(FileDownloader.STATUS_DONE)) {
			FileDownloader downloader = new FileDownloader(this, mDatabase, row);
			mDownloaded.put(downloader.getDownloadUid(), downloader);
		}
	}

	public void setDownloadHelperListener(IDownloadHelperListener listener) {
		mListener = listener;
	}

	/**
	 * Queues a download, or resumes one the database knows unfinished. A uid already queued
	 * gets its running downloader back. Null when the folder cannot be made.
	 */
	public synchronized FileDownloader startNewDownload(String dir, String url, String postData, String fileName,
			String uid, String iconUri) {
		// For a uid already queued, continueDownloader only acts when it is paused or failed; a
		// waiting or running download is returned unchanged and no event fires.
		FileDownloader downloader = mDownloading.get(uid);
		if (downloader != null) {
			continueDownloader(uid);
			return downloader;
		}
		File folder = new File(dir);
		// mkdirs runs only when the path is not already a directory, and it fails, giving null,
		// when the path cannot be created, for example because a plain file has that name.
		if (!folder.isDirectory() && !folder.mkdirs()) {
			return null;
		}
		// A finished download of the same uid leaves the finished map; restore then finds its row
		// marked done, deletes it and starts the file afresh.
		mDownloaded.remove(uid);
		downloader = new FileDownloader(this, mDatabase, uid, url, postData, dir, fileName, iconUri);
		mDownloading.put(uid, downloader);
		// The add or readd event is raised before schedule, so the listener gets it before the
		// start event that the prepare thread raises later.
		fire(downloader.restore() ? EVENT_READD : EVENT_ADD, downloader, 0);
		// Starts this download at once when fewer than DownloadService.MAX_DOWNLOADS are running.
		schedule();
		return downloader;
	}

	public synchronized boolean stopDownloader(String uid) {
		FileDownloader downloader = mDownloading.get(uid);
		// pause refuses a download that is already paused, failed or done; then no event fires and
		// nothing is rescheduled.
		if (downloader == null || !downloader.pause()) {
			return false;
		}
		fire(EVENT_PAUSE, downloader, 0);
		// A paused download frees its slot, so schedule can start the next waiting one.
		schedule();
		return true;
	}

	public synchronized boolean continueDownloader(String uid) {
		FileDownloader downloader = mDownloading.get(uid);
		// resume only moves a paused or failed download back to waiting; schedule then treats it
		// like any other queued download.
		if (downloader == null || !downloader.resume()) {
			return false;
		}
		fire(EVENT_READD, downloader, 0);
		schedule();
		return true;
	}

	public synchronized boolean delDownloader(String uid, boolean deleteFile) {
		// The uid is looked for among unfinished downloads first, then among finished ones.
		FileDownloader downloader = mDownloading.remove(uid);
		if (downloader == null) {
			downloader = mDownloaded.remove(uid);
		}
		if (downloader == null) {
			return false;
		}
		// remove runs before the event is raised; its result, 0 or 1 for a file that could not be
		// deleted, becomes the code the listener gets.
		fire(EVENT_REMOVE, downloader, downloader.remove(deleteFile));
		// A removed running download frees a slot for the next waiting one.
		schedule();
		return true;
	}

	public synchronized FileDownloader getDownloading(String uid) {
		return mDownloading.get(uid);
	}

	public synchronized FileDownloader getDownloaded(String uid) {
		return mDownloaded.get(uid);
	}

	public synchronized Map<String, FileDownloader> getDownloadingList() {
		// A copy, so callers can iterate it without the lock while downloads finish or are
		// removed.
		return new LinkedHashMap<String, FileDownloader>(mDownloading);
	}

	/**
	 * First counts the running downloads, then starts waiting ones in queue order until the count
	 * reaches the limit. Example with a limit of 2, one running and three waiting: only the first
	 * waiting one starts. start sets DOWNLOADING before it returns, so the next call counts it.
	 */
	private void schedule() {
		int running = 0;
		for (FileDownloader downloader : mDownloading.values()) {
			if (downloader.getStatus() == FileDownloader.STATUS_DOWNLOADING) {
				running++;
			}
		}
		for (FileDownloader downloader : mDownloading.values()) {
			if (running >= DownloadService.MAX_DOWNLOADS) {
				break;
			}
			if (downloader.getStatus() == FileDownloader.STATUS_WAITING) {
				downloader.start();
				running++;
			}
		}
	}

	// Called by FileDownloader with this lock held.
	void onStart(FileDownloader downloader) {
		fire(EVENT_START, downloader, 0);
	}

	void onBaseInfo(FileDownloader downloader) {
		fire(EVENT_BASE_INFO, downloader, 0);
	}

	/**
	 * append raises this at most once per progress step, not once per received buffer.
	 */
	void onProgress(FileDownloader downloader) {
		fire(EVENT_PROGRESS, downloader, 0);
	}

	/**
	 * The downloader is moved to the finished map before the event, so getDownloaded already finds
	 * it when the listener runs; schedule then fills the freed slot.
	 */
	void onFinish(FileDownloader downloader) {
		mDownloading.remove(downloader.getDownloadUid());
		mDownloaded.put(downloader.getDownloadUid(), downloader);
		fire(EVENT_FINISH, downloader, 0);
		schedule();
	}

	/**
	 * A failed download stays in the unfinished map with STATUS_ERROR, so continueDownloader can
	 * queue it again.
	 */
	void onError(FileDownloader downloader, int errorCode) {
		fire(EVENT_ERROR, downloader, errorCode);
		schedule();
	}

	private void fire(final int event, final FileDownloader downloader, final int code) {
		// Raised on the main thread, the listener runs at once, inside the lock if the caller
		// holds it. A posted event runs later and without the lock, so the status and sizes the
		// listener reads then may already be newer.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			dispatch(event, downloader, code);
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					dispatch(event, downloader, code);
				}
			});
		}
	}

	private void dispatch(int event, FileDownloader downloader, int code) {
		// Read once into a local, so the null check and the call use the same listener even if
		// setDownloadHelperListener runs in between; with no listener the event is dropped, not
		// kept.
		IDownloadHelperListener listener = mListener;
		if (listener == null) {
			return;
		}
		switch (event) {
			case EVENT_ADD:
				listener.onDownloadTaskAdd(this, downloader);
				break;
			case EVENT_READD:
				listener.onDownloadTaskReadd(this, downloader);
				break;
			case EVENT_START:
				listener.onDownloadTaskStart(this, downloader);
				break;
			case EVENT_BASE_INFO:
				listener.onDownloadGetBaseInfo(this, downloader);
				break;
			case EVENT_PAUSE:
				listener.onDownloadTaskPause(this, downloader);
				break;
			case EVENT_PROGRESS:
				listener.onDownloadTaskProgress(this, downloader);
				break;
			case EVENT_FINISH:
				listener.onDownloadTaskFinish(this, downloader);
				break;
			case EVENT_ERROR:
				listener.onDownloadTaskError(this, downloader, code);
				break;
			case EVENT_REMOVE:
				listener.onDownloadTaskRemove(this, downloader, code);
				break;
		}
	}
}
