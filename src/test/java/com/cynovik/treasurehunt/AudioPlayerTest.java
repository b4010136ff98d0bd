/*
 * Each test builds the sample hunt fixture, starts the hunt map activity with its intent and
 * drives the shared AudioPlayer obtained from that activity; tearDown takes the activity down
 * through its lifecycle and then stops the fixture.
 */
package com.cynovik.treasurehunt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import com.cynovik.stub.host.Host;
import com.cynovik.treasurehunt.activity.TreasureHuntActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The shared player, playing the hunt's start clue: a ringing call pauses it, idle resumes it. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HuntFixture hunt;
	private ActivityController<TreasureHuntActivity> map;

	@After
	public void tearDown() {
		map.pause().stop().destroy();
		hunt.stop();
	}

	@Test
	public void ringingCallPausesAndIdleResumes() throws Exception {
		hunt = new HuntFixture(tmp.getRoot());
		map = Robolectric.buildActivity(TreasureHuntActivity.class, hunt.intent(false)).setup();
		TreasureHuntActivity a = map.get();
		ImageView clueAudio = a.findViewById(R.id.clue_audio);
		// Tapping the clue icon starts the clue audio; canPause turning true within 2000 ms of
		// idling shows playback began.
		clueAudio.performClick();
		AudioPlayer player = AudioPlayer.getInstance(a);
		assertTrue(Host.idleUntil(player::canPause, 2000));
		// The icon's level is 2 while playing and 1 after the second tap stops it.
		assertEquals(2, clueAudio.getDrawable().getLevel());

		TelephonyManager phone = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
		// Advancing by zero runs the queued main-looper work, so the call-state listener has
		// reacted before each check.
		Host.advance(0);
		assertFalse(player.canPause());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		Host.advance(0);
		assertTrue(player.canPause());

		clueAudio.performClick();
		assertFalse(player.canPause());
		assertEquals(1, clueAudio.getDrawable().getLevel());
	}

	@Test
	public void failedPreparationTakesTheNextRequest() throws Exception {
		hunt = new HuntFixture(tmp.getRoot());
		// Keeps the shadow of the most recently created MediaPlayer, so the test can fire an error
		// on it.
		ShadowMediaPlayer[] created = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> created[0] = shadow);
		map = Robolectric.buildActivity(TreasureHuntActivity.class, hunt.intent(false)).setup();
		AudioPlayer player = AudioPlayer.getInstance(map.get());
		String clue = com.cynovik.treasurehunt.downloader.DownloadManager.ResourceManager.getGameFiles("7", "en", "story_en.mp3").getPath();
		assertTrue(player.playAudio(clue, true, null));
		// The first preparation fails; the next playAudio for the same file must still be accepted
		// and reach a pausable, playing state.
		created[0].invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertTrue(player.playAudio(clue, true, null));
		assertTrue(Host.idleUntil(player::canPause, 2000));
	}
}
