/*
 * Robolectric tests of WaitGameStartActivity, where teams gather before a hunt and the organiser
 * starts it. setUp starts a GameServer with sample data, creates an instance of game "7" for this
 * app's id and adds team "1" as the organiser's team. open() launches the activity with the team's
 * extras and waits until the start button shows. The activity keeps polling for joined teams, so
 * tearDown must destroy it first and drain the refresh threads before stopping the server.
 */
package com.cynovik.treasurehunt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynovik.plist.util.PListArray;
import com.cynovik.stub.host.Host;
import com.cynovik.stub.server.GameServer;
import com.cynovik.treasurehunt.R;
import com.cynovik.treasurehunt.TreasureHuntApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Teams gather and the organiser starts the game against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WaitGameStartActivityTest {
	private GameServer server;
	private GameServer.Instance instance;
	private ActivityController<WaitGameStartActivity> controller;

	@Before
	public void setUp() throws Exception {
		server = Host.startServer(Host.SAMPLE_DATA);
		// The instance is created with this app's id, the same id the activity runs under.
		instance = server.newInstance("7", TreasureHuntApp.id(RuntimeEnvironment.getApplication()), "");
		// Team "1" uses the instance's organiser device, which is why the started hunt later
		// carries IS_ORGANIZER true.
		addTeam("1", instance.organizer, "Sharks");
	}

	@After
	public void tearDown() {
		// stops the polling thread
		controller.pause().stop().destroy();
		// Drained after the destroy and before the server stops, so no refresh still in flight can
		// hit a stopped server.
		Host.drainRefreshThreads();
		Host.stopServer(server);
	}

	/**
	 * Adding a team with an id already in the map replaces that team.
	 */
	private void addTeam(String id, String device, String name) {
		GameServer.Team team = new GameServer.Team();
		team.id = id;
		team.name = name;
		team.device = device;
		instance.teams.put(id, team);
	}

	private WaitGameStartActivity open() {
		Intent intent = new Intent()
				.putExtra("com.cynovik.treasurehunt.GAME_ID", "7")
				.putExtra("com.cynovik.treasurehunt.GAME_INSTANCE_ID", instance.id)
				.putExtra("com.cynovik.treasurehunt.GAME_LOCALE", "en")
				.putExtra("com.cynovik.treasurehunt.USER_TEAM_ID", "1")
				.putExtra("com.cynovik.treasurehunt.USER_TEAM_NAME", "Sharks");
		controller = Robolectric.buildActivity(WaitGameStartActivity.class, intent).setup();
		WaitGameStartActivity activity = controller.get();
		View start = activity.findViewById(R.id.start_game_instance);
		// open() returns only once the start button is visible, which can take up to a poll, so
		// tests can click it straight away.
		assertTrue(Host.idleUntil(() -> start.getVisibility() == View.VISIBLE, 10000));
		return activity;
	}

	/**
	 * Team "2" is added after the first listing, so it can only appear through a later poll. By
	 * the time the activity finishes, both teams are listed and the hunt intent carries two joined
	 * teams.
	 */
	@Test
	public void pollsListTeamsAndOrganiserStartsHunt() {
		WaitGameStartActivity activity = open();
		LinearLayout teams = (LinearLayout) activity.findViewById(R.id.joined_teams);
		assertEquals(1, teams.getChildCount());
		// a team joins; the next poll, 10 s on, brings it
		addTeam("2", "phone-b", "Whales");
		activity.findViewById(R.id.start_game_instance).performClick();
		assertTrue(Host.idleUntil(() -> "ONGOING".equals(instance.status), 10000));
		assertTrue(Host.idleUntil(activity::isFinishing, 15000));

		assertEquals(2, teams.getChildCount());
		TextView whales = (TextView) teams.getChildAt(1);
		assertEquals("Whales", whales.getText().toString());
		assertEquals(2, whales.getCompoundDrawables()[0].getLevel());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(TreasureHuntActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(instance.id, next.getStringExtra("com.cynovik.treasurehunt.GAME_INSTANCE_ID"));
		assertEquals("1", next.getStringExtra("com.cynovik.treasurehunt.USER_TEAM_ID"));
		assertTrue(next.getBooleanExtra("com.cynovik.treasurehunt.IS_ORGANIZER", false));
		assertEquals(2, ((PListArray) next.getSerializableExtra("com.cynovik.treasurehunt.JOINED_TEAMS")).size());
	}

	/**
	 * The server is stopped before the start click, so the start request fails and no hunt
	 * activity may be started.
	 */
	@Test
	public void failedStartShowsError() {
		WaitGameStartActivity activity = open();
		server.stop();
		activity.findViewById(R.id.start_game_instance).performClick();
		// ProgressDialog is a subclass of AlertDialog, so it is excluded here to make the wait
		// pass only on the error alert.
		assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing() && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog), 10000));
		assertEquals(activity.getString(R.string.dialog_start_game_error),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
