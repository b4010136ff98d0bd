package com.cynovik.treasurehunt.downloader;

import com.cynovik.plist.util.PList;
import com.cynovik.treasurehunt.TreasureHuntApp;

import java.io.InputStream;

/**
 * Returns the response parsed as a plist, or null when it cannot be parsed.
 */
public class PListAsyncTask extends InputStreamAsyncTask<PList> {
	protected String TAG = "PListAsyncTask";

	@Override
	protected PList consumeInputStream(InputStream is) {
		try {
			return TreasureHuntApp.getPListFromInputStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
