/*
 * The host's part of running the app under Robolectric, written for this project: it stands in for
 * what a device and Android itself give the app and what Robolectric leaves out. It starts the
 * game-server stand-in and points the app's URLConnections at it, registers the real
 * DownloadService's binder for bindService, gives MediaPlayer media info, feeds location fixes and
 * runs the main looper while the app's background threads work. Used by the start command and the
 * tests.
 */
package com.cynovik.stub.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.cynovik.downloader.service.DownloadService;
import com.cynovik.stub.server.GameServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

public final class Host {
	/** The sample game shipped for the start command. */
	public static final File SAMPLE_DATA = new File("stubs/host/data");

	private Host() {
	}

	/** Starts the game-server stand-in on a free loopback port serving dataDir and points the app at it. */
	public static GameServer startServer(File dataDir) throws IOException {
		GameServer server = GameServer.start(dataDir, 0);
		server.setAsHttpProxy();
		return server;
	}

	/** Stops the stand-in, if one was started, and points the app's URLConnections back at the network. */
	public static void stopServer(GameServer server) {
		if (server != null) {
			server.stop();
		}
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Binds the real DownloadService and gives every media file a length of durationMs. */
	public static void prepare(int durationMs) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, DownloadService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
				Robolectric.setupService(DownloadService.class).onBind(intent));
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
	}

	/** Runs the main looper until the condition holds; false when it did not within timeoutMs. */
	public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}

	/** Moves the clock on by millis, running what falls due on the main looper. */
	public static void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
	}

	/**
	 * RefreshThread.stop() leaves its thread for one more refresh after its sleep. Once the app's
	 * screens are destroyed, this wakes the stopped ones, waits for them to end and runs what they
	 * posted, so nothing of one run reaches the next.
	 */
	public static void drainRefreshThreads() {
		try {
			Field target = Thread.class.getDeclaredField("target");
			target.setAccessible(true);
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				Object runnable = target.get(thread);
				for (Class<?> type = runnable == null ? null : runnable.getClass(); type != null; type = type.getSuperclass()) {
					if (type.getName().equals("com.cynovik.treasurehunt.downloader.RefreshThread")) {
						Field blinker = type.getDeclaredField("blinker");
						blinker.setAccessible(true);
						if (blinker.get(runnable) == null) {
							thread.interrupt();
							idleUntil(() -> !thread.isAlive(), 10000);
						}
					}
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Delivers a location fix from the GPS provider to every listener registered for it. */
	public static void feedLocation(Context context, double latitude, double longitude) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(manager).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
