/*
 * Fetches a server path in the background and returns the whole response body as a String.
 */
package com.cynovik.treasurehunt.downloader;

import com.cynovik.treasurehunt.TreasureHuntApp;

import java.io.InputStream;

public class StringAsyncTask extends InputStreamAsyncTask<String> {
	protected String TAG = "StringAsyncTask";
	
	@Override
	protected String consumeInputStream(InputStream is) {
		return TreasureHuntApp.getStringFromInputStream(is);
	}
}
