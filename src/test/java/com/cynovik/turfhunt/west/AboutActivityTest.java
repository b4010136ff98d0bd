/*
 * Checks which localized about page AboutActivity loads. The first test starts the local game
 * server, opens WestActivity, clicks the company logo and builds AboutActivity from the intent
 * that click started. The second builds AboutActivity with no intent under the Icelandic resource
 * qualifier and starts no server.
 */
package com.cynovik.turfhunt.west;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.cynovik.stub.host.Host;
import com.cynovik.stub.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	/** The company logo opens the about page, English outside Icelandic. */
	@Test
	public void logoOpensEnglishAbout() throws Exception {
		GameServer server = Host.startServer(Host.SAMPLE_DATA);
		try {
			Host.prepare(1000);
			WestActivity west = Robolectric.buildActivity(WestActivity.class).setup().get();
			west.findViewById(R.id.company_logo).performClick();
			Intent next = shadowOf(west).getNextStartedActivity();
			assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
			assertEquals("file:///android_asset/about_company_en.html", url(next));
		} finally {
			// Runs even when an assertion fails, so the proxy properties are cleared and later
			// tests are not routed to a stopped port.
			Host.stopServer(server);
		}
	}

	/** Icelandic gets the Icelandic page. */
	@Test
	@Config(qualifiers = "is")
	public void icelandicAbout() {
		assertEquals("file:///android_asset/about_company_is.html", url(null));
	}

	private static String url(Intent intent) {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		return shadowOf((WebView) about.findViewById(R.id.webview)).getLastLoadedUrl();
	}
}
