/*
 * The start command's launcher, written for this project: Robolectric is the app's host here, so
 * this runs the app the way a user starts it. It starts the game-server stand-in with the sample
 * game, launches the launcher activity (SplashActivity) and prints each screen it reaches.
 * Run: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.cynovik.stub.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynovik.stub.server.GameServer;
import com.cynovik.turfhunt.west.Regions;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		GameServer server = Host.startServer(Host.SAMPLE_DATA);
		try {
			Host.prepare(2000);
			System.out.println("Game-server stand-in on 127.0.0.1:" + server.port() + ", serving " + Host.SAMPLE_DATA);

			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
					.queryIntentActivities(launch, 0);
			String launcher = launchers.get(0).activityInfo.name;
			Activity splash = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class)).setup().get();
			System.out.println("Screen: " + splash.getClass().getSimpleName());
			Host.advance(3000);
			Intent next = shadowOf(splash).getNextStartedActivity();
			System.out.println("After 3 s: " + next.getComponent().getClassName() + " opens; splash finished: "
					+ splash.isFinishing());

			Activity home = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
			System.out.println("Screen: " + home.getClass().getSimpleName());
			boolean arrived = Host.idleUntil(() -> {
				for (Regions.WestRegion region : Regions.REGIONS) {
					if (!region.games.isEmpty()) {
						return true;
					}
				}
				return false;
			}, 20000);
			if (!arrived) {
				System.out.println("No game arrived from the server.");
			}
			for (Regions.WestRegion region : Regions.REGIONS) {
				StringBuilder games = new StringBuilder();
				for (int i = 0; i < region.games.size(); i++) {
					games.append(i == 0 ? "" : ", ").append("game ").append(region.games.get(i).getId());
				}
				System.out.println("  region " + home.getString(region.nameRes) + ": "
						+ (region.games.isEmpty() ? "no games" : games) + (region.isPlayed ? " (played)" : ""));
			}
			printTexts(home.getWindow().getDecorView(), "  text: ");
			home.finish();
		} finally {
			server.stop();
		}
	}

	private static void printTexts(View view, String prefix) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(prefix + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i), prefix);
			}
		}
	}
}
