/*
 * Tests TreasureFoundActivity by opening it with the same intent TreasureHuntActivity starts when
 * a location fix reaches the pier, so the extras match what the hunt really sends. findChest
 * builds a HuntFixture over a temporary folder, letting each test edit the game plist text first.
 * It then runs the hunt map, feeds it the pier fix and builds the found screen from the captured
 * intent. Tests cover the image, texts and coin drawable, audio toggling, continuing back to the
 * map without challenges, starting challenges, and Back asking before it leaves.
 */
package com.cynovik.treasurehunt.activity;

import static com.cynovik.treasurehunt.HuntFixture.PIER_LAT;
import static com.cynovik.treasurehunt.HuntFixture.PIER_LNG;
import static com.cynovik.treasurehunt.HuntFixture.SHED_LAT;
import static com.cynovik.treasurehunt.HuntFixture.SHED_LNG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynovik.stub.host.Host;
import com.cynovik.treasurehunt.AudioPlayer;
import com.cynovik.treasurehunt.HuntFixture;
import com.cynovik.treasurehunt.R;
import com.cynovik.treasurehunt.view.ImageScore;

import java.util.function.UnaryOperator;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Treasure found, opened as the hunt opens it when a fix reaches the old chest. */
@RunWith(RobolectricTestRunner.class)
public class TreasureFoundActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HuntFixture hunt;
	/**
	 * Kept so tearDown can take the map through pause, stop and destroy, and so tests can hand
	 * results back to it.
	 */
	private ActivityController<TreasureHuntActivity> map;
	/**
	 * The intent the map started, reused to deliver the found screen's result back to the map.
	 */
	private Intent found;

	@After
	public void tearDown() {
		// The map is torn down first, then the fixture.
		map.pause().stop().destroy();
		hunt.stop();
	}

	/**
	 * edit rewrites the game plist's text before the fixture uses it; s -> s leaves it as it is.
	 */
	private TreasureFoundActivity findChest(UnaryOperator<String> edit) throws Exception {
		hunt = new HuntFixture(tmp.getRoot(), edit);
		map = Robolectric.buildActivity(TreasureHuntActivity.class, hunt.intent(false)).setup();
		HuntFixture.fix(map.get(), PIER_LAT, PIER_LNG);
		// Taking the started intent also removes it, so a later call sees only what the map starts
		// next.
		found = shadowOf(map.get()).getNextStartedActivity();
		return Robolectric.buildActivity(TreasureFoundActivity.class, found).setup().get();
	}

	@Test
	public void showsTreasureAndTogglesAudio() throws Exception {
		// Adds an audio key after the chest's subtitle so the screen has something to play.
		TreasureFoundActivity a = findChest(s -> s.replace("<string>Washed up by the pier</string>",
				"<string>Washed up by the pier</string><key>audio</key><string>story_en.mp3</string>"));
		assertNotNull(((ImageView) a.findViewById(R.id.treasure_image)).getDrawable());
		assertEquals("The Old Chest", ((TextView) a.findViewById(R.id.treasure_title)).getText().toString());
		assertEquals("Washed up by the pier", ((TextView) a.findViewById(R.id.treasure_subtitle)).getText().toString());
		ImageScore coins = (ImageScore) ((TextView) a.findViewById(R.id.treasure_found_item)).getCompoundDrawables()[2];
		// A one-element array lets the anonymous Canvas keep a running maximum.
		float[] right = {0};
		// Records the right edge of every coin bitmap drawn; the widest edge must equal the
		// drawable's bounds width.
		coins.draw(new Canvas() {
			@Override
			public void drawBitmap(Bitmap coin, float left, float top, Paint paint) {
				right[0] = Math.max(right[0], left + coin.getWidth());
			}
		});
		assertEquals("100 coins, the drawable as wide as they are", coins.getBounds().width(), (int) right[0]);

		ImageView play = a.findViewById(R.id.btn_play_treasure_audio);
		AudioPlayer player = AudioPlayer.getInstance(a);
		// Audio starts by itself: within 2 s the player can pause and the button shows the pause
		// level.
		assertTrue(Host.idleUntil(player::canPause, 2000));
		assertEquals(TreasureFoundActivity.LEVEL_PAUSE, play.getDrawable().getLevel());
		// Each tap flips both the player state and the button level.
		play.performClick();
		assertFalse(player.canPause());
		assertEquals(TreasureFoundActivity.LEVEL_PLAY, play.getDrawable().getLevel());
		play.performClick();
		assertTrue(player.canPause());
		assertEquals(TreasureFoundActivity.LEVEL_PAUSE, play.getDrawable().getLevel());
	}

	@Test
	public void continueWithoutChallengesReturnsToMap() throws Exception {
		// Renaming the first challenges key removes the chest's challenges, and with no audio key
		// the audio button is hidden.
		TreasureFoundActivity a = findChest(s -> s.replaceFirst("<key>challenges</key>", "<key>none</key>"));
		assertEquals(View.GONE, a.findViewById(R.id.btn_play_treasure_audio).getVisibility());
		assertEquals(a.getString(R.string._continue), ((TextView) a.findViewById(R.id.btn_continue)).getText().toString());
		a.findViewById(R.id.btn_continue).performClick();
		assertTrue(a.isFinishing());
		// Continuing without challenges finishes with RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());

		// The map must accept the cancelled result and keep tracking, so the next fix at the shed
		// updates the team score.
		shadowOf(map.get()).receiveResult(found, Activity.RESULT_CANCELED, null);
		HuntFixture.fix(map.get(), SHED_LAT, SHED_LNG);
		assertEquals("180", ((TextView) map.get().findViewById(R.id.team_score)).getText().toString());
	}

	@Test
	public void challengeMeStartsTheChallenges() throws Exception {
		TreasureFoundActivity a = findChest(s -> s);
		// The chest has challenges, so the extra-challenge hint shows and continue returns
		// RESULT_OK.
		assertEquals(View.VISIBLE, a.findViewById(R.id.hint_extra_challenge).getVisibility());
		a.findViewById(R.id.btn_continue).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

		// Given OK, the map starts the first challenge, a MultipleChoice activity.
		shadowOf(map.get()).receiveResult(found, shadowOf(a).getResultCode(), null);
		Intent challenge = shadowOf(map.get()).getNextStartedActivity();
		assertEquals("com.cynovik.treasurehunt.challenge.MultipleChoice", challenge.getComponent().getClassName());
	}

	@Test
	public void backWithChallengesAsksFirst() throws Exception {
		TreasureFoundActivity a = findChest(s -> s);
		// While challenges remain, Back does not finish at once but shows a confirmation dialog.
		a.onBackPressed();
		assertFalse(a.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming finishes the screen, and the wait lets any posted work run first.
		assertTrue(Host.idleUntil(a::isFinishing, 1000));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}
}
