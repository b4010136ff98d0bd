/*
 * Lists the events a caller's download callback receives; DownloadManager's service listener finds
 * the callback by uid and passes itself with each event: start with size, base info with path and
 * size, pause, progress percent, success with path, error and removal.
 */
package com.cynovik.library.downloader;

public interface IDownloadInterface {
    public void downloadStarted(final DownloadManager downloadManager, int filesize);
    public void downloadPaused(final DownloadManager downloadManager);
    public void downloadProgress(final DownloadManager downloadManager, float percentCompleted);
    public void downloadDoneOK(final DownloadManager downloadManager, String filepath);
    public void downloadError(final DownloadManager downloadManager);
    public void downloadGetBaseInfo(final DownloadManager downloadManager, String filepath, int filesize);
    public void downloadRemoved(final DownloadManager downloadManager);
}
