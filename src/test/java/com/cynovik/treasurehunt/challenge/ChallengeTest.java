/*
 * Robolectric tests of the challenges a found treasure can lead to, and of the potion a won
 * multiple-choice challenge gives. challengeAt feeds a position and answers the found screen with
 * RESULT_OK to take the challenge, then returns the challenge intent. Each test builds that
 * challenge activity itself and hands its result code back to the map with receiveResult.
 * RESULT_OK counts as a pass and RESULT_FIRST_USER as a fail. restart rebuilds the fixture from an
 * edited copy of the game, and Host.advance moves the looper clock that drives the colour memory
 * timer.
 */
package com.cynovik.treasurehunt.challenge;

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
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynovik.stub.host.Host;
import com.cynovik.stub.server.GameServer;
import com.cynovik.treasurehunt.HuntFixture;
import com.cynovik.treasurehunt.R;
import com.cynovik.treasurehunt.activity.TreasureHuntActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Challenges started by the hunt, and the invisibility potion a won challenge gives.
 * The challenge package is instrumented so that its System.currentTimeMillis() follows the looper
 * clock its Handler timers run on, as both follow the one clock on a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.cynovik.treasurehunt.challenge")
public class ChallengeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HuntFixture hunt;
	private ActivityController<TreasureHuntActivity> map;
	/**
	 * Team "1"'s server record, read after uploads to check scores, challenge outcomes and the
	 * hidden time.
	 */
	private GameServer.Team me;

	@Before
	public void setUp() throws Exception {
		hunt = new HuntFixture(tmp.getRoot());
		me = hunt.instance.teams.get("1");
		map = Robolectric.buildActivity(TreasureHuntActivity.class, hunt.intent(false)).setup();
	}

	@After
	public void tearDown() {
		map.pause().stop().destroy();
		hunt.stop();
	}

	/** The hunt afresh, on a copy of the game that edit changes. */
	private void restart(UnaryOperator<String> edit) throws Exception {
		// The old activity and fixture are torn down first. The new fixture gets a fresh folder so
		// the edited game does not mix with files from the first one.
		map.pause().stop().destroy();
		hunt.stop();
		hunt = new HuntFixture(tmp.newFolder(), edit);
		map = Robolectric.buildActivity(TreasureHuntActivity.class, hunt.intent(false)).setup();
	}

	/** Reaches the treasure, takes the challenge and returns the challenge's intent. */
	private Intent challengeAt(double lat, double lng) {
		HuntFixture.fix(map.get(), lat, lng);
		// RESULT_OK on the found screen means the challenge is taken, whereas other tests pass
		// RESULT_CANCELED to skip it.
		shadowOf(map.get()).receiveResult(shadowOf(map.get()).getNextStartedActivity(), Activity.RESULT_OK, null);
		return shadowOf(map.get()).getNextStartedActivity();
	}

	/**
	 * multipleChoice sets these two fields and close reads question, so close must follow a
	 * multipleChoice call.
	 */
	private int reward;
	private Intent question;

	/** Taps the answer's label, or its checkbox when box is set, and returns the shown result. */
	private MultipleChoice multipleChoice(String text, boolean box) {
		question = challengeAt(PIER_LAT, PIER_LNG);
		assertEquals(MultipleChoice.class.getName(), question.getComponent().getClassName());
		MultipleChoice mc = Robolectric.buildActivity(MultipleChoice.class, question).setup().get();
		ViewGroup answers = mc.findViewById(R.id.multiple_choice_answers);
		for (int i = 0; i < answers.getChildCount(); i++) {
			TextView label = answers.getChildAt(i).findViewById(R.id.bank_question_answer_text);
			// Every answer whose label matches is tapped. With box set, the tap goes to the
			// checkbox instead of the label.
			if (label.getText().toString().equals(text)) {
				(box ? answers.getChildAt(i).findViewById(R.id.bank_question_answer_checkbox) : label).performClick();
			}
		}
		assertEquals(View.VISIBLE, mc.findViewById(R.id.challenge_result).getVisibility());
		reward = mc.findViewById(R.id.challenge_reward).getVisibility();
		return mc;
	}

	/** A tap on the result closes the challenge; its result goes back to the hunt. */
	private int close(MultipleChoice mc) {
		mc.findViewById(R.id.challenge_view).performClick();
		assertTrue(mc.isFinishing());
		int result = shadowOf(mc).getResultCode();
		// The result goes back under the same intent that started the challenge, which is how the
		// hunt matches it to the challenge.
		shadowOf(map.get()).receiveResult(question, result, null);
		return result;
	}

	private int answer(String text) {
		return close(multipleChoice(text, false));
	}

	private String text(int id) {
		return ((TextView) map.get().findViewById(id)).getText().toString();
	}

	private String boardScore() {
		map.get().findViewById(R.id.team_score).performClick();
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.score_board_team_score)).getText().toString();
	}

	/**
	 * The right answer adds 50 to the pier's 100 for 150 and gives one potion. The server then
	 * records "True" for challenge 201, and the map still finds the next treasure afterwards.
	 */
	@Test
	public void rightAnswerPassesAddsScoreAndPotion() {
		assertEquals(Activity.RESULT_OK, answer("Borgarfjordur"));
		assertEquals(View.VISIBLE, reward);
		assertEquals("1", text(R.id.btn_reward_item_potion));
		assertEquals("150", text(R.id.team_score));
		assertEquals("150", boardScore());
		View row = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.score_board_main_my_team)).getChildAt(1);
		assertEquals("150", ((TextView) row.findViewById(R.id.treasure_score)).getText().toString());
		assertEquals("1", ((TextView) row.findViewById(R.id.treasure_potion)).getText().toString());
		assertTrue(Host.idleUntil(() -> "True".equals(me.challenges.get("201")), 7000));
		assertEquals(150, me.score);
		HuntFixture.fix(map.get(), SHED_LAT, SHED_LNG);
		assertNotNull("back on the map, the next treasure is found", shadowOf(map.get()).getNextStartedActivity());
	}

	@Test
	public void backThenCancelAfterAWinKeepsTheWin() {
		MultipleChoice mc = multipleChoice("Borgarfjordur", false);
		mc.onBackPressed();
		// The negative button dismisses the leave prompt, so the challenge stays open and the win
		// already shown still closes with RESULT_OK.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(Activity.RESULT_OK, close(mc));
		assertEquals("150", text(R.id.team_score));
	}

	@Test
	public void checkingAWrongBoxAheadOfTheRightOneFailsOnce() throws Exception {
		// the first answer becomes the wrong one
		restart(s -> s.replace("True", "False-").replace(">False<", ">True<").replace("False-", "False"));
		assertEquals(Activity.RESULT_FIRST_USER, close(multipleChoice("Borgarfjordur", true)));
		assertEquals("a pass would have shown the reward", View.GONE, reward);
	}

	@Test
	public void imageOnlyAnswersAreCheckedAndSubmitted() throws Exception {
		// Both text answers become image-only entries. With no labels to tap, the answer is chosen
		// by checkbox and sent with the submit button.
		restart(s -> s.replaceAll("<key>text</key>\\s*<string>(Borgarfjordur|Eyjafjordur)</string>",
				"<key>image</key><string>chest.png</string>"));
		question = challengeAt(PIER_LAT, PIER_LNG);
		MultipleChoice mc = Robolectric.buildActivity(MultipleChoice.class, question).setup().get();
		ViewGroup answers = mc.findViewById(R.id.multiple_choice_answers);
		assertEquals(2, answers.getChildCount());
		View submit = mc.findViewById(R.id.multiple_choice_btn_submit);
		assertEquals(View.VISIBLE, submit.getVisibility());
		answers.getChildAt(0).findViewById(R.id.bank_question_answer_checkbox).performClick();
		submit.performClick();
		assertEquals(Activity.RESULT_OK, close(mc));
	}

	@Test
	public void unknownChallengeIsSkippedAndAResultStartsTheNext() throws Exception {
		// Inserts challenges 203 and 204 at the head of the challenges array. The hunt passes over
		// 203 and starts 204's colour memory, and a failed result then moves on to the multiple
		// choice.
		restart(s -> s.replaceFirst("<key>challenges</key>\\s*<array>", "$0"
				+ challenge("203", "find_the_word") + challenge("204", "minigame_color_memory")));
		Intent first = challengeAt(PIER_LAT, PIER_LNG);
		assertEquals(MinigameColorMemory.class.getName(), first.getComponent().getClassName());
		shadowOf(map.get()).receiveResult(first, Activity.RESULT_FIRST_USER, null);
		assertEquals(MultipleChoice.class.getName(), shadowOf(map.get()).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Builds a plist challenge entry worth 10 points whose parameter is time=20.
	 */
	private static String challenge(String id, String name) {
		return "<dict><key>id</key><string>" + id + "</string><key>challenge</key><string>" + name + "</string>"
				+ "<key>challenge_image</key><string>chest.png</string><key>challenge_score</key><string>10</string>"
				+ "<key>challenge_parameter</key><string>time=20</string></dict>";
	}

	@Test
	public void wrongAnswerFails() {
		// A wrong answer gives no potion, leaves the board at the pier's 100 and is reported to
		// the server as "False".
		assertEquals(Activity.RESULT_FIRST_USER, answer("Eyjafjordur"));
		assertEquals("0", text(R.id.btn_reward_item_potion));
		assertEquals("100", boardScore());
		assertTrue(Host.idleUntil(() -> "False".equals(me.challenges.get("201")), 7000));
	}

	/**
	 * With the server down, using the potion neither lowers the count within a second nor leaves
	 * the button clickable. The count drops to 0 only after the server is back, and the server's
	 * hiddenUntil then lies in the future.
	 */
	@Test
	public void potionHidesTeamOnceServerSaysOk() throws Exception {
		answer("Borgarfjordur");
		View potion = map.get().findViewById(R.id.btn_reward_item_potion);
		hunt.serverDown();
		potion.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(Host.idleUntil(() -> "0".equals(text(R.id.btn_reward_item_potion)), 1000));
		assertFalse(potion.isClickable());
		hunt.serverUp();
		assertTrue(Host.idleUntil(() -> "0".equals(text(R.id.btn_reward_item_potion)), 7000));
		assertTrue(me.hiddenUntil > System.currentTimeMillis());
		assertFalse(potion.isClickable());
	}

	private List<MemoryCardView> cards(Activity a) {
		List<MemoryCardView> cards = new ArrayList<MemoryCardView>();
		collect(a.findViewById(R.id.table), cards);
		return cards;
	}

	/**
	 * Depth-first walk that collects every MemoryCardView under the given view, however deeply it
	 * is nested.
	 */
	private void collect(View v, List<MemoryCardView> cards) {
		if (v instanceof MemoryCardView) {
			cards.add((MemoryCardView) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), cards);
			}
		}
	}

	private Intent colorMemory;

	private MinigameColorMemory colorMemory() {
		HuntFixture.fix(map.get(), PIER_LAT, PIER_LNG);
		// The pier's challenge is skipped with RESULT_CANCELED, so the shed's challenge is the one
		// taken.
		shadowOf(map.get()).receiveResult(shadowOf(map.get()).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		colorMemory = challengeAt(SHED_LAT, SHED_LNG);
		assertEquals(MinigameColorMemory.class.getName(), colorMemory.getComponent().getClassName());
		assertEquals("time=20", colorMemory.getStringExtra("CHALLENGE_PARAMETER"));
		return Robolectric.buildActivity(MinigameColorMemory.class, colorMemory).setup().get();
	}

	@Test
	public void colorMemoryWonInTime() {
		MinigameColorMemory game = colorMemory();
		List<MemoryCardView> cards = cards(game);
		assertEquals(8, cards.size());
		// The eight cards carry Integer tags 0 to 3, two per colour. Tapping them colour by colour
		// turns up pairs, and 600 ms of looper time after each tap lets the card timers run.
		for (int color = 0; color < 4; color++) {
			for (MemoryCardView card : cards) {
				if (card.getTag().equals(color)) {
					card.performClick();
					Host.advance(600);
				}
			}
		}
		Host.advance(100);
		assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
		game.findViewById(R.id.challenge_view).performClick();
		assertTrue(game.isFinishing());
		shadowOf(map.get()).receiveResult(colorMemory, Activity.RESULT_OK, null);
		// The board reads 210: the pier's 100 plus the shed's 80 plus 30 for this win.
		assertEquals("210", boardScore());
		assertTrue(Host.idleUntil(() -> "True".equals(me.challenges.get("202")), 7000));
	}

	@Test
	public void colorMemoryLostOnTime() {
		MinigameColorMemory game = colorMemory();
		cards(game).get(0).performClick();
		// Only one card is turned and 23 s of looper time passes, beyond the limit set by time=20,
		// so the game ends in a fail.
		Host.advance(23000);
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(game).getResultCode());
	}
}
