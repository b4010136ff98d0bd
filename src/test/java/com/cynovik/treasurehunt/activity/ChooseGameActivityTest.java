/*
 * Tests the game-choosing map screen against a local game server. Games are either passed in the
 * intent, then pinned and framed, or polled for the visible region when none are given. Markers
 * are compared by latitudes rounded to three decimals. A network failure shows an error dialog
 * whose Retry polls again and whose Back finishes the activity, and tearDown destroys the activity
 * before stopping the server.
 */
package com.cynovik.treasurehunt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.cynovik.stub.host.Host;
import com.cynovik.stub.server.GameServer;
import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.treasurehunt.R;
import com.cynovik.treasurehunt.TreasureHuntApp;
import com.cynovik.treasurehunt.model.PublishedGame;
import com.cynovik.turfhunt.west.WestActivityTest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChooseGameActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private GameServer server;
	private ActivityController<ChooseGameActivity> controller;

	@After
	public void tearDown() {
		if (controller != null) controller.destroy(); // stops the polling thread
		Host.stopServer(server);
	}

	/**
	 * A null list leaves the extra out, which makes the activity poll for games itself.
	 */
	private ChooseGameActivity launch(ArrayList<PublishedGame> games) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseGameActivity.class);
		if (games != null) intent.putParcelableArrayListExtra("com.cynovik.treasurehunt.SELECTED_GAMES", games);
		controller = Robolectric.buildActivity(ChooseGameActivity.class, intent).setup();
		return controller.get();
	}

	private static GoogleMap map(ChooseGameActivity activity) {
		return ((MapView) activity.findViewById(R.id.mapview)).getMap();
	}

	private static List<Double> latitudes(GoogleMap map) {
		List<Double> lats = new ArrayList<Double>();
		// rint keeps three decimals so marker positions compare with the written coordinates
		// despite floating error, for example 64.54500001 becomes 64.545.
		for (Marker marker : map.getMarkers()) lats.add(Math.rint(marker.getPosition().latitude * 1000) / 1000);
		return lats;
	}

	/** The given game is pinned and framed; map/hybrid switch; its info window opens StartGameActivity. */
	@Test
	public void selectedGamePinnedFramedAndStarted() throws Exception {
		WestActivityTest.writeGame(tmp.getRoot(), 31, 64.545, -21.86);
		WestActivityTest.writeGame(tmp.getRoot(), 33, 64.546, -21.80);
		server = Host.startServer(tmp.getRoot());
		// Asks the server for published games inside latitudes 64.5 to 64.6 and longitudes -21.9
		// to -21.7, and wraps each returned dictionary as a PublishedGame.
		PListArray list = (PListArray) TreasureHuntApp.getPListFromInputStream(new URL(
				TreasureHuntApp.getPublishedGames(64.6, 64.5, -21.9, -21.7)).openStream()).getRootElement();
		ArrayList<PublishedGame> games = new ArrayList<PublishedGame>();
		for (int i = 0; i < list.size(); i++) games.add(new PublishedGame((PListDict) list.get(i)));
		ChooseGameActivity choose = launch(games);
		GoogleMap map = map(choose);
		// Kept to detect when polling replaces the pins with new markers.
		Marker first = map.getMarkers().get(0);
		assertEquals(List.of(64.545, 64.546), latitudes(map));
		LatLngBounds visible = map.getProjection().getVisibleRegion().latLngBounds;
		// The framed region must contain both pins with room on every side.
		assertTrue(visible.southwest.latitude < 64.545 && visible.northeast.latitude > 64.546);
		assertTrue(visible.southwest.longitude < -21.86 && visible.northeast.longitude > -21.80);

		// The button is labelled with the type it switches to: hybrid while the map is normal, map
		// while it is hybrid.
		Button type = choose.findViewById(R.id.switch_maptype);
		type.performClick();
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
		assertEquals(choose.getString(R.string.map), type.getText().toString());
		type.performClick();
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
		assertEquals(choose.getString(R.string.hybrid), type.getText().toString());

		// the poll of a moved camera's region replaces the pins with the same games
		map.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(64.5, -21.9), new LatLng(64.6, -21.7)), 0));
		// A marker set without the first object means the poll has redrawn the pins; the same two
		// latitudes show they are the same games.
		assertTrue(Host.idleUntil(() -> !map.getMarkers().contains(first), 15000));
		assertEquals(List.of(64.545, 64.546), latitudes(map));
		// The second marker is game 33, whose click opens StartGameActivity with its id.
		map.click(map.getMarkers().get(1));
		Intent next = shadowOf(choose).getNextStartedActivity();
		assertEquals(StartGameActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("33", next.getStringExtra("com.cynovik.treasurehunt.GAME_ID"));
	}

	/** No games given: the games of the visible region are polled, again after the camera follows my location. */
	@Test
	public void gamesPolledForVisibleRegion() throws Exception {
		WestActivityTest.writeGame(tmp.getRoot(), 31, 64.545, -21.86);
		// Game 32 lies well south, outside the region the camera frames once it follows the fed
		// location.
		WestActivityTest.writeGame(tmp.getRoot(), 32, 64.14, -21.94);
		server = Host.startServer(tmp.getRoot());
		ChooseGameActivity choose = launch(null);
		GoogleMap map = map(choose);
		// Polls for the initial visible region find both games.
		assertTrue(Host.idleUntil(() -> map.getMarkers().size() == 2, 10000));
		Host.feedLocation(choose, 64.54, -21.85);
		// After the location moves the camera, the next poll leaves only game 31.
		assertTrue(Host.idleUntil(() -> map.getMarkers().size() == 1, 15000));
		assertEquals(List.of(64.545), latitudes(map));
	}

	private AlertDialog networkError() throws Exception {
		server = Host.startServer(Host.SAMPLE_DATA);
		server.stop(); // the proxy now points at a closed port
		ChooseGameActivity choose = launch(null);
		// The first poll fails and the error dialog appears within ten seconds of idling; its
		// title identifies it.
		assertTrue(Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(choose.getString(R.string.dialog_network_error_title), shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	/** Server down: the network error dialog; Retry polls again once the server is back. */
	@Test
	public void networkErrorRetry() throws Exception {
		AlertDialog dialog = networkError();
		// The restarted server serves the sample data, from which the check expects exactly one
		// marker after Retry.
		server = Host.startServer(Host.SAMPLE_DATA);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		GoogleMap map = map(controller.get());
		assertTrue(Host.idleUntil(() -> map.getMarkers().size() == 1, 15000));
		assertTrue(!dialog.isShowing());
	}

	/** Back on the network error dialog leaves the screen. */
	@Test
	public void networkErrorBack() throws Exception {
		AlertDialog dialog = networkError();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling runs the queued dismissal and finish before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.get().isFinishing());
	}
}
