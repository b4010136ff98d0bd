package com.cynovik.downloader.aidl;

import android.os.Bundle;
import com.cynovik.downloader.aidl.IDownloadListener;

interface IDownloader {
	boolean startDownload(String uid, String url, String postData, String path, String iconUri);
	boolean pauseDownload(String uid);
	boolean resumeDownload(String uid);
	boolean removeDownload(String uid, boolean deleteFile);
	int getDownloadItemStatus(String uid);
	Bundle getDownloadItemInfo(String uid);
	Bundle[] getDownloadList();
	void setDownloadListener(IDownloadListener listener);
}
