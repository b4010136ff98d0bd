/*
 * Queues file downloads and passes them to a bound remote download service, relaying that
 * service's per-item events to caller callbacks stored by uid. The public request methods
 * normalise the URL, build a DownloadEntity and post it to mHandler, which queues it and then
 * either binds the service or starts the task at once. When binding completes, the connection
 * stores the service proxy, registers the listener and tells the handler to drain the queue.
 * Finish, error and remove events drop that uid's callback and ask the handler to unbind once the
 * service reports no items left. Nested helpers check storage and unzip, delete or move files.
 */
package com.cynovik.library.downloader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cynovik.downloader.aidl.IDownloadListener;
import com.cynovik.downloader.aidl.IDownloader;
import com.cynovik.downloader.download.FileDownloader;
import com.cynovik.downloader.service.DownloadService;
import com.cynovik.library.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class DownloadManager
{
    /**
     * Message codes for mHandler; the handler only needs them to be distinct, since it switches on
     * msg.what.
     */
    private static final int MESSAGE_START_DOWNLOAD = 1001;
    
    private static final int MESSAGE_SERVICE_CONNECTED = 1002;
    
    private static final int MESSAGE_UNBIND_SERVICE = 1004;

    private static final String TAG = "DownloadManager";

    /**
     * Remote proxy that is null until onServiceConnected runs and null again after a disconnect or
     * destroy; the handler binds the service whenever it finds this null.
     */
    private IDownloader mAppService;

    /**
     * Listener the service calls back on binder threads; each event looks up the caller's callback
     * by uid and is ignored when no callback is stored for that uid.
     */
    private IDownloadListener mServiceListener = new IDownloadListener.Stub() {

        @Override
        public void onDownloadTaskAdd(String uid) throws RemoteException {
            Log.d(TAG, "onDownloadTaskAdd");
        }

        @Override
        public void onDownloadTaskReadd(String uid, float percent) throws RemoteException {
            Log.d(TAG, "onDownloadTaskReadd");
        }

        @Override
        public void onDownloadTaskStart(String uid, String filepath, int filesize) throws RemoteException {
            // Only filesize is passed on here; the file path is just logged, and it reaches
            // callers through onDownloadTaskBaseInfo instead.
            IDownloadInterface rc = mDownloadCallbacks.get(uid);
            Log.d(TAG, "onDownloadTaskStart callback: " + rc + " filepath: " + filepath + " filesize: " + filesize);
            if (null != rc) {
                rc.downloadStarted(DownloadManager.this, filesize);
            }

            // the wake lock preference is read, but the lock is not acquired here
            boolean wakeLockEnabled = PreferenceManager.getDefaultSharedPreferences(mContext)
                    .getBoolean("wake_lock", false);
            if (wakeLockEnabled) {
            }
        }

        @Override
        public void onDownloadTaskBaseInfo(String uid, String filepath, int filesize) throws RemoteException {
            IDownloadInterface rc = mDownloadCallbacks.get(uid);
            Log.d(TAG, "onDownloadTaskBaseInfo callback: " + rc + " filepath: " + filepath + " filesize: " + filesize);
            if (null != rc) {
                rc.downloadGetBaseInfo(DownloadManager.this, filepath, filesize);
            }
        }

        @Override
        public void onDownloadTaskPause(String uid, float percent) throws RemoteException {
            // The percent value is not passed on, so callbacks learn only that the item paused.
            IDownloadInterface rc = mDownloadCallbacks.get(uid);
            Log.d(TAG, "onDownloadTaskPause callback: " + rc);
            if (null != rc) {
                rc.downloadPaused(DownloadManager.this);
            }
        }

        @Override
        public void onDownloadTaskProgress(String uid, float percent) throws RemoteException {
            IDownloadInterface rc = mDownloadCallbacks.get(uid);
            if (null != rc) {
                // The percent from the service is passed on unchanged.
                rc.downloadProgress(DownloadManager.this, percent);
            }
        }

        @Override
        public void onDownloadTaskFinish(String uid, String filePath) throws RemoteException {
            // The callback is told before taskFinished removes it, so the final event still
            // reaches the caller.
            IDownloadInterface rc = mDownloadCallbacks.get(uid);
            Log.d(TAG, "onDownloadTaskFinish callback: " + rc + " filePath: " + filePath);
            if (null != rc) {
                rc.downloadDoneOK(DownloadManager.this, filePath);
            }
            taskFinished(uid);
        }

        @Override
        public void onDownloadTaskError(String uid, int errorCode) throws RemoteException {
            IDownloadInterface rc = mDownloadCallbacks.get(uid);
            Log.d(TAG, "onDownloadTaskError callback: " + rc);
            if (null != rc) {
                rc.downloadError(DownloadManager.this);
            }
            taskFinished(uid);
        }

        // Shared tail of finish, error and remove: the callback is dropped so later events for
        // this uid go nowhere, and any pending unbind message is removed before a new one is
        // posted, so several tasks ending together lead to one check on the handler thread.
        private void taskFinished(String uid) {
            mDownloadCallbacks.remove(uid);

            mHandler.removeMessages(MESSAGE_UNBIND_SERVICE);
            mHandler.sendEmptyMessage(MESSAGE_UNBIND_SERVICE);
        }

        @Override
        public void onDownloadTaskRemove(String uid) throws RemoteException {
            IDownloadInterface rc = mDownloadCallbacks.get(uid);
            Log.d(TAG, "onDownloadTaskRemove callback: " + rc);
            if (null != rc) {
                rc.downloadRemoved(DownloadManager.this);
            }
            taskFinished(uid);
        }
    };

    /**
     * service connection
     */
    private ServiceConnection onServiceConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Util.LOGI(TAG, "SERVICE CONNECTED");
            // The proxy must be set before bindServiceListener, which calls through mAppService.
            mAppService = IDownloader.Stub.asInterface(binder);
            bindServiceListener();
            // The queue is drained in handleMessage, so mDownloadTasks is touched only from the
            // handler.
            mHandler.sendEmptyMessage(MESSAGE_SERVICE_CONNECTED);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Util.LOGI(TAG, "SERVICE DISCONNECTED");
            // Only the proxy is cleared; because mAppService is null again, the next start message
            // calls bindService anew.
            mAppService = null;
        }
    };

    private Context mContext;
    /**
     * Holds the "Invalid URL" text written when a request method rejects its URL.
     */
    private String mStatusMessage;

    /**
     * FIFO of requests waiting for the service; it is offered to and polled only inside
     * handleMessage.
     */
    private final LinkedList<DownloadEntity> mDownloadTasks = new LinkedList<DownloadEntity>();

    // Service events may arrive on a binder thread while the handler registers callbacks.
    private final Map<String, IDownloadInterface> mDownloadCallbacks = Collections.synchronizedMap(new HashMap<String, IDownloadInterface>());
    /**
     * Created with the no-argument constructor, so it uses the Looper of the thread that builds
     * the manager, and all queue work runs there.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_SERVICE_CONNECTED:
                    // startNextDownload returns true only when the service accepted a task, so
                    // this hands over queued tasks until the queue empties or one fails; a
                    // rejected task is removed but ends the loop, and tasks behind it stay queued.
                    while (startNextDownload()) {}
                    break;

                case MESSAGE_START_DOWNLOAD:
                    // The task is queued first, so it waits here while a bind is in progress and
                    // is picked up by MESSAGE_SERVICE_CONNECTED.
                    mDownloadTasks.offer((DownloadEntity) msg.obj);
                    if (null == mAppService) {
                        // connect to service
                        Intent intent = new Intent(mContext, DownloadService.class);
                        intent.setPackage(Constants.PACKAGE_NAME);
                        // BIND_AUTO_CREATE creates the service if it is not running; onServiceConn
                        // later posts MESSAGE_SERVICE_CONNECTED to start the queue.
                        mContext.bindService(intent, onServiceConn, Context.BIND_AUTO_CREATE);
                    } else {
                        bindServiceListener();
                        // Starts just one task here, unlike the loop that drains the whole queue
                        // after connecting.
                        startNextDownload();
                    }
                    break;

                case MESSAGE_UNBIND_SERVICE:
                    if (null != mAppService) {
                        int count = 0;
                        try {
                            // The binding is kept while the service still lists items; if the
                            // remote call throws, the exception skips the zero check, so destroy
                            // is not called.
                            count = mAppService.getDownloadList().length;
                            Util.LOGI(TAG, "unbinding service task length: " + count);
                            if (0 == count) {
                                destroy();
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        // Runs on every unbind check, whether or not the service was unbound.
                        releaseWakeLock();
                    }
                    break;
            }
        }

        // The head is peeked rather than polled, so a RemoteException leaves the task queued for a
        // later attempt; true means the service accepted the task and it was removed from the
        // queue.
        private boolean startNextDownload() {
            Util.LOGI(TAG, "++++++task size: " + mDownloadTasks.size());
            if (!mDownloadTasks.isEmpty()) {
                DownloadEntity nextTask = mDownloadTasks.peek();
                try {
                    int status = mAppService.getDownloadItemStatus(nextTask.uid);
                    // drop a stale item with the same uid in the service before starting again
                    if (status == FileDownloader.STATUS_DONE || status == FileDownloader.STATUS_PAUSED
                            || status == FileDownloader.STATUS_ERROR) {
                        // Only done, paused and error items are removed, together with their file
                        // (the true flag, as in stopDownload's deleteFile); items in other states
                        // go straight to startDownload.
                        mAppService.removeDownload(nextTask.uid, true);
                    }
                    // The callback is stored before starting so that events the service sends
                    // straight away find it; it is removed again if the service refuses.
                    mDownloadCallbacks.put(nextTask.uid, nextTask.callback);

                    boolean ok = mAppService.startDownload(nextTask.uid, nextTask.url, nextTask.postData,
                            nextTask.fileDir, null);
                    if (ok) {
                        mDownloadTasks.poll();
                        return true;
                    }

                    mDownloadCallbacks.remove(nextTask.uid);

                    mDownloadTasks.poll();
                    if (null != nextTask.callback) {
                        // The refused task is reported to its own callback directly, because its
                        // map entry was removed above.
                        nextTask.callback.downloadError(DownloadManager.this);
                    }
                } catch (RemoteException e) {
                }
            }
            return false;
        }

    };

    private PowerManager.WakeLock mWakeLock;

    public DownloadManager(Context context) {
        mContext = context;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // SCREEN_DIM_WAKE_LOCK keeps the screen on but dim while held; the lock is tagged with
        // this class name.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "DownloadManager");
    }

    /**
     * Called after each connect and before each direct start; a failed remote call is logged and
     * the caller carries on.
     */
    private void bindServiceListener() {
        try {
            mAppService.setDownloadListener(mServiceListener);
        } catch (RemoteException e) {
            Log.e(TAG, "set downlaod listener error", e);
        }
    }

    private void releaseWakeLock() {
        // isHeld guards release, because releasing a reference-counted lock that is not held
        // throws.
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    /**
     * set download callback.
     * 
     * @param uid
     *            download uid
     * @param callback
     *            instance
     */
    public void setDownloadCallback(String uid, IDownloadInterface callback) {
        // Replaces any callback already stored for this uid; the map is synchronized because the
        // binder listener reads it from other threads.
        mDownloadCallbacks.put(uid, callback);
    }

    public void startDownload(DownloadEntity downEntity) {
        // Only posts the entity, so callers on any thread hand queueing and binding to the
        // handler's thread.
        mHandler.obtainMessage(MESSAGE_START_DOWNLOAD, downEntity).sendToTarget();
    }

    /**
     * do download request.
     * 
     * @param uid
     *            download uid, uid cannot be repeat
     * @param downloadUrl
     *            download url
     * @param fileDir
     *            download file directory
     * @param callback
     *            download callback
     */
    public void sendRequestWithURL(String uid, String downloadUrl, String fileDir, String fileName,
            IDownloadInterface callback) {
        // A null result means the URL was rejected; the request is then dropped without calling
        // the callback.
        String url = smartURLForString(downloadUrl);
        if (url == null) {
            mStatusMessage = "Invalid URL " + downloadUrl;
            Util.LOGE(TAG, "send request " + mStatusMessage);
            return;
        }

        Util.LOGI(TAG, url);

        DownloadEntity downEntity = new DownloadEntity();
        downEntity.uid = uid;
        downEntity.url = url;
        downEntity.postData = null;
        // With no file name the directory gets a trailing separator, e.g. "/data/dl" becomes
        // "/data/dl/"; with the name "a.apk" it becomes "/data/dl/a.apk", so fileDir holds either
        // a folder or a full file path.
        if (null == fileName || fileName.length() == 0) {
            downEntity.fileDir = fileDir.endsWith(File.separator) ? fileDir : fileDir + File.separator;
        } else {
            // rename file
            downEntity.fileDir = fileDir.endsWith(File.separator) ? fileDir + fileName
                    : fileDir + File.separator + fileName;
        }
        downEntity.callback = callback;

        startDownload(downEntity);
    }

    /**
     * do download request with post data.
     * 
     * @param uid
     *            download uid, uid cannot be repeat
     * @param downloadUrl
     *            download url
     * @param postData
     *            post data
     * @param fileDir
     *            download file directory
     * @param callback
     *            download callback
     */
    public void postRequestWithURL(String uid, String downloadUrl, String postData, String fileDir, String fileName,
            IDownloadInterface callback) {
        String url = smartURLForString(downloadUrl);
        if (url == null) {
            mStatusMessage = "Invalid URL " + downloadUrl;
            Util.LOGE(TAG, "post Request " + mStatusMessage);
            return;
        }

        DownloadEntity downEntity = new DownloadEntity();
        downEntity.uid = uid;
        downEntity.url = url;
        // Same as sendRequestWithURL except that postData carries the given body; fileDir is built
        // by the same rules.
        downEntity.postData = postData;
        if (null == fileName || fileName.length() == 0) {
            downEntity.fileDir = fileDir.endsWith(File.separator) ? fileDir : fileDir + File.separator;
        } else {
            //rename file
            downEntity.fileDir = fileDir.endsWith(File.separator) ? fileDir + fileName
                    : fileDir + File.separator + fileName;
        }
        downEntity.callback = callback;
        startDownload(downEntity);
    }

    /**
     * get the status of the file is download or not.
     * 
     * @param uid
     *            download uid
     * @return true if the service reports the item as still in progress
     */
    public boolean isReceiving(String uid) {
        // Stays false while the service is not bound.
        boolean isLoading = false;
        if (mAppService != null) {
            int status = 0;
            try {
                status = mAppService.getDownloadItemStatus(uid);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // A paused item counts as receiving, as do waiting and downloading ones.
            isLoading = status == FileDownloader.STATUS_WAITING || status == FileDownloader.STATUS_DOWNLOADING
                    || status == FileDownloader.STATUS_PAUSED;
        }
        return isLoading;
    }

    /**
     * stop download
     * 
     * @param uid
     *            download uid
     * @param deleteFile
     *            also delete the downloaded file
     */
    public void stopDownload(String uid, boolean deleteFile) {
        // Does nothing while the service is not bound; a task still in mDownloadTasks is not
        // affected.
        if (mAppService != null) {
            try {
                mAppService.removeDownload(uid, deleteFile);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * when the component is destroyed, call this method to release resources.
     */
    public void destroy() {
        // The remote listener is cleared before unbinding so the service stops calling into this
        // manager, and mAppService is set to null so the next start request binds again.
        if (null != mAppService) {
            try {
                mAppService.setDownloadListener(null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mContext.unbindService(onServiceConn);
            mAppService = null;
        }
        releaseWakeLock();
    }

    protected static String smartURLForString(String str) {
        String url;
        if (str == null) {
            url = null;
        } else if (str.length() == 0) {
            url = null;
        } else {
            url = str.replace(' ', '+');
            int pos = url.indexOf("://");
            if (pos == -1) {
                url = "http://" + url;
            } else {
                String proto = url.substring(0, pos);
                if (!proto.equalsIgnoreCase("http") && !proto.equalsIgnoreCase("https")) {
                    url = null;
                }
            }
        }
        return url;
    }

    /**
     * Download entity.
     */
    static class DownloadEntity {
        /**
         * uid.
         */
        String uid;

        /**
         * download url.
         */
        String url;

        /**
         * post data.
         */
        String postData;

        /**
         * download callback.
         */
        IDownloadInterface callback;

        /**
         * loading file directory.
         */
        String fileDir;
    }

    /**
     * utils for resource manager.
     */
    public static class ResourceManager {
        /**
         * Only MEDIA_MOUNTED counts as writable; a read-only mount or a missing card returns
         * false.
         */
        static boolean isExternalStorageWritable() {
            boolean writable = false;
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // We can read and write the media
                writable = true;
            }
            return writable;
        }
    }

    /**
     * utils for file manager.
     */
    public static class FileUtils {
        /**
         * unzip file.
         * 
         * @param archiveFile
         *            unzip archive file
         * @param destinationDir
         *            file destination directory
         * @return return unzip directory
         */
        public static File unzipArchive(File archiveFile, File destinationDir) {
            // Returns null when the name has no ".zip" or extraction fails; otherwise it returns a
            // folder named for the text before the last ".zip", e.g. data.zip under dest gives
            // dest/data. Any old folder of that name is deleted first, and a partial result is
            // deleted on failure.
            File unzippedDir = null;
            String archiveName = archiveFile.getName();
            int index = archiveName.lastIndexOf(".zip");
            if (index != -1) {
                String dirName = archiveName.substring(0, index);
                unzippedDir = new File(destinationDir, dirName);
                deleteFile(unzippedDir);
                boolean done = unzipLocalFile(archiveFile, unzippedDir);
                if (!done) {
                    deleteFile(unzippedDir);
                    unzippedDir = null;
                }
            }
            return unzippedDir;
        }

        /**
         * Takes everything after the first '=' of Content-Disposition, e.g. "attachment;
         * filename=a.zip" gives "a.zip", and quotes around the name are kept; with no header or no
         * '=' it uses the current time in milliseconds as the name.
         */
        public static String getSuggestFileName(HttpResponse response) {
            String fileName = null;
            Header header = response.getFirstHeader("Content-Disposition");
            if (null != header) {
                String value = header.getValue();
                int pos = value.indexOf("=");
                if (pos != -1) {
                    fileName = value.substring(pos + 1, value.length());
                }
            }
            if (null == fileName) {
                fileName = String.valueOf(System.currentTimeMillis());
            }
            return fileName;
        }

        /**
         * ok starts as the result of creating the target folder, and the loop stops as soon as it
         * turns false, so a single bad entry ends the extraction.
         */
        private static boolean unzipLocalFile(File inputFile, File path) {
            Util.LOGI(TAG, "ZIP extract to folder: " + path.getAbsolutePath());
            boolean ok = createDirIfNotExists(path);

            ZipFile zipfile = null;
            try {
                byte buffer[] = new byte[8192];

                zipfile = new ZipFile(inputFile);
                // The trailing separator stops a sibling folder such as dest/data2 from passing
                // the prefix check meant for dest/data.
                String rootPath = path.getCanonicalPath() + File.separator;
                Enumeration<? extends ZipEntry> entries = zipfile.entries();
                while (ok && entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();

                    File file = new File(path, entry.getName());
                    // reject entries that would be written outside the target folder
                    if (!file.getCanonicalPath().startsWith(rootPath)) {
                        ok = false;
                        continue;
                    }
                    if (entry.isDirectory()) {
                        ok = createDirIfNotExists(file);
                    } else {
                        // an archive may hold a file without an entry for its folder
                        createDirIfNotExists(file.getParentFile());
                        // try-with-resources closes both streams for each entry even when copying
                        // throws, and the outer catch then sets ok to false.
                        try (BufferedInputStream bis = new BufferedInputStream(zipfile.getInputStream(entry));
                                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
                            int bytesRead = bis.read(buffer, 0, 8192);
                            while (-1 != bytesRead) {
                                bos.write(buffer, 0, bytesRead);
                                bytesRead = bis.read(buffer, 0, 8192);
                            }
                        }
                    }
                }
            } catch (ZipException e) {
                e.printStackTrace();
                ok = false;
            } catch (IOException e1) {
                e1.printStackTrace();
                ok = false;
            } finally {
                // The archive is closed on every path; a close error is printed and does not
                // change ok.
                if (zipfile != null) {
                    try {
                        zipfile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return ok;
        }

        /**
         * create dir if not exists.
         * 
         * @param path
         *            the path of the file
         * @return if create success return true, else return false
         */
        public static boolean createDirIfNotExists(File path) {
            // Also returns true when path already exists as a regular file, since only existence
            // is checked.
            if (!path.exists()) {
                if (!path.mkdirs()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * delete file.
         * 
         * @param path
         *            the file to delete
         * @return if delete success return true, else return false
         */
        public static boolean deleteFile(File path) {
            // Deletes depth first and returns false at the first child that cannot be deleted; a
            // null or missing path also gives false.
            boolean done = false;
            if (path != null && path.exists()) {
                if (path.isDirectory()) {
                    File[] children = path.listFiles();
                    for (File child : children) {
                        done = deleteFile(child);
                        if (!done) {
                            return done;
                        }
                    }
                }
                return path.delete();
            }
            return done;
        }

        /**
         * move file.
         * 
         * @param srcFile
         *            source file
         * @param destFile
         *            destination file
         * @return if move success return true, else return false
         */
        public static boolean moveFile(File srcFile, File destFile) {
            // Moves by copying and deleting rather than renaming: an existing destination is
            // deleted first, a directory is rebuilt with mkdir (its parent must already exist) and
            // moved entry by entry, and a file is copied one byte at a time through buffered
            // streams.
            boolean ok = true;

            if (destFile.exists()) {
                ok = deleteFile(destFile);
                if (!ok) {
                    return false;
                }
            }

            if (srcFile.isDirectory()) {
                ok = destFile.mkdir();
                if (ok) {
                    File[] files = srcFile.listFiles();
                    for (File file : files) {
                        ok = moveFile(file, new File(destFile, file.getName()));
                        if (!ok) {
                            return false;
                        }
                        deleteFile(file);
                    }
                    return true;
                } else {
                    return false;
                }
            }

            InputStream fis = null;
            OutputStream fos = null;
            try {
                fis = new BufferedInputStream(new FileInputStream(srcFile));
                fos = new BufferedOutputStream(new FileOutputStream(destFile));
                int i = -1;
                while (-1 != (i = fis.read())) {
                    fos.write(i);
                }
            } catch (IOException e) {
                e.printStackTrace();
                ok = false;
            } finally {
                try {
                    if (null != fis) {
                        fis.close();
                    }

                    if (null != fos) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A close failure also marks the move as failed, so the source file is kept.
                    ok = false;
                }
            }

            if (ok) {
                // The source is deleted only after the copy and both closes succeeded.
                deleteFile(srcFile);
                return true;
            }
            return false;
        }
    }

}
