/*
 * Robolectric tests that drive TreasureHuntActivity against a HuntFixture, which supplies the game
 * and a GameServer instance. They feed it positions through HuntFixture.fix and check clue text,
 * map marker titles, the score, the intents it starts, the saved progress and the server's record
 * for team "1". Most tests call start, which creates the fixture only when the test has not built
 * its own with edits, and then sets up the activity through a controller held in a field for
 * tearDown. A position's effect on the screen is checked at once, but anything sent to the server
 * arrives later, so those checks poll with Host.idleUntil and a timeout.
 */
package com.cynovik.treasurehunt.activity;

import static com.cynovik.treasurehunt.HuntFixture.PIER_LAT;
import static com.cynovik.treasurehunt.HuntFixture.PIER_LNG;
import static com.cynovik.treasurehunt.HuntFixture.SHED_LAT;
import static com.cynovik.treasurehunt.HuntFixture.SHED_LNG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.cynovik.stub.host.Host;
import com.cynovik.stub.server.GameServer;
import com.cynovik.treasurehunt.HuntFixture;
import com.cynovik.treasurehunt.R;
import com.cynovik.treasurehunt.TreasureHuntApp;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The hunt, the scoreboard, ending the game and a team finishing. */
@RunWith(RobolectricTestRunner.class)
public class TreasureHuntActivityTest {
	/**
	 * Gives each test a fresh root folder for the fixture's files, so progress saved by one test
	 * cannot leak into the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HuntFixture hunt;
	/**
	 * Kept in a field so tearDown can take whichever activity is current through its lifecycle.
	 */
	private ActivityController<TreasureHuntActivity> controller;

	@After
	public void tearDown() {
		// Some tests destroy the activity themselves, so this guard stops tearDown from destroying
		// it a second time. hunt.stop() runs unconditionally, so every test must have set hunt.
		if (controller != null && !controller.get().isDestroyed()) {
			controller.pause().stop().destroy();
		}
		hunt.stop();
	}

	/**
	 * A second call reuses the same fixture, so the new activity sees the prefs and server state
	 * left by the first. This is what restartRestoresFoundTreasures relies on.
	 */
	private TreasureHuntActivity start(boolean organizer) throws Exception {
		if (hunt == null) {
			hunt = new HuntFixture(tmp.getRoot());
		}
		controller = Robolectric.buildActivity(TreasureHuntActivity.class, hunt.intent(organizer)).setup();
		return controller.get();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Returns titles in the map's marker order and keeps duplicates, which lets a test count
	 * repeated pins.
	 */
	static List<String> markers(Activity a) {
		List<String> titles = new ArrayList<String>();
		for (Marker m : map(a).getMarkers()) {
			titles.add(m.getTitle());
		}
		return titles;
	}

	static GoogleMap map(Activity a) {
		return ((MapView) a.findViewById(R.id.mapview)).getMap();
	}

	/**
	 * Tapping the team score opens the score board dialog. The dialog's root view is returned so
	 * that its tables, panels and buttons can all be looked up.
	 */
	private View scoreBoard(TreasureHuntActivity a) {
		a.findViewById(R.id.team_score).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog.findViewById(R.id.score_board_subtitle).getRootView();
	}

	/**
	 * A position inside the first treasure adds its 100 points and starts TreasureFoundActivity
	 * with challenge number 1. The clue then moves on and the next treasure's pin joins the found
	 * one.
	 */
	@Test
	public void fixInsideTreasureFindsIt() throws Exception {
		TreasureHuntActivity a = start(false);
		assertEquals("Down to the pier", text(a, R.id.clue_title));
		assertEquals("Something old lies where the boats tie up.", text(a, R.id.clue_subtitle));
		assertEquals(View.VISIBLE, a.findViewById(R.id.clue_audio).getVisibility());
		assertEquals(List.of("The Old Chest"), markers(a));

		HuntFixture.fix(a, PIER_LAT, PIER_LNG);
		assertEquals("100", text(a, R.id.team_score));
		Intent found = shadowOf(a).getNextStartedActivity();
		assertEquals(TreasureFoundActivity.class.getName(), found.getComponent().getClassName());
		assertEquals("The Old Chest", found.getStringExtra("com.cynovik.treasurehunt.TREASURE_TITLE"));
		assertEquals(1, found.getIntExtra("com.cynovik.treasurehunt.TREASURE_CHALLENGE_NUMBER", 0));
		// The found id "101" is saved in the per-instance progress prefs, which is where a
		// restarted activity reads it back.
		assertEquals("101", TreasureHuntApp.getGameProcessPref(a, hunt.instance.id).getString("STORED_PROGRESS_FOUND_TREASURES0", null));
		assertEquals("Follow the shore", text(a, R.id.clue_title));
		assertEquals(List.of("The Old Chest", "The Sack of Colours"), markers(a));
		// The report to the server is asynchronous, so the server's found list and score are
		// awaited rather than read at once.
		assertTrue(Host.idleUntil(() -> hunt.instance.teams.get("1").foundTreasures.contains("101"), 5000));
		assertEquals(100, hunt.instance.teams.get("1").score);
	}

	@Test
	public void fixOutsideFindsNothing() throws Exception {
		TreasureHuntActivity a = start(false);
		HuntFixture.fix(a, PIER_LAT + 0.001, PIER_LNG); // about 110 m north, radius 30 m
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals("0", text(a, R.id.team_score));
		assertEquals("Down to the pier", text(a, R.id.clue_title));
	}

	/**
	 * Covers both directions of the periodic exchange: this team's position is uploaded, and the
	 * reply carries team "2", whose position and score then show on the map and the board.
	 */
	@Test
	public void positionsGoUpEveryFiveSecondsAndOtherTeamsComeBack() throws Exception {
		// The clock starts before setup, so the elapsed time covers everything from launch to the
		// first upload.
		long from = System.nanoTime();
		TreasureHuntActivity a = start(false);
		GameServer.Team other = hunt.instance.teams.get("2");
		other.latitude = "64.546";
		other.longitude = "-21.859";
		other.score = 250;
		HuntFixture.fix(a, 64.540, -21.850);
		// The server stores the latitude as a string, so the 64.540 fed in arrives as "64.54".
		assertTrue(Host.idleUntil(() -> "64.54".equals(hunt.instance.teams.get("1").latitude), 8000));
		// The 4950 ms bound leaves 50 ms of slack below the five-second period and fails if the
		// position is sent before the first tick.
		assertTrue("not before the first 5 s tick", (System.nanoTime() - from) / 1000000 >= 4950);
		assertTrue(Host.idleUntil(() -> markers(a).contains("Blue Whales"), 2000));
		View board = scoreBoard(a);
		TableLayout teams = board.findViewById(R.id.score_board_main_all_teams);
		// Team rows are read from index 1 onward, here and in
		// scoreBoardShowsTreasuresTeamsAndSwitchesPanels.
		assertEquals("Blue Whales", text(teams.getChildAt(1), R.id.team_name));
		assertEquals("250", text(teams.getChildAt(1), R.id.team_score));
	}

	/**
	 * Only the server status is changed. The next reply must switch the clue title to game over
	 * and mark the game as played.
	 */
	@Test
	public void finishedReplyShowsGameOverThenScoreboard() throws Exception {
		TreasureHuntActivity a = start(false);
		HuntFixture.fix(a, 64.540, -21.850);
		hunt.instance.status = "FINISHED";
		assertTrue(Host.idleUntil(() -> text(a, R.id.clue_title).equals(a.getString(R.string.game_over)), 8000));
		// The played flag is looked up by game id "7", not by the instance id.
		assertTrue(((TreasureHuntApp) a.getApplication()).isGamePlayed("7"));
		Dialog gameOver = ShadowDialog.getLatestDialog();
		((ViewGroup) gameOver.findViewById(android.R.id.content)).getChildAt(0).performClick();
		assertFalse(gameOver.isShowing());
		Dialog board = ShadowDialog.getLatestDialog();
		assertTrue(board.isShowing());
		assertEquals(a.getString(R.string.game_over), text(board.getWindow().getDecorView(), R.id.score_board_subtitle));
	}

	/**
	 * The first back press only asks for confirmation. The activity finishes only after the
	 * positive button, and possibly only after posted work runs, hence the wait.
	 */
	@Test
	public void backAsksBeforeLeaving() throws Exception {
		TreasureHuntActivity a = start(false);
		a.onBackPressed();
		assertFalse(a.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.idleUntil(a::isFinishing, 1000));
	}

	/**
	 * After a destroy and a fresh start, the saved progress restores the second clue and both
	 * pins. Standing on the pier again starts nothing.
	 */
	@Test
	public void restartRestoresFoundTreasures() throws Exception {
		TreasureHuntActivity a = start(false);
		HuntFixture.fix(a, PIER_LAT, PIER_LNG);
		assertNotNull(shadowOf(a).getNextStartedActivity());
		controller.pause().stop().destroy();
		a = start(false);
		assertEquals("Follow the shore", text(a, R.id.clue_title));
		assertEquals(List.of("The Old Chest", "The Sack of Colours"), markers(a));
		HuntFixture.fix(a, PIER_LAT, PIER_LNG);
		assertNull("a found treasure is not found again", shadowOf(a).getNextStartedActivity());
	}

	/**
	 * Adds treasure 103 (20 points) and route 302 from 103 to 102. The treasures are visited pier,
	 * shed, net, so when 103 is found its route leads to 102, which is already found. The test
	 * checks that this does not bring back a second Sack of Colours pin, and that the score is 100
	 * + 80 + 20 = 200.
	 */
	@Test
	public void routeToAFoundTreasureBringsNoPinBack() throws Exception {
		// a third treasure, by the net, whose route leads to the shed
		hunt = new HuntFixture(tmp.getRoot(), s -> s.replaceFirst("<key>waypoints</key>\\s*<array>", "$0"
				+ "<dict><key>id</key><string>103</string><key>title</key><string>The Lost Net</string><key>latitude</key>"
				+ "<string>64.5490</string><key>longitude</key><string>-21.8560</string><key>radius</key><string>30</string>"
				+ "<key>score</key><string>20</string><key>archtype</key><string>treasure_bag</string></dict>")
				.replaceFirst("<key>waypoint_routes</key>\\s*<array>", "$0<dict><key>id</key><string>302</string>"
				+ "<key>from_waypoint</key><string>103</string><key>to_waypoint</key><string>102</string></dict>"));
		TreasureHuntActivity a = start(false);
		for (double[] at : new double[][] {{PIER_LAT, PIER_LNG}, {SHED_LAT, SHED_LNG}, {64.5490, -21.8560}}) {
			HuntFixture.fix(a, at[0], at[1]);
			// Each found screen is answered RESULT_CANCELED, which skips its challenge so the next
			// position is handled on the map.
			shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		}
		assertEquals(1, Collections.frequency(markers(a), "The Sack of Colours"));
		HuntFixture.fix(a, SHED_LAT, SHED_LNG);
		assertNull("a found treasure is not found again", shadowOf(a).getNextStartedActivity());
		assertEquals("200", text(a, R.id.team_score));
	}

	/**
	 * With the server down, the local find still happens, but the failed report raises an alert.
	 * Its positive button resends the report once the server is back.
	 */
	@Test
	public void failedFindReportOffersRetry() throws Exception {
		TreasureHuntActivity a = start(false);
		hunt.serverDown();
		HuntFixture.fix(a, PIER_LAT, PIER_LNG);
		assertTrue(Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.dialog_message_next_treasure_error), shadowOf(retry).getMessage().toString());
		hunt.serverUp();
		retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.idleUntil(() -> hunt.instance.teams.get("1").foundTreasures.contains("101"), 5000));
	}

	@Test
	public void withoutExtrasTheHuntClosesCleanly() throws Exception {
		hunt = new HuntFixture(tmp.getRoot());
		// Built with an empty intent and only created: the activity finishes during onCreate. It
		// is destroyed here because tearDown's guard then skips it.
		controller = Robolectric.buildActivity(TreasureHuntActivity.class, new Intent()).create();
		assertTrue(controller.get().isFinishing());
		controller.destroy();
	}

	@Test
	public void testGameInfoWindowTapReachesTreasure() throws Exception {
		// Flips the game's is_test flag. In a test game, clicking the first pin on the map counts
		// as reaching that treasure.
		hunt = new HuntFixture(tmp.getRoot(), s -> s.replace("<key>is_test</key>\n\t<false/>", "<key>is_test</key>\n\t<true/>"));
		TreasureHuntActivity a = start(false);
		map(a).click(map(a).getMarkers().get(0));
		assertEquals("100", text(a, R.id.team_score));
		assertNotNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void scoreBoardShowsTreasuresTeamsAndSwitchesPanels() throws Exception {
		TreasureHuntActivity a = start(false);
		GameServer.Team other = hunt.instance.teams.get("2");
		other.score = 300;
		other.latitude = "64.546";
		other.longitude = "-21.859";
		HuntFixture.fix(a, PIER_LAT, PIER_LNG);
		Intent found = shadowOf(a).getNextStartedActivity();
		// The other team's pin only appears once a server reply has come in, so that reply is
		// awaited before the board is read.
		assertTrue("treasure_found's reply is in", Host.idleUntil(() -> markers(a).contains("Blue Whales"), 5000));
		shadowOf(a).receiveResult(found, Activity.RESULT_CANCELED, null);

		View board = scoreBoard(a);
		assertEquals(a.getString(R.string.game_in_progress), text(board, R.id.score_board_subtitle));
		assertEquals("100", text(board, R.id.score_board_team_score));
		TableLayout mine = board.findViewById(R.id.score_board_main_my_team);
		// The my-team table holds two children, and the single found treasure's 100 points sit in
		// child 1.
		assertEquals(2, mine.getChildCount());
		assertEquals("100", text(mine.getChildAt(1), R.id.treasure_score));
		TableLayout teams = board.findViewById(R.id.score_board_main_all_teams);
		assertEquals("Blue Whales", text(teams.getChildAt(1), R.id.team_name));
		assertEquals("Red Foxes", text(teams.getChildAt(2), R.id.team_name));

		View myPanel = board.findViewById(R.id.unused_score_board_scroll_my_team);
		View allPanel = board.findViewById(R.id.unused_score_board_scroll_all_teams);
		// Each panel button shows its own panel and sets the other to GONE. The test checks both
		// directions.
		board.findViewById(R.id.score_board_btn_all_teams).performClick();
		assertEquals(View.GONE, myPanel.getVisibility());
		assertEquals(View.VISIBLE, allPanel.getVisibility());
		board.findViewById(R.id.score_board_btn_my_team).performClick();
		assertEquals(View.VISIBLE, myPanel.getVisibility());
		assertEquals(View.GONE, allPanel.getVisibility());
	}

	@Test
	public void organiserEndsGameFromScoreBoard() throws Exception {
		// start(true) sets the organiser flag, which is what makes the end-game button visible.
		TreasureHuntActivity a = start(true);
		View end = scoreBoard(a).findViewById(R.id.btn_end_game);
		assertEquals(View.VISIBLE, end.getVisibility());
		end.performClick();
		// Ending the game is confirmed with the negative button, not the positive one.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(Host.idleUntil(() -> hunt.instance.status.equals("FINISHED"), 5000));
	}

	@Test
	public void playerHasNoEndGameButton() throws Exception {
		TreasureHuntActivity a = start(false);
		assertEquals(View.GONE, scoreBoard(a).findViewById(R.id.btn_end_game).getVisibility());
	}

	/**
	 * The pier (100) plus the shed (80) gives 180. With no route left to follow, the team is
	 * finished: the clue shows game over, the server's finished flag is set and the board says the
	 * team has finished.
	 */
	@Test
	public void lastReachableTreasureFinishesTeam() throws Exception {
		TreasureHuntActivity a = start(false);
		HuntFixture.fix(a, PIER_LAT, PIER_LNG);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		HuntFixture.fix(a, SHED_LAT, SHED_LNG);
		assertEquals("180", text(a, R.id.team_score));
		assertEquals(a.getString(R.string.game_over), text(a, R.id.clue_title));
		assertTrue(Host.idleUntil(() -> hunt.instance.teams.get("1").finished, 5000));
		assertEquals(a.getString(R.string.scoreboard_team_finished), text(scoreBoard(a), R.id.score_board_subtitle));
	}
}
