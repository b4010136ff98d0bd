/*
 * Checks SplashActivity timing by advancing Robolectric's main looper through Host. Normally the
 * splash waits three seconds, ignoring Back, then opens WestActivity and finishes. When the
 * ActivityManager reports a task based on WestActivity that already holds two activities, the
 * splash finishes at once and never starts anything.
 */
package com.cynovik.treasurehunt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.cynovik.stub.host.Host;
import com.cynovik.turfhunt.west.WestActivity;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	/** The splash shows for 3 s (Back ignored), then WestActivity opens and the splash finishes. */
	@Test
	public void splashOpensWestAfterThreeSeconds() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// 2900 ms is just short of the delay, and Back at this point neither starts nor finishes
		// anything.
		Host.advance(2900);
		splash.onBackPressed();
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertFalse(splash.isFinishing());
		// The remaining 100 ms brings the total to 3000 ms, when WestActivity starts.
		Host.advance(100);
		assertEquals(WestActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	/** The app's task already holds more activities: the splash closes at once and starts nothing. */
	@Test
	public void runningTaskClosesSplash() {
		Context app = RuntimeEnvironment.getApplication();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName(app, WestActivity.class);
		task.numActivities = 2;
		// The shadowed ActivityManager now reports only this one task.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertTrue(splash.isFinishing());
		// Advancing through the full delay shows that no timer still opens WestActivity after the
		// early finish.
		Host.advance(3000);
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}
