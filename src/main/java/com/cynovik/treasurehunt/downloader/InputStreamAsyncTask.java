package com.cynovik.treasurehunt.downloader;

import android.os.AsyncTask;

import com.cynovik.treasurehunt.TreasureHuntApp;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * GET request to the server's game/phone/ API; subclasses turn the response stream into the
 * result.
 */
public abstract class InputStreamAsyncTask<Result> extends AsyncTask<String, Void, Result> {
	/**
	 * TAG for debug
	 */
	protected String TAG = "InputStreamAsyncTask";

	/**
	 * get InputStream ASYNC to contact with REST API server!
	 */
	@Override
	protected Result doInBackground(String... params) {
		try {
			// Only params[0] is used, as the path and query relative to game/phone/.
			URL url = new URL(TreasureHuntApp.getServerHost() + "game/phone/" + params[0]);
			TreasureHuntApp.LOGI(TAG, url.toString());
			
			URLConnection uc = url.openConnection();
			InputStream is = uc.getInputStream();
			return consumeInputStream(is);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// A malformed URL or I/O error returns null, the same as a null result from
		// consumeInputStream.
		return null;
	}
	
	/**
	 * converts the response stream into the task result
	 */
	protected abstract Result consumeInputStream(InputStream is);
}
