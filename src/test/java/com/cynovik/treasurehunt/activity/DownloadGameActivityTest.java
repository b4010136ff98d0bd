/*
 * Drives the join flow of DownloadGameActivity under Robolectric against a local GameServer that
 * setUp starts fresh for each test, together with one instance of game 7 that has a welcome text.
 * Each test opens the screen with an invitation code, fills in a team name and taps enter. The
 * helpers are used in order: open builds the activity, loaded waits for the game to show, enter
 * types the name and clicks, and awaitStarted or awaitAlert wait for the outcome. Assertions read
 * the next intent's extras, files in the game directory, the cached revision and the teams on the
 * server instance, which addTeam can also seed directly.
 */
package com.cynovik.treasurehunt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cynovik.plist.util.PListArray;
import com.cynovik.stub.host.Host;
import com.cynovik.stub.server.GameServer;
import com.cynovik.treasurehunt.R;
import com.cynovik.treasurehunt.TreasureHuntApp;
import com.cynovik.treasurehunt.downloader.DownloadManager;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A player joins with a code, downloading the game through the download service. */
@RunWith(RobolectricTestRunner.class)
public class DownloadGameActivityTest {
	/**
	 * The cache revision the app should record is the sample plist's modification time in whole
	 * seconds; the integer division truncates, so 12345 ms gives "12".
	 */
	private static final String REVISION = String.valueOf(new File(Host.SAMPLE_DATA, "7/7_en.plist").lastModified() / 1000);
	private GameServer server;
	private GameServer.Instance instance;
	private String device;

	@Before
	public void setUp() throws Exception {
		server = Host.startServer(Host.SAMPLE_DATA);
		Host.prepare(1000);
		// Every test works on this one instance: its code is what open receives, and its teams map
		// is what the assertions read and addTeam fills.
		instance = server.newInstance("7", "organiser-phone", "Meet at the pier");
		// The app's device id, compared with the device the server records for the joining team.
		device = TreasureHuntApp.id(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		// Each test starts its own server in setUp, so each one is stopped here.
		Host.stopServer(server);
	}

	/**
	 * The code travels in the invitation extra, and setup runs create, start and resume. The
	 * server's reply is awaited separately by loaded or awaitAlert.
	 */
	private DownloadGameActivity open(String code) {
		Intent intent = new Intent().putExtra("com.cynovik.treasurehunt.GAME_INVITATION_CODE", code);
		return Robolectric.buildActivity(DownloadGameActivity.class, intent).setup().get();
	}

	/** Opens the screen with the instance's code and waits for the game to be shown. */
	private DownloadGameActivity loaded() {
		DownloadGameActivity activity = open(instance.code);
		View enter = activity.findViewById(R.id.btn_enter_game);
		// the listener comes with the accepted code, the visibility with the loaded game
		assertTrue(Host.idleUntil(() -> enter.hasOnClickListeners() && enter.getVisibility() == View.VISIBLE, 10000));
		return activity;
	}

	/**
	 * The name is typed before the click because the click reads the field; an empty name leads to
	 * the enter-name dialog, as emptyTeamNameShowsDialog checks.
	 */
	private DownloadGameActivity enter(DownloadGameActivity activity, String teamName) {
		((EditText) activity.findViewById(R.id.enter_team_name)).setText(teamName);
		activity.findViewById(R.id.btn_enter_game).performClick();
		return activity;
	}

	/**
	 * Overload for tests that need nothing held between loading and entering.
	 */
	private DownloadGameActivity enter(String teamName) {
		return enter(loaded(), teamName);
	}

	/**
	 * Puts a team straight into the instance's team map without a join request, so a test can
	 * preset which device holds which team; reusing an id replaces that team.
	 */
	private void addTeam(String id, String teamDevice) {
		GameServer.Team team = new GameServer.Team();
		team.id = id;
		team.name = "Team " + id;
		team.device = teamDevice;
		instance.teams.put(id, team);
	}

	private AlertDialog awaitAlert() {
		// ProgressDialog extends AlertDialog, so the second check is needed to skip a progress
		// dialog still on screen; the wait is capped at 10 s.
		assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 10000));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private Intent awaitStarted(DownloadGameActivity activity) {
		// The activity finishes when it hands over to the next screen, so isFinishing is the
		// signal; the started intent is then taken from the shadow.
		assertTrue(Host.idleUntil(activity::isFinishing, 10000));
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void joinDownloadsUnzipsCachesAndWaits() {
		DownloadGameActivity activity = enter("Sharks");
		assertEquals("Meet at the pier", ((TextView) activity.findViewById(R.id.welcome_message)).getText().toString());
		// Straight after the click, the latest dialog is the download progress dialog.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());

		Intent next = awaitStarted(activity);
		assertFalse(progress.isShowing());
		// the bar's max became the zip's size and the download moved it
		assertTrue(progress.getMax() > 1000 && progress.getProgress() > 0);
		// The zip was unpacked into the directory for this game and locale.
		File game = DownloadManager.ResourceManager.getGameDir("7", "en");
		assertTrue(new File(game, "7_en.plist").isFile());
		assertTrue(new File(game, "story_en.mp3").isFile());
		assertTrue(((TreasureHuntApp) activity.getApplication()).isGameCached("7", "en", REVISION));

		assertEquals(WaitGameStartActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("7", next.getStringExtra("com.cynovik.treasurehunt.GAME_ID"));
		assertEquals(instance.id, next.getStringExtra("com.cynovik.treasurehunt.GAME_INSTANCE_ID"));
		assertEquals("en", next.getStringExtra("com.cynovik.treasurehunt.GAME_LOCALE"));
		assertEquals("Sharks", next.getStringExtra("com.cynovik.treasurehunt.USER_NICK_NAME"));
		// With no team taken, the join gets team "1", and the team takes the entered name.
		assertEquals("1", next.getStringExtra("com.cynovik.treasurehunt.USER_TEAM_ID"));
		assertEquals("Sharks", next.getStringExtra("com.cynovik.treasurehunt.USER_TEAM_NAME"));
		// The server now links this device to team 1, which is what makes later joins from it
		// rejoins.
		assertEquals(device, instance.teams.get("1").device);
	}

	@Test
	public void secondJoinOfSameRevisionSkipsDownloadAndRejoins() throws Exception {
		// The first join fills the cache at the current revision.
		awaitStarted(enter("Sharks"));
		// a download would unzip the game afresh and take this file away
		File marker = new File(DownloadManager.ResourceManager.getGameDir("7", "en"), "marker");
		assertTrue(marker.createNewFile());

		DownloadGameActivity again = enter("Sharks");
		Intent next = awaitStarted(again);
		assertTrue(marker.exists());
		// the device is in already: join_game2 says REJOIN_GAME, rejoin_game WAIT_GAME before the start
		assertEquals(WaitGameStartActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1", next.getStringExtra("com.cynovik.treasurehunt.USER_TEAM_ID"));
		// The rejoin reuses team 1 instead of adding a second team.
		assertEquals(1, instance.teams.size());
	}

	@Test
	public void rejoinThatGotNoReplyCanBeSentAgain() throws Exception {
		awaitStarted(enter("Sharks"));
		// A fresh screen for the second attempt, with the game already cached by the first join.
		DownloadGameActivity again = loaded();
		// holding the stand-in keeps join_game2 waiting until the screen has settled
		synchronized (server) {
			enter(again, "Sharks");
			// Runs pending main-looper work while the lock is still held.
			Host.advance(0);
		}
		// join_game2's REJOIN_GAME is posted to the main looper; the stand-in goes before rejoin_game
		long deadline = System.currentTimeMillis() + 10000;
		// The loop ends once work is queued on the main looper, and the test fails if that takes
		// more than 10 s; the sleep keeps it from spinning.
		while (shadowOf(Looper.getMainLooper()).isIdle()) {
			assertTrue(System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
		// The port is saved so that a new server can listen where the app already sends its
		// requests.
		int port = server.port();
		server.stop();
		// The rejoin request reaches the stopped server, and the screen reports a network error.
		AlertDialog error = awaitAlert();
		assertEquals(again.getString(R.string.dialog_network_error_message), shadowOf(error).getMessage().toString());
		error.cancel();
		GameServer.Instance old = instance;
		// The restarted server has no instances, so one is recreated from the old one's game,
		// organiser and welcome, and the old teams are copied so this device still holds team 1.
		server = GameServer.start(Host.SAMPLE_DATA, port);
		instance = server.newInstance(old.gameId, old.organizer, old.welcome);
		instance.teams.putAll(old.teams);

		// Entering again on the same screen gets through to the wait screen after the earlier
		// failed rejoin.
		Intent next = awaitStarted(enter(again, "Sharks"));
		assertEquals(WaitGameStartActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void rejoinStartedGameOpensHunt() {
		// Team 2 already belongs to this device, so the join becomes a rejoin into it, and the
		// ONGOING status sends it straight to the hunt.
		addTeam("2", device);
		instance.teams.get("2").score = 40;
		instance.status = "ONGOING";
		Intent next = awaitStarted(enter("Sharks"));
		assertEquals(TreasureHuntActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("2", next.getStringExtra("com.cynovik.treasurehunt.USER_TEAM_ID"));
		assertEquals(40, next.getIntExtra("com.cynovik.treasurehunt.USER_TEAM_SCORE", -1));
		assertEquals("ONGOING", next.getStringExtra("com.cynovik.treasurehunt.GAME_STATUS"));
		assertFalse(next.getBooleanExtra("com.cynovik.treasurehunt.IS_ORGANIZER", true));
		// Only the one seeded team has joined, so the joined-teams list has one entry.
		assertEquals(1, ((PListArray) next.getSerializableExtra("com.cynovik.treasurehunt.JOINED_TEAMS")).size());
	}

	@Test
	public void cancelOnProgressDialogStopsDownload() {
		DownloadGameActivity activity = loaded();
		ProgressDialog progress;
		// holding the stand-in keeps the zip request waiting until the download is cancelled
		synchronized (server) {
			enter(activity, "Sharks");
			progress = (ProgressDialog) ShadowDialog.getLatestDialog();
			// binds the service, which takes the download
			Host.advance(0);
			// On the progress dialog, cancel is the negative button.
			progress.getButton(Dialog.BUTTON_NEGATIVE).performClick();
			Host.advance(0);
		}
		// The predicate never holds, so this simply idles for a second to give any late result
		// time to show a dialog; its false return is ignored.
		Host.idleUntil(() -> false, 1000);
		assertFalse(progress.isShowing());
		// neither the unzip spinner nor an error dialog came after it
		assertTrue(ShadowDialog.getLatestDialog() == progress);
		// No game directory means nothing was unzipped, and the empty team map shows that no team
		// was recorded for the device.
		assertFalse(DownloadManager.ResourceManager.getGameDir("7", "en").exists());
		assertTrue(instance.teams.isEmpty());
	}

	@Test
	public void invalidCodeShowsDialog() {
		// A code the server does not know.
		DownloadGameActivity activity = open("ZZZZZZ");
		AlertDialog dialog = awaitAlert();
		assertEquals(activity.getString(R.string.dialog_message_invalid_code), shadowOf(dialog).getMessage().toString());
		// Confirming the dialog closes the screen.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.advance(0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void emptyTeamNameShowsDialog() {
		DownloadGameActivity activity = enter("");
		AlertDialog dialog = awaitAlert();
		assertEquals(activity.getString(R.string.dialog_message_enter_name), shadowOf(dialog).getMessage().toString());
		// With an empty name, no download starts and no next screen opens.
		assertFalse(DownloadManager.ResourceManager.getGameDir("7", "en").exists());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void noFreeTeamShowsDialog() {
		// Both teams are held by other devices, so the join has no team to give.
		addTeam("1", "phone-a");
		addTeam("2", "phone-b");
		DownloadGameActivity activity = enter("Sharks");
		AlertDialog dialog = awaitAlert();
		assertEquals(activity.getString(R.string.dialog_message_no_avai_team), shadowOf(dialog).getMessage().toString());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
