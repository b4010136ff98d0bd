/*
 * Makes one HTTP request per instance: doRequest opens the connection, sets method, timeouts,
 * headers and body and checks the status; getResponse copies the status line and headers into an
 * Apache HttpResponse; releaseRes disconnects. The connection is kept in mConn between these
 * calls, so they must be made in that order on one instance. A static flag, set by a connectivity
 * broadcast receiver while it is registered, lets doRequest fail at once with no network.
 */
package com.cynovik.downloader.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.cynovik.downloader.service.DownloadService;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * One HTTP request on java.net.HttpURLConnection. The connection stays open until releaseRes.
 */
public class HttpConn {
	/**
	 * Defaults in milliseconds when the caller passes null.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	private static BroadcastReceiver sNetworkReceiver = null;
	/**
	 * Starts true so requests go ahead until a broadcast reports no connection; unregistering sets
	 * it back to true.
	 */
	private static volatile boolean sNetworkAvailable = true;

	private HttpURLConnection mConn = null;

	public static class Header {
		private final String mName;
		private final String mValue;

		public Header(String name, String value) {
			mName = name;
			mValue = value;
		}
	}

	/**
	 * Sends the request and returns the response body, or null when there is no network, the
	 * request fails or the status is not 2xx. Null timeouts use the defaults.
	 */
	public InputStream doRequest(String url, String method, Header[] headers, String contentType, byte[] body,
			Integer connectTimeout, Integer readTimeout) {
		if (!sNetworkAvailable) {
			return null;
		}
		try {
			// Stored before the request is sent, so getResponse and releaseRes still reach this
			// connection after a non-2xx status.
			mConn = (HttpURLConnection) new URL(url).openConnection();
			mConn.setRequestMethod(method);
			mConn.setConnectTimeout(connectTimeout != null ? connectTimeout : CONNECT_TIMEOUT);
			mConn.setReadTimeout(readTimeout != null ? readTimeout : READ_TIMEOUT);
			if (headers != null) {
				for (Header header : headers) {
					mConn.setRequestProperty(header.mName, header.mValue);
				}
			}
			if (contentType != null) {
				mConn.setRequestProperty("Content-Type", contentType);
			}
			if (body != null) {
				mConn.setDoOutput(true);
				// Fixed-length streaming sends the body without buffering it and sets the
				// Content-Length.
				mConn.setFixedLengthStreamingMode(body.length);
				OutputStream out = mConn.getOutputStream();
				out.write(body);
				out.close();
			}
			int code = mConn.getResponseCode();
			// A non-2xx status gives null, but the connection is kept, so getResponse can still
			// read the status and headers.
			if (code < 200 || code >= 300) {
				DownloadService.log("http " + code + " for " + url);
				return null;
			}
			// The stream stays readable until releaseRes disconnects.
			return mConn.getInputStream();
		} catch (IOException e) {
			DownloadService.log("http request failed: " + e);
			return null;
		}
	}

	/**
	 * Status line and headers of the last request, or null when it got no response.
	 */
	public HttpResponse getResponse() {
		if (mConn == null) {
			return null;
		}
		try {
			HttpResponse response = new BasicHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1,
					mConn.getResponseCode(), mConn.getResponseMessage()));
			for (Map.Entry<String, List<String>> entry : mConn.getHeaderFields().entrySet()) {
				// HttpURLConnection lists the status line under a null key, so it is skipped here.
				if (entry.getKey() != null) {
					for (String value : entry.getValue()) {
						response.addHeader(entry.getKey(), value);
					}
				}
			}
			return response;
		} catch (IOException e) {
			return null;
		}
	}

	public void releaseRes() {
		if (mConn != null) {
			mConn.disconnect();
			mConn = null;
		}
	}

	/**
	 * While registered, a lost connection makes doRequest fail at once.
	 */
	public static synchronized void registerNetworkCheck(Context context) {
		// Only one receiver exists at a time; registering again does nothing.
		if (sNetworkReceiver != null) {
			return;
		}
		sNetworkReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// ConnectivityManager sets EXTRA_NO_CONNECTIVITY to true when no network is left.
				sNetworkAvailable = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				DownloadService.log("network available: " + sNetworkAvailable);
			}
		};
		context.getApplicationContext().registerReceiver(sNetworkReceiver,
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public static synchronized void unRegisterNetworkCheck(Context context) {
		if (sNetworkReceiver == null) {
			return;
		}
		try {
			context.getApplicationContext().unregisterReceiver(sNetworkReceiver);
		} catch (IllegalArgumentException e) {
			DownloadService.log("network receiver was not registered");
		}
		sNetworkReceiver = null;
		sNetworkAvailable = true;
	}
}
