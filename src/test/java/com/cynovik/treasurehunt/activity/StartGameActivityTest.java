/*
 * Tests the organiser's start flow in StartGameActivity. openLoaded starts a GameServer on a given
 * data folder, opens game 7, waits for the details and types a welcome message, and the tests then
 * tap start. On success the activity finishes into ShareInvitaionActivity with the code the server
 * gave its first instance, and that instance holds the game id, this device as organiser and the
 * welcome text. On an error reply, a start-error dialog closes the screen. Two small tests check
 * that a reply stream is read back whole and that a missing game id closes the screen.
 */
package com.cynovik.treasurehunt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.cynovik.stub.host.Host;
import com.cynovik.stub.server.GameServer;
import com.cynovik.treasurehunt.R;
import com.cynovik.treasurehunt.TreasureHuntApp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The organiser starts a game against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartGameActivityTest {
	/**
	 * A folder per test, so one test can delete the game after loading without touching the sample
	 * data.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private GameServer server;

	@After
	public void tearDown() {
		Host.stopServer(server);
	}

	private StartGameActivity openLoaded(File data) throws Exception {
		server = Host.startServer(data);
		Intent intent = new Intent().putExtra("com.cynovik.treasurehunt.GAME_ID", "7");
		StartGameActivity activity = Robolectric.buildActivity(StartGameActivity.class, intent).setup().get();
		View main = activity.findViewById(R.id.main_view);
		assertTrue(Host.idleUntil(() -> main.getVisibility() == View.VISIBLE, 10000));
		((EditText) activity.findViewById(R.id.game_welcome_message)).setText("Meet at the pier & bring boots");
		return activity;
	}

	@Test
	public void startGivesCodeAndOpensShareInvitation() throws Exception {
		StartGameActivity activity = openLoaded(Host.SAMPLE_DATA);
		activity.findViewById(R.id.start_game_button).performClick();
		assertTrue(Host.idleUntil(activity::isFinishing, 10000));

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShareInvitaionActivity.class.getName(), next.getComponent().getClassName());
		// The first instance created on a new server has id "1".
		GameServer.Instance instance = server.instance("1");
		assertEquals(instance.code, next.getStringExtra("com.cynovik.treasurehunt.GAME_INVITATION_CODE"));
		// The invitation code is exactly six capital letters.
		assertTrue(instance.code.matches("[A-Z]{6}"));
		assertEquals("7", instance.gameId);
		// The organiser stored on the server is this device's id.
		assertEquals(TreasureHuntApp.id(activity), instance.organizer);
		assertEquals("Meet at the pier & bring boots", instance.welcome);
	}

	@Test
	public void replyThatIsNoCodeShowsStartError() throws Exception {
		File dir = tmp.newFolder("7");
		// Only the plist and the image are copied, which is enough to show the details.
		for (String name : new String[] {"7_en.plist", "chest.png"}) {
			Files.copy(new File(Host.SAMPLE_DATA, "7/" + name).toPath(), new File(dir, name).toPath());
		}
		StartGameActivity activity = openLoaded(tmp.getRoot());
		// the game is gone from the server by the time it is started: start_game answers ERROR
		new File(dir, "7_en.plist").delete();
		activity.findViewById(R.id.start_game_button).performClick();
		assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 10000));
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.dialog_start_game_error), shadowOf(error).getMessage().toString());
		// No next screen was started.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.advance(0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void replyTextIsReadWhole() {
		// Tabs and newlines must come back as they are, so the reader must not split or trim
		// lines.
		String reply = "Meet at\tthe pier\nat noon";
		assertEquals(reply, TreasureHuntApp.getStringFromInputStream(new ByteArrayInputStream(reply.getBytes())));
	}

	@Test
	public void noGameIdCloses() {
		// Only create runs: with no GAME_ID extra the activity finishes during onCreate.
		StartGameActivity activity = Robolectric.buildActivity(StartGameActivity.class, new Intent()).create().get();
		assertTrue(activity.isFinishing());
	}
}
