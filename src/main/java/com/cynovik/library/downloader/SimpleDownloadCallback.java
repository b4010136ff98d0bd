/*
 * Gives an empty body to each download callback, so a subclass can override only the events it
 * needs (start, base info, progress, pause, completion, error, removal) and the rest are ignored.
 */
package com.cynovik.library.downloader;

public class SimpleDownloadCallback implements IDownloadInterface {

    @Override
    public void downloadDoneOK(DownloadManager dm, String filename) {
    }

    @Override
    public void downloadError(DownloadManager dm) {
        
    }

    @Override
    public void downloadRemoved(DownloadManager dm) {
        
    }

    @Override
    public void downloadStarted(DownloadManager dm, int size) {
        
    }

    @Override
    public void downloadGetBaseInfo(DownloadManager dm, String filepath, int filesize) {
        
    }

    @Override
    public void downloadPaused(DownloadManager dm) {
        
    }

    @Override
    public void downloadProgress(DownloadManager dm, float percentage) {
        
    }
}
