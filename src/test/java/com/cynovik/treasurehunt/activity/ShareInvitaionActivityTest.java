/*
 * Opens ShareInvitaionActivity with the code QWERTY and checks three things: the code is
 * displayed; the share button starts a chooser wrapping an ACTION_SEND whose text is the
 * invitation template filled with the code; and the enter button starts Config.START_CLASS with
 * the same code and FLAG_ACTIVITY_CLEAR_TOP set.
 */
package com.cynovik.treasurehunt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.cynovik.treasurehunt.Config;
import com.cynovik.treasurehunt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The invitation code is shown, shared and used to enter the game. */
@RunWith(RobolectricTestRunner.class)
public class ShareInvitaionActivityTest {
	@Test
	public void showsSharesAndEntersWithCode() {
		Intent intent = new Intent().putExtra("com.cynovik.treasurehunt.GAME_INVITATION_CODE", "QWERTY");
		ShareInvitaionActivity activity = Robolectric.buildActivity(ShareInvitaionActivity.class, intent).setup().get();
		assertEquals("QWERTY", ((TextView) activity.findViewById(R.id.invitation_code)).getText().toString());

		activity.findViewById(R.id.btn_send_invite_code).performClick();
		// getNextStartedActivity removes the intent it returns, so the later call sees only the
		// enter intent.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertEquals(String.format(activity.getString(R.string.invitation_template), "QWERTY"), text);
		// Also checks that the template really includes the code, not only that formatting it
		// gives the same text.
		assertTrue(text.contains("QWERTY"));

		activity.findViewById(R.id.btn_enter_game).performClick();
		Intent enter = shadowOf(activity).getNextStartedActivity();
		assertEquals(Config.START_CLASS.getName(), enter.getComponent().getClassName());
		assertEquals("QWERTY", enter.getStringExtra("com.cynovik.treasurehunt.GAME_INVITATION_CODE"));
		// Clear-top is tested as a single bit, since other flags may be set too.
		assertTrue((enter.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
