/*
 * Drives WestActivity against the local game server, started per test on either the sample data or
 * games written into a temporary folder. Region state is static in Regions, so setUp resets it,
 * binds DownloadService and sets a 10-second media length. launch starts the server and builds the
 * activity; launchLoaded also runs the main looper until a given region has games.
 * StampActivityTest reuses find and imageRes.
 */
package com.cynovik.turfhunt.west;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cynovik.stub.host.Host;
import com.cynovik.stub.server.GameServer;
import com.cynovik.treasurehunt.TreasureHuntApp;
import com.cynovik.treasurehunt.activity.ChooseGameActivity;
import com.cynovik.treasurehunt.activity.DownloadGameActivity;
import com.cynovik.treasurehunt.activity.StartGameActivity;
import com.cynovik.treasurehunt.model.PublishedGame;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WestActivityTest {
	/**
	 * Each test gets a fresh folder that JUnit deletes afterwards, so games written in one test
	 * never reach another test's server.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private GameServer server;

	@Before
	public void setUp() {
		// Regions are static: clear what an earlier test left.
		for (Regions.WestRegion region : Regions.REGIONS) {
			region.games.clear();
			region.isPlayed = false;
		}
		// 10000 ms is the length every MediaPlayer reports, which is why the backstory shows a
		// total time of 0:10.
		Host.prepare(10000);
	}

	@After
	public void tearDown() {
		// JUnit makes a new instance per test, so server is null when a test never launched;
		// stopServer accepts that.
		Host.stopServer(server);
	}

	/** Writes a game the stand-in serves at the given position. */
	public static void writeGame(File dataDir, int id, double lat, double lng) throws Exception {
		// Each game gets a folder named by its id holding <id>_en.plist, which GameServer finds by
		// walking up to three levels below the data folder. Only id, latitude and longitude are
		// written, so get_games reads the position from the game's own keys.
		File dir = new File(dataDir, String.valueOf(id));
		dir.mkdirs();
		Files.write(new File(dir, id + "_en.plist").toPath(), ("<plist version=\"1.0\"><dict><key>id</key><string>" + id
				+ "</string><key>latitude</key><string>" + lat + "</string><key>longitude</key><string>" + lng
				+ "</string></dict></plist>").getBytes("UTF-8"));
	}

	/** The views under root (root included) that match. */
	@SuppressWarnings("unchecked")
	public static <T extends View> List<T> find(View root, Class<T> type, Predicate<T> match) {
		List<T> found = new ArrayList<T>();
		// isInstance guards the unchecked cast, so match only sees views of type T. The root is
		// tested before its children, so the list comes in depth-first pre-order.
		if (type.isInstance(root) && match.test((T) root)) found.add((T) root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(find(((ViewGroup) root).getChildAt(i), type, match));
			}
		}
		return found;
	}

	static int imageRes(ImageView view) {
		// Reads the resource id the drawable was created from, letting tests compare images by
		// R.drawable id.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private WestActivity launch(File data, Intent intent) throws Exception {
		server = Host.startServer(data);
		return Robolectric.buildActivity(WestActivity.class, intent).setup().get();
	}

	private WestActivity launchLoaded(File data, int region) throws Exception {
		WestActivity west = launch(data, null);
		// Loading runs off the main thread, so the main looper is run repeatedly until the region
		// has games, for at most ten seconds.
		assertTrue(Host.idleUntil(() -> !Regions.REGIONS[region].games.isEmpty(), 10000));
		return west;
	}

	private static List<Integer> ids(int region) {
		List<Integer> ids = new ArrayList<Integer>();
		for (PublishedGame game : Regions.REGIONS[region].games) ids.add(game.getId());
		return ids;
	}

	private static View pin(WestActivity west, int region) {
		// Pins are told apart by a tag equal to the region index as an Integer; get(0) throws if
		// no pin carries that tag.
		return find(west.getWindow().getDecorView(), ImageView.class, v -> Integer.valueOf(region).equals(v.getTag())).get(0);
	}

	/** A game lands in every region whose radius holds it, outside all in none; played marks its region. */
	@Test
	public void gamesSortedIntoRegions() throws Exception {
		writeGame(tmp.getRoot(), 11, 64.5468, -21.8557); // region 2 centre
		writeGame(tmp.getRoot(), 12, 64.2913, -21.6303); // 13 km from both region 0 and region 1
		writeGame(tmp.getRoot(), 13, 64.30, -24.20); // sea, in AREA but in no radius
		((TreasureHuntApp) RuntimeEnvironment.getApplication()).setGamePlayed("11");
		launchLoaded(tmp.getRoot(), 2);
		assertEquals(List.of(11), ids(2));
		assertEquals(List.of(12), ids(0));
		assertEquals(List.of(12), ids(1));
		for (int i = 3; i < 8; i++) assertTrue(ids(i).isEmpty());
		// setGamePlayed ran before launch, and the test expects only the region holding game 11 to
		// be marked.
		assertTrue(Regions.REGIONS[2].isPlayed);
		assertFalse(Regions.REGIONS[0].isPlayed || Regions.REGIONS[1].isPlayed);
	}

	/** The pin of a region holding one game (sample game 7) opens StartGameActivity for it. */
	@Test
	public void pinWithOneGameStartsIt() throws Exception {
		WestActivity west = launchLoaded(Host.SAMPLE_DATA, 2);
		west.findViewById(R.id.target_pin).performClick();
		Intent next = shadowOf(west).getNextStartedActivity();
		assertEquals(StartGameActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("7", next.getStringExtra("com.cynovik.treasurehunt.GAME_ID"));
	}

	/** Two games in a region, or none, go to ChooseGameActivity with the region's games. */
	@Test
	public void pinWithTwoOrNoGamesChooses() throws Exception {
		// Both games lie near 65.03 N, 22.7 W, which the test expects to fall in region 4's radius
		// only.
		writeGame(tmp.getRoot(), 22, 65.03, -22.72);
		writeGame(tmp.getRoot(), 23, 65.035, -22.70);
		WestActivity west = launchLoaded(tmp.getRoot(), 4);
		pin(west, 4).performClick();
		Intent next = shadowOf(west).getNextStartedActivity();
		assertEquals(ChooseGameActivity.class.getName(), next.getComponent().getClassName());
		ArrayList<PublishedGame> games = next.getParcelableArrayListExtra("com.cynovik.treasurehunt.SELECTED_GAMES");
		assertEquals(2, games.size());
		// The server returns games sorted by id as text, so 22 comes before 23 in the extra.
		assertEquals(23, games.get(1).getId());
		// Region 0 holds no game in this data, yet its pin still opens the chooser, with an empty
		// list.
		pin(west, 0).performClick();
		next = shadowOf(west).getNextStartedActivity();
		assertEquals(ChooseGameActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getParcelableArrayListExtra("com.cynovik.treasurehunt.SELECTED_GAMES").isEmpty());
	}

	/** Play starts the backstory, the controller shows and follows it, the bar seeks, play again pauses. */
	@Test
	public void backstoryPlaysShowsProgressAndSeeks() throws Exception {
		WestActivity west = launch(Host.SAMPLE_DATA, null);
		// The progress bar is looked up only after the main looper has run until it exists, for at
		// most five seconds.
		assertTrue(Host.idleUntil(() -> west.findViewById(R.id.mediacontroller_progress) != null, 5000));
		ImageView play = west.findViewById(R.id.btn_play);
		View controller = west.findViewById(R.id.mediacontroller_progress);
		TextView current = west.findViewById(R.id.time_current);
		SeekBar bar = (SeekBar) controller;
		assertEquals(View.GONE, ((View) controller.getParent().getParent()).getVisibility());
		play.performClick();
		assertEquals(R.drawable.button_pause_large, imageRes(play));
		assertTrue(bar.isShown());
		// 0:10 comes from the 10000 ms length set by Host.prepare in setUp.
		assertEquals("0:10", ((TextView) west.findViewById(R.id.time)).getText().toString());
		Host.advance(1000);
		assertEquals("0:01", current.getText().toString());
		// progress / 10 == 10 accepts 100 to 109: one tenth of a 1000-step bar after 1 s of the 10
		// s track.
		assertEquals(10, bar.getProgress() / 10);
		// Ten DPAD_RIGHT presses move the bar by its key step. The time then reads 0:06, so from
		// 0:01 the presses add five seconds in all.
		for (int i = 0; i < 10; i++) bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals("0:06", current.getText().toString());
		Host.advance(1000);
		assertTrue(bar.getProgress() > 600);
		int paused = bar.getProgress();
		play.performClick();
		assertEquals(R.drawable.button_play_large, imageRes(play));
		assertFalse(bar.isShown());
		// Three seconds pass while paused; on resume, progress must be within 50 steps of where it
		// paused, so the paused clock did not move playback.
		Host.advance(3000);
		play.performClick();
		assertTrue(bar.getProgress() - paused < 50);
	}

	/** The question coins show four bubbles over a dimmed screen; a tap, or Back, dismisses them. */
	@Test
	public void helpShownAndDismissed() throws Exception {
		WestActivity west = launch(Host.SAMPLE_DATA, null);
		View root = west.getWindow().getDecorView();
		// The help button is found by its question_coins drawable rather than by an id. Views
		// without a drawable are filtered out first, so imageRes only ever gets a drawable.
		find(root, ImageView.class, v -> v.getDrawable() != null && imageRes(v) == R.drawable.question_coins).get(0).performClick();
		int[] help = { R.string.help_btn_play, R.string.help_target_pin, R.string.help_wallet, R.string.help_btn_invitation };
		List<TextView> bubbles = new ArrayList<TextView>();
		for (int text : help) bubbles.addAll(find(root, TextView.class, v -> v.getText().toString().equals(west.getString(text))));
		assertEquals(4, bubbles.size());
		// The dimming layer is the one view whose class is exactly View, not a subclass.
		View dim = find(root, View.class, v -> v.getClass() == View.class).get(0);
		for (View v : bubbles) assertTrue(v.isShown());
		assertTrue(dim.isShown());
		dim.performClick();
		for (View v : bubbles) assertFalse(v.isShown());
		assertFalse(dim.isShown());
		find(root, ImageView.class, v -> v.getDrawable() != null && imageRes(v) == R.drawable.question_coins).get(0).performClick();
		assertTrue(bubbles.get(2).isShown());
		// The first Back only closes the help overlay; the second finishes the activity.
		west.onBackPressed();
		assertFalse(bubbles.get(2).isShown() || dim.isShown());
		assertFalse(west.isFinishing());
		west.onBackPressed();
		assertTrue(west.isFinishing());
	}

	private AlertDialog invitationDialog(WestActivity west) {
		west.findViewById(R.id.btn_invitation).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The dialog holds the saved code; its OK opens DownloadGameActivity with the code. */
	@Test
	public void invitationCodeJoins() throws Exception {
		((TreasureHuntApp) RuntimeEnvironment.getApplication()).saveInvitationCode("QWERTY");
		WestActivity west = launch(Host.SAMPLE_DATA, null);
		AlertDialog dialog = invitationDialog(west);
		assertTrue(dialog.isShowing());
		EditText text = find(dialog.getWindow().getDecorView(), EditText.class, v -> true).get(0);
		assertEquals("QWERTY", text.getText().toString());
		// The button labelled OK is the dialog's negative button, so the test presses
		// BUTTON_NEGATIVE.
		assertEquals(west.getString(R.string.ok), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idles the main looper so work queued by the click runs before the started intent is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(west).getNextStartedActivity();
		assertEquals(DownloadGameActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("QWERTY", next.getStringExtra("com.cynovik.treasurehunt.GAME_INVITATION_CODE"));
	}

	/** Anything but six capitals does nothing. */
	@Test
	public void invitationCodeOtherTextDoesNothing() throws Exception {
		WestActivity west = launch(Host.SAMPLE_DATA, null);
		AlertDialog dialog = invitationDialog(west);
		// abc fails on both case and length.
		find(dialog.getWindow().getDecorView(), EditText.class, v -> true).get(0).setText("abc");
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(west).getNextStartedActivity());
	}

	/** An invitation code in the intent goes straight to DownloadGameActivity. */
	@Test
	public void invitationExtraJoins() throws Exception {
		// The code is already in the launching intent, so no click is needed: setup alone starts
		// DownloadGameActivity.
		WestActivity west = launch(Host.SAMPLE_DATA, new Intent(RuntimeEnvironment.getApplication(), WestActivity.class)
				.putExtra("com.cynovik.treasurehunt.GAME_INVITATION_CODE", "ZXCVBN"));
		Intent next = shadowOf(west).getNextStartedActivity();
		assertEquals(DownloadGameActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("ZXCVBN", next.getStringExtra("com.cynovik.treasurehunt.GAME_INVITATION_CODE"));
	}
}
