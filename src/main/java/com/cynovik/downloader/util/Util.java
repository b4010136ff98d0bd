package com.cynovik.downloader.util;

import android.os.Environment;

import java.io.File;

public class Util {
	public static String getSdcardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static boolean isSdcardOK() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * True when the card can be written and has free space left.
	 */
	public static boolean checkSdcard() {
		File sdcard = Environment.getExternalStorageDirectory();
		return sdcard.canWrite() && sdcard.getUsableSpace() > 0;
	}
}
