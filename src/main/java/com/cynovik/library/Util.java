/*
 * Sends info and error messages to Android's log only while DEBUG_MODE is true, prefixing each tag
 * with the library package.
 */
package com.cynovik.library;

import android.util.Log;

public class Util {
	public static final boolean DEBUG_MODE = true;
	public static void LOGI(String TAG, String message) {
		if(DEBUG_MODE) {
			Log.i("com.cynovik.library." + TAG, message);
		}
	}
	
	public static void LOGE(String TAG, String message) {
		if(DEBUG_MODE) {
			Log.e("com.cynovik.library." + TAG, message);
		}
	}
}
