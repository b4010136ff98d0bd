/*
 * Tests the game detail screen by opening StartGameActivity for game 7 against a local GameServer
 * whose data is built in a temporary folder for each test. setUp copies the English sample files
 * and derives an Icelandic locale from them by text replacement, so the screen has two locale
 * flags with different titles and audio files. Tests cover the single loading dialog, the counts
 * and thumbnail, switching locale, downloading and playing the locale's audio, retrying a failed
 * audio download, tapping while the player prepares, cancelling the loading dialog, and the
 * network error for an unknown game.
 */
package com.cynovik.treasurehunt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynovik.stub.host.Host;
import com.cynovik.stub.server.GameServer;
import com.cynovik.treasurehunt.R;
import com.cynovik.treasurehunt.downloader.DownloadManager;
import com.cynovik.treasurehunt.view.AbstractAudioHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The game detail part of StartGameActivity/DownloadGameActivity against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameDetailActivityTest {
	/**
	 * A fresh folder per test is the server's data root, so files can be renamed or removed
	 * without touching the sample data.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private GameServer server;

	@Before
	public void setUp() throws Exception {
		// the sample game 7 in English plus an Icelandic locale with its own title and audio
		File dir = tmp.newFolder("7");
		// Only these three files are copied. The Icelandic audio is a byte copy of the English
		// one, which lets its downloaded length be compared later.
		for (String name : new String[] {"7_en.plist", "chest.png", "story_en.mp3"}) {
			Files.copy(new File(Host.SAMPLE_DATA, "7/" + name).toPath(), new File(dir, name).toPath());
		}
		Files.copy(new File(dir, "story_en.mp3").toPath(), new File(dir, "saga_is.mp3").toPath());
		// The Icelandic plist is the English text with its title and audio file name replaced. It
		// is read and written as UTF-8 so that the accented title survives.
		String en = new String(Files.readAllBytes(new File(dir, "7_en.plist").toPath()), StandardCharsets.UTF_8);
		Files.write(new File(dir, "7_is.plist").toPath(), en.replace("Borgarnes Harbour Hunt", "Fjársjóðsleit")
				.replace("story_en.mp3", "saga_is.mp3").getBytes(StandardCharsets.UTF_8));
		server = Host.startServer(tmp.getRoot());
		Host.prepare(1000);
	}

	@After
	public void tearDown() {
		Host.stopServer(server);
	}

	/**
	 * Only the game id extra is passed, which opens the detail part; setup runs create, start and
	 * resume.
	 */
	private StartGameActivity open(String gameId) {
		Intent intent = new Intent().putExtra("com.cynovik.treasurehunt.GAME_ID", gameId);
		return Robolectric.buildActivity(StartGameActivity.class, intent).setup().get();
	}

	@Test
	public void detailFlagsAndAudioDownloadThenPlay() throws Exception {
		StartGameActivity activity = open("7");
		Dialog loading = ShadowDialog.getLatestDialog();
		// one loading dialog for both requests
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertTrue(loading instanceof ProgressDialog);
		View main = activity.findViewById(R.id.main_view);
		// The main view turns visible once both loading requests are done, and by then the loading
		// dialog must be gone.
		assertTrue(Host.idleUntil(() -> main.getVisibility() == View.VISIBLE, 10000));
		assertFalse(loading.isShowing());

		// The sample game has two treasures and two challenges.
		assertEquals("2", ((TextView) activity.findViewById(R.id.game_num_treasure)).getText().toString());
		assertEquals("2", ((TextView) activity.findViewById(R.id.game_num_challenge)).getText().toString());
		Bitmap thumb = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.game_thumb_image)).getDrawable()).getBitmap();
		// the 8x8 png: height scaled to 120 dp, then turned, so wider than 8
		assertTrue(thumb.getWidth() > 8 && thumb.getHeight() > 100);
		TextView title = (TextView) activity.findViewById(R.id.game_locale_title);
		assertEquals("Borgarnes Harbour Hunt", title.getText().toString());

		// There is one flag per locale file, and the test relies on the Icelandic flag being the
		// second child.
		LinearLayout flags = (LinearLayout) activity.findViewById(R.id.game_locale_btns);
		assertEquals(2, flags.getChildCount());
		flags.getChildAt(1).performClick();
		assertEquals("Fjársjóðsleit", title.getText().toString());
		// The subtitle is not replaced in the Icelandic plist, so it still begins with the English
		// text.
		assertTrue(((TextView) activity.findViewById(R.id.game_locale_subtitle)).getText().toString().startsWith("Two treasures"));

		ImageView audio = (ImageView) activity.findViewById(R.id.btn_play_game_audio);
		audio.performClick();
		// The path where the downloaded Icelandic audio is expected in the game's cache.
		File file = new File(DownloadManager.ResourceManager.getGameAudioFile("7", "saga_is.mp3", "is"));
		// The drawable level changes to pause once the file has downloaded and playback has
		// started.
		assertTrue(Host.idleUntil(() -> audio.getDrawable().getLevel() == AbstractAudioHandler.LEVEL_PAUSE, 10000));
		assertTrue(file.isFile());
		// Equal length with the server's copy shows that the whole file was written.
		assertEquals(new File(tmp.getRoot(), "7/saga_is.mp3").length(), file.length());
	}

	/** The detail screen with the Icelandic flag tapped, whose audio is saga_is.mp3. */
	private ImageView icelandicAudio() {
		StartGameActivity activity = open("7");
		assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.main_view).getVisibility() == View.VISIBLE, 10000));
		((LinearLayout) activity.findViewById(R.id.game_locale_btns)).getChildAt(1).performClick();
		return activity.findViewById(R.id.btn_play_game_audio);
	}

	@Test
	public void failedAudioDownloadCanBeTriedAgain() throws Exception {
		// Moving the Icelandic audio aside makes its download fail on the server.
		File onServer = new File(tmp.getRoot(), "7/saga_is.mp3");
		File kept = new File(tmp.getRoot(), "saga.kept");
		assertTrue(onServer.renameTo(kept));
		ImageView audio = icelandicAudio();
		audio.performClick();
		// The button is clickable again once the failed download ends, and its level stays at play
		// because nothing started.
		assertTrue(Host.idleUntil(audio::isClickable, 10000));
		assertEquals(AbstractAudioHandler.LEVEL_PLAY, audio.getDrawable().getLevel());

		// Putting the file back lets a second tap download and play it.
		assertTrue(kept.renameTo(onServer));
		audio.performClick();
		assertTrue(Host.idleUntil(() -> audio.getDrawable().getLevel() == AbstractAudioHandler.LEVEL_PAUSE, 10000));
	}

	@Test
	public void tapWhilePreparingStillPlays() throws Exception {
		// Places the audio at its cache path before the screen opens.
		Files.copy(new File(tmp.getRoot(), "7/saga_is.mp3").toPath(),
				new File(DownloadManager.ResourceManager.getGameAudioFile("7", "saga_is.mp3", "is")).toPath());
		// Robolectric's media player then reports a 1000 ms duration and a 500 ms preparation
		// delay, so the second tap lands while the player is still preparing.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 500));
		ImageView audio = icelandicAudio();
		audio.performClick();
		Host.advance(0);
		audio.performClick();
		Host.advance(0);
		// Advancing 1000 ms passes the 500 ms preparation. The level ends at pause, so the tap
		// during preparation did not leave playback stopped.
		Host.advance(1000);
		assertEquals(AbstractAudioHandler.LEVEL_PAUSE, audio.getDrawable().getLevel());
	}

	@Test
	public void cancelOnLoadingDialogReportsCanceledAndCloses() {
		Intent intent = new Intent().putExtra("com.cynovik.treasurehunt.GAME_ID", "7");
		// created only: both requests are under way and their results not yet delivered
		StartGameActivity activity = Robolectric.buildActivity(StartGameActivity.class, intent).create().get();
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		// On this loading dialog, cancel is the positive button.
		loading.getButton(Dialog.BUTTON_POSITIVE).performClick();
		// Idles for half a second; the predicate never holds, so its result is ignored.
		Host.idleUntil(() -> false, 500);
		assertTrue(activity.isFinishing());
		assertFalse(loading.isShowing());
		// The main view stays hidden because no details were shown.
		assertEquals(View.GONE, activity.findViewById(R.id.main_view).getVisibility());
	}

	@Test
	public void failedDetailShowsNetworkError() {
		// The server folder holds only game 7, so the request for 99 fails.
		StartGameActivity activity = open("99");
		assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 10000));
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.dialog_network_error_message), shadowOf(error).getMessage().toString());
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.advance(0);
		// Confirming the error dismisses it and closes the screen.
		assertFalse(error.isShowing());
		assertTrue(activity.isFinishing());
	}
}
