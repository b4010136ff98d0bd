package com.cynovik.downloader.aidl;

interface IDownloadListener {
	void onDownloadTaskAdd(String uid);
	void onDownloadTaskReadd(String uid, float percent);
	void onDownloadTaskStart(String uid, String filepath, int filesize);
	void onDownloadTaskBaseInfo(String uid, String filepath, int filesize);
	void onDownloadTaskPause(String uid, float percent);
	void onDownloadTaskProgress(String uid, float percent);
	void onDownloadTaskFinish(String uid, String filePath);
	void onDownloadTaskError(String uid, int errorCode);
	void onDownloadTaskRemove(String uid);
}
