/*
 * Debug, info and error messages go to Android's log with the same tag and text, or are dropped
 * when the flag is off.
 */
package com.cynovik.treasurehunt;

/**
 * android.util.Log, silent unless Constants.DEBUG_MODE.
 */
public class Log {

	public static void d(String tag, String msg) {
		if (Constants.DEBUG_MODE) android.util.Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (Constants.DEBUG_MODE) android.util.Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (Constants.DEBUG_MODE) android.util.Log.e(tag, msg);
	}
}
