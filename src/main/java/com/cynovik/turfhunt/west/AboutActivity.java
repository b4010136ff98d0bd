/*
 * Shows the about page: it sets the title typeface from the application, loads a bundled HTML page
 * into a WebView chosen by the device language (Icelandic for "is", English otherwise), then makes
 * the WebView transparent and turns on JavaScript.
 */
package com.cynovik.turfhunt.west;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.cynovik.treasurehunt.TreasureHuntApp;

import java.util.Locale;

public class AboutActivity extends Activity {
	private static final String TAG = "AboutActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.west_about);

		((TextView) findViewById(R.id.about_title)).setTypeface(((TreasureHuntApp) getApplication())
				.getTypeFaceShag());

		// The default locale gives the device language at creation; any language code other than
		// "is" falls back to the English asset.
		if (Locale.getDefault().getLanguage().equalsIgnoreCase("is")) {
			((WebView) findViewById(R.id.webview)).loadUrl("file:///android_asset/about_company_is.html");
		} else {
			((WebView) findViewById(R.id.webview)).loadUrl("file:///android_asset/about_company_en.html");
		}

		// A transparent page lets the window background show behind it.
		findViewById(R.id.webview).setBackgroundColor(Color.TRANSPARENT);
		((WebView) findViewById(R.id.webview)).getSettings().setJavaScriptEnabled(true);
	}

}
