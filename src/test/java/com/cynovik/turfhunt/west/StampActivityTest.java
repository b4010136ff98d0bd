/*
 * Checks the stamp wallet. A game marked as played before WestActivity starts makes its region's
 * stamp fully opaque, while the other seven stamps stay dim. Regions hold their games statically,
 * so the test clears them first. It then runs the main looper until the server's games reach
 * region 2, and builds StampActivity from the intent the wallet click started.
 */
package com.cynovik.turfhunt.west;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynovik.stub.host.Host;
import com.cynovik.stub.server.GameServer;
import com.cynovik.treasurehunt.TreasureHuntApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StampActivityTest {
	private GameServer server;

	@After
	public void tearDown() {
		// Runs after each test even on failure; Host.stopServer skips stopping when server is
		// still null but always clears the proxy properties.
		Host.stopServer(server);
	}

	/** The closed wallet opens 8 named stamps; the played region's (sample game 7, region 2) is opaque. */
	@Test
	public void walletShowsPlayedStampsOpaque() throws Exception {
		for (Regions.WestRegion region : Regions.REGIONS) region.games.clear();
		((TreasureHuntApp) RuntimeEnvironment.getApplication()).setGamePlayed("7");
		server = Host.startServer(Host.SAMPLE_DATA);
		Host.prepare(1000);
		WestActivity west = Robolectric.buildActivity(WestActivity.class).setup().get();
		assertTrue(Host.idleUntil(() -> !Regions.REGIONS[2].games.isEmpty(), 10000));
		west.findViewById(R.id.wallet).performClick();
		Intent next = shadowOf(west).getNextStartedActivity();
		assertEquals(StampActivity.class.getName(), next.getComponent().getClassName());
		StampActivity stamps = Robolectric.buildActivity(StampActivity.class, next).setup().get();
		for (int i = 0; i < 8; i++) {
			ImageView stamp = stamps.findViewById(Regions.REGIONS[i].id);
			assertEquals(Regions.REGIONS[i].logoRes, WestActivityTest.imageRes(stamp));
			// 255 is full opacity and 63 about a quarter, the value every stamp but the played
			// region's must show.
			assertEquals(i == 2 ? 255 : 63, stamp.getImageAlpha());
			String name = stamps.getString(Regions.REGIONS[i].nameRes);
			assertEquals(1, WestActivityTest.find(stamps.getWindow().getDecorView(), TextView.class,
					v -> v.getText().toString().equals(name)).size());
		}
	}
}
