/*
 * Android bound service that lets other apps control file downloads over AIDL. onBind lazily
 * creates one DownloadBinder, which wraps a DownloadHelper and passes start, pause, resume, remove
 * and query calls to it. The helper reports task events back through mHelperListener, which relays
 * each one to the single remote IDownloadListener set by setDownloadListener. Binding registers
 * HttpConn's network check with this service and unbinding unregisters it. Status queries combine
 * the helper's in-progress map with its record of finished downloads.
 */
package com.cynovik.downloader.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.cynovik.downloader.aidl.IDownloadListener;
import com.cynovik.downloader.aidl.IDownloader;
import com.cynovik.downloader.download.DownloadHelper;
import com.cynovik.downloader.download.DownloaderDatabase;
import com.cynovik.downloader.download.FileDownloader;
import com.cynovik.downloader.network.HttpConn;
import com.cynovik.downloader.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadService extends Service {
	private static final String TAG = "DownloadService";
	public static final boolean DEBUG = true;
	public static final boolean BROADCAST = false;
	/**
	 * Computed once, when the class loads, from the SD card path. startDownload uses it only when
	 * the caller passes a null path.
	 */
	private static final String DEFAULT_DOWNLOAD_DIR = 
			Util.getSdcardPath() + "/Android/data/.downloader";
	public static final int MAX_THREAD_CNT = 3;
	public static final int MAX_BLOCK_SIZE = 1024 * 1024;
	public static final int MAX_THREAD_RETRY = 5;
	public static final int MAX_DOWNLOADS = 1;
	public static final String USER_AGENT = "Cynovik/Android-Downloader";
	private static final float MIN_SEND_PERCENTAGE = 10.0f;
	
	private static final String EXTRA_PACKAGE_NAME = "uid";
	private static final String EXTRA_PROGRESS = "progress";
	private static final String EXTRA_ERROR_CODE = "errorCode";
	private static final String EXTRA_FILE_PATH = "path";
	private static final String EXTRA_ICON_URL = "icon";
	private static final String EXTRA_TIMESTAMP = "timestamp";
	private static final String EXTRA_STATUS = "status";

	
	/**
	 * Holds at most one remote callback. Setting a new one replaces the old, and while it is null
	 * every helper event is dropped without notice.
	 */
	private IDownloadListener mDownloadListener = null;
	private DownloadHelper.IDownloadHelperListener mHelperListener = new DownloadHelper.IDownloadHelperListener() {
		private ConcurrentHashMap<String, Float> mLastProgress = new ConcurrentHashMap<String, Float>();
		
		// Returns a fraction from 0 to 1, not a percentage. For example, 512 of 2048 bytes gives
		// 0.25. Because fileSize is a float the division is not integer division, and a size of
		// zero or less gives 0 instead of dividing by zero.
		private float getDownloadProgress(FileDownloader downloader) {
			float fileSize = downloader.getFileSize();
			return fileSize > 0 ? downloader.getDownloadedSize() / fileSize : 0.0f;
		}
		
		@Override
		public void onDownloadTaskAdd(DownloadHelper helper, FileDownloader downloader) {
			if (mDownloadListener != null) {
				// A RemoteException from the client is ignored, so the helper's callback still
				// returns normally and the listener stays registered.
				try {
					mDownloadListener.onDownloadTaskAdd(downloader.getDownloadUid());
				} catch(RemoteException e) {
					
				}
			}
		}
		
		@Override
		public void onDownloadTaskReadd(DownloadHelper helper, FileDownloader downloader) {
			if (mDownloadListener != null) {
				try {
					mDownloadListener.onDownloadTaskReadd(downloader.getDownloadUid(), getDownloadProgress(downloader));
				} catch(RemoteException e) {
					
				}
			}
		}
		
		@Override
		public void onDownloadTaskStart(DownloadHelper helper, FileDownloader downloader) {
			if (mDownloadListener != null) {
				try {
					// Sends the full file path, built as dir plus separator plus name, along with
					// the total size. onDownloadGetBaseInfo sends the same values through a
					// different callback.
					mDownloadListener.onDownloadTaskStart(downloader.getDownloadUid(),
							downloader.getFileDir() + File.separator + downloader.getFileName(),
							downloader.getFileSize());
				} catch(RemoteException e) {
					
				}
			}
		}
		
		@Override
		public void onDownloadGetBaseInfo(DownloadHelper helper, FileDownloader downloader) {
			if (mDownloadListener != null) {
				try {
					mDownloadListener.onDownloadTaskBaseInfo(downloader.getDownloadUid(),
							downloader.getFileDir() + File.separator + downloader.getFileName(),
							downloader.getFileSize());
				} catch(RemoteException e) {
					
				}
			}
		}
		
		@Override
		public void onDownloadTaskPause(DownloadHelper helper, FileDownloader downloader) {
			if (mDownloadListener != null) {
				try {
					mDownloadListener.onDownloadTaskPause(downloader.getDownloadUid(), getDownloadProgress(downloader));
				} catch(RemoteException e) {
					
				}
			}
		}
		
		@Override
		public void onDownloadTaskProgress(DownloadHelper helper, FileDownloader downloader) {
			if (mDownloadListener != null) {
				try {
					mDownloadListener.onDownloadTaskProgress(downloader.getDownloadUid(), getDownloadProgress(downloader));
				} catch(RemoteException e) {
					
				}
			}
		}
		
		@Override
		public void onDownloadTaskFinish(DownloadHelper helper, FileDownloader downloader) {
			if (mDownloadListener != null) {
				try {
					mDownloadListener.onDownloadTaskFinish(downloader.getDownloadUid(),
							downloader.getFileDir() + File.separator + downloader.getFileName());
				} catch(RemoteException e) {
					
				}
			}
		}
		
		@Override
		public void onDownloadTaskError(DownloadHelper helper, FileDownloader downloader, int errorCode) {
			if (mDownloadListener != null) {
				try {
					mDownloadListener.onDownloadTaskError(downloader.getDownloadUid(), errorCode);
				} catch(RemoteException e) {
					
				}
			}
		}
		
		@Override
		public void onDownloadTaskRemove(DownloadHelper helper, FileDownloader downloader, int retCode) {
			if (mDownloadListener != null) {
				try {
					mDownloadListener.onDownloadTaskRemove(downloader.getDownloadUid());
				} catch(RemoteException e) {
					
				}
			}
		}
	};
	
	private DownloadBinder mBinder = null;
	
	/**
	 * Binder handed to clients. Every AIDL method goes straight to the one DownloadHelper it owns.
	 */
	private class DownloadBinder extends IDownloader.Stub {
		private DownloadHelper mHelper = null;
		
		/**
		 * The helper's events are wired to the service's relay listener.
		 * DownloaderDatabase.getInstance is called only for its side effect, so the database
		 * singleton exists with this context before any download call.
		 */
		public DownloadBinder(DownloadService context) {
			this.mHelper = new DownloadHelper(context);
			this.mHelper.setDownloadHelperListener(context.mHelperListener);
			
			// init DownloaderDatabase
			DownloaderDatabase.getInstance(context);
		}
		
		@Override
		public boolean startDownload(String uid, String url, String postData, String path, String iconUri) throws RemoteException {
			log("startDownload: uid=" + uid + ", url=" + url);
			log("path=" + path + ", iconUri=" + iconUri);
			// With a null path the file goes to the default directory with an empty file name, and
			// the SD card must pass both checks. Otherwise the path is split at its last slash, so
			// "/sdcard/x/app.apk" gives dir "/sdcard/x" and file "app.apk". A path with no slash
			// is rejected.
			String dir = DEFAULT_DOWNLOAD_DIR;
			String file = "";
			if (path == null) {
				if (!Util.isSdcardOK()) {
					return false;
				}
				if (!Util.checkSdcard()) {
					return false;
				}
			} else {
				int idx = path.lastIndexOf("/");
				if (idx == -1) {
					return false;
				}
				file = path.substring(idx + 1);
				dir = path.substring(0, idx);
			}
			
			// Succeeds only when the helper returns a downloader for the new task.
			return mHelper.startNewDownload(dir, url, postData, file, uid, iconUri) != null;
		}
		
		@Override
		public boolean pauseDownload(String uid) throws RemoteException {
			return mHelper.stopDownloader(uid);
		}
		
		@Override
		public boolean resumeDownload(String uid) throws RemoteException {
			return mHelper.continueDownloader(uid);
		}
		
		@Override
		public boolean removeDownload(String uid, boolean bDel) throws RemoteException {
			return mHelper.delDownloader(uid, bDel);
		}
		
		/**
		 * A task still tracked as in progress reports its own status. A uid found only among
		 * finished downloads reports STATUS_DONE, and an unknown uid gives -1.
		 */
		@Override
		public int getDownloadItemStatus(String uid) throws RemoteException {
			FileDownloader downloader = mHelper.getDownloading(uid);
			if (downloader != null) {
				return downloader.getStatus();
			} else if (mHelper.getDownloaded(uid) != null) {                               
				return FileDownloader.STATUS_DONE;                          
			}
			return -1;
		}
		
		/**
		 * Waiting, downloading, paused and errored tasks count as listable. Any other status keeps
		 * a task out of getDownloadItemInfo and getDownloadList.
		 */
		private boolean isDownloading(FileDownloader downloader) {
			int status = downloader.getStatus();
			log("LAUNCHER: isDownloading = " + status);
			return status == FileDownloader.STATUS_WAITING ||
			       status == FileDownloader.STATUS_DOWNLOADING ||
				   status == FileDownloader.STATUS_PAUSED ||
				   status == FileDownloader.STATUS_ERROR;
		}
		
		private Bundle getDownloadItemInfo(FileDownloader downloader) {
			// These asserts run only when Java assertions are enabled. Both callers in this class
			// already filter with isDownloading.
			assert(downloader != null);
			assert(isDownloading(downloader));
			Bundle bundle = new Bundle();
			// These key strings are what clients read. Sizes are stored as int values.
			bundle.putString("uid", downloader.getDownloadUid());
			bundle.putString("url", downloader.getDownloadUrl());
			bundle.putString("icon", downloader.getIcon());
			bundle.putInt("filesize", downloader.getFileSize());
			bundle.putString("filedir", downloader.getFileDir());
			bundle.putString("filename", downloader.getFileName());
			bundle.putInt("downloadedsize", downloader.getDownloadedSize());
			bundle.putInt("status", downloader.getStatus());
			return bundle;
		}
		
		@Override
		public Bundle getDownloadItemInfo(String uid) throws RemoteException {
			FileDownloader downloader = mHelper.getDownloading(uid);
			if (downloader != null && isDownloading(downloader)) {
				return getDownloadItemInfo(downloader);
			}
			return null;
		}
		
		@Override
		public Bundle[] getDownloadList() throws RemoteException {
			ArrayList<Bundle> bundles = new ArrayList<Bundle>();
			log("LAUNCHER: getDownloadList");
			// Builds one bundle for each listable task in the helper's in-progress map. The array
			// is sized to match, so an empty map gives an empty array, not null.
			for (FileDownloader downloader : mHelper.getDownloadingList().values()) {
				if (isDownloading(downloader)) {
					bundles.add(getDownloadItemInfo(downloader));
				}
			}
			Bundle[] bl = new Bundle[bundles.size()];
			return bundles.toArray(bl);
		}
		
		@Override
		public void setDownloadListener(IDownloadListener callback) throws RemoteException {
			// Passing null turns off event relaying.
			DownloadService.this.mDownloadListener = callback;
		}
	};
	
	/**
	 * Does nothing with its argument. Only log writes to logcat.
	 */
	public static void logi(String s) {
	}
	
	/**
	 * Writes at info level under TAG. DEBUG is a constant true, so every call is logged.
	 */
	public static void log(String s) {
		if (DEBUG) {
			Log.i(TAG, s);
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// The binder is created once and reused for every client, so all clients share one helper
		// and one listener slot. The network check is registered on every onBind call.
		if (mBinder == null) {
			mBinder = new DownloadBinder(this);
		}
		HttpConn.registerNetworkCheck(this);
		return mBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Unregisters the network check and returns the base Service result, which is false by
		// default. With false, onRebind is not called for later binds.
		HttpConn.unRegisterNetworkCheck(this);
		return super.onUnbind(intent);
	}
	
	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}
	
}
