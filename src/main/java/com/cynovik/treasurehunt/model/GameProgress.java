/*
 * Tracks one team's progress through a Game: found treasures in discovery order, a pass bit for
 * each challenge of each found treasure, counts of two reward item kinds, and a game status. Each
 * mutating call updates state first and then notifies the registered listeners. storeProgress
 * writes everything to a SharedPreferences editor under fixed keys, and restoreProgress reads the
 * same keys back; restoring needs the same Game so that the stored treasure ids resolve. Finishing
 * a challenge adds its score to the team and may grant a reward item.
 */
package com.cynovik.treasurehunt.model;

import android.content.SharedPreferences;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

public class GameProgress {
	public static final String EXT_NAME_ELIXIR_INVISIBLE = "elixir_invisible";
	public static final String EXT_NAME_EXTRA_TREASURE = "extra_treasure";

	private static final String STORED_PROGRESS_INVISIBLE_POTION = "STORED_PROGRESS_INVISIBLE_POTION";
	private static final String STORED_PROGRESS_EXTRA_TREASURE = "STORED_PROGRESS_EXTRA_TREASURE";
	private static final String STORED_PROGRESS_NEXT_ROUTE = "STORED_PROGRESS_NEXT_ROUTE";
	private static final String STORED_PROGRESS_GAME_STATUS = "STORED_PROGRESS_GAME_STATUS";
	/**
	 * The count of found treasures is stored under this bare key, and each treasure id under this
	 * key followed by its index, such as the key with 0 appended for the first one found.
	 */
	private static final String STORED_PROGRESS_FOUND_TREASURES = "STORED_PROGRESS_FOUND_TREASURES";
	
	public static enum GameStatus {
		GAME_IN_PROGRESS,
		TEAM_FINISHED,
		GAME_OVER,
	}
	
	public static interface GameProgressChangeListener {
		void onTreasureFound(GameProgress progress);
		void onChallengeFinished(GameProgress progress);
		void onGameStatusChanged(GameProgress progress, GameStatus old_status);
		void onRewardItemNumberChanged(GameProgress progress, String ext_name);
	}
	
	/**
	 * Keeps one found treasure together with a bit field holding one pass bit for each challenge
	 * index.
	 */
	public static class TreasureStatus {
		private static final String STORED_PROGRESS_CHALLENGE_RESULT = "CHALLENGE_RESULT_%s";
		
		private Treasure mTreasure;
		private long mChallengeResult;
		
		public TreasureStatus(Treasure treasure) {
			this(treasure, 0);
		}
		
		private TreasureStatus(Treasure treasure, long challengeResult) {
			mTreasure = treasure;
			mChallengeResult = challengeResult;
		}
		
		public void setChallengeResult(int challengeIndex, boolean result) {
			// store result to mChallengeResult so we can use it when storing progress.
			int mask = 1 << challengeIndex;
			if (result) {
				mChallengeResult = mChallengeResult | mask;
			} else {
				// Clearing keeps the other bits: 5 (binary 101) with index 0 failed becomes 4.
				mChallengeResult = mChallengeResult & ~mask;
			}
		}
		
		public boolean getChallengeResult(int challengeIndex) {
			int mask = 1 << challengeIndex;
			// The int mask is widened to long before the AND, so the bits read here are the same
			// ones set above.
			return (mChallengeResult & mask) != 0;
		}
		
		public Treasure getTreasure() {
			return mTreasure;
		}
		
		public void storeProgress(SharedPreferences.Editor editor) {
			// Each treasure gets its own key, the treasure id placed into CHALLENGE_RESULT_%s.
			editor.putLong(getChallengeResultKey(mTreasure.getId()), mChallengeResult);
		}
		
		public static TreasureStatus restoreProgress(Treasure treasure, SharedPreferences pref) {
			// A missing key restores 0, which marks every challenge as not passed.
			return new TreasureStatus(treasure, pref.getLong(getChallengeResultKey(treasure.getId()), 0));
		}
		
		private static String getChallengeResultKey(String treasure_id) {
			return String.format(STORED_PROGRESS_CHALLENGE_RESULT, treasure_id);
		}
	}
	
	private LinkedHashMap<String, TreasureStatus> mFoundTreasures;
	private GameStatus mGameStatus;
	
	private int mInvisiblePotionNumber;
	private int mExtraTreasureNumber;
	private Game mGame;
	private Team mMyTeam;
	private HashSet<GameProgressChangeListener> mGameProgressChangeListeners;
	
	public GameProgress(Game game, Team myTeam) {
		mGameStatus = GameStatus.GAME_IN_PROGRESS;
		mInvisiblePotionNumber = 0;
		mExtraTreasureNumber = 0;
		mFoundTreasures = new LinkedHashMap<String, GameProgress.TreasureStatus>();
		mGameProgressChangeListeners = new HashSet<GameProgressChangeListener>();
		mGame = game;
		mMyTeam = myTeam;
	}
	
	public void setGameStatus(GameStatus status) {
		// Setting the current status again changes nothing and notifies no listener.
		if (mGameStatus != status) {
			GameStatus old_status = mGameStatus;
			mGameStatus = status;
			invokeOnGameStatusChanged(old_status);
		}
	}
	
	public GameStatus getGameStatus() {
		return mGameStatus;
	}
	
	public void treasureFound(Treasure treasure) {
		// Finding the same treasure again replaces its status, which resets its challenge bits to
		// 0; the LinkedHashMap keeps the treasure's first position in the order.
		mFoundTreasures.put(treasure.getId(), new TreasureStatus(treasure));
		invokeOnTreasureFound();
	}
	
	public void challengeFinished(Treasure treasure, int challengeIndex, boolean isDone) {
		// Results for a treasure that has not been found are dropped, and no listener is called.
		if (mFoundTreasures.containsKey(treasure.getId())) {
			// save challenge result against challenge index
			mFoundTreasures.get(treasure.getId()).setChallengeResult(challengeIndex, isDone);
			if (isDone) {
				// challengeIndex indexes the treasure's challenge array; an index out of range
				// throws ArrayIndexOutOfBoundsException.
				Challenge challenge = treasure.getChallenges()[challengeIndex];
				// Score and reward are granted on every call with isDone true; the stored bit is
				// not checked first, so repeating a call adds the score again.
				mMyTeam.addScore(challenge.getScore());
				addRewardItem(challenge);
			}
			invokeOnChallengeFinished();
		}
	}
	
	/**
	 * Only the two known ext names can be used, and only while their count is above zero; any
	 * other name returns false.
	 */
	public boolean canUseRewardItem(String item_ext_name) {
		boolean can_use = true;
		if (item_ext_name.equals(EXT_NAME_ELIXIR_INVISIBLE)) {
			if (mInvisiblePotionNumber <= 0) {
				can_use = false;
			}
		} else if (item_ext_name.equals(EXT_NAME_EXTRA_TREASURE)) {
			if (mExtraTreasureNumber <= 0) {
				can_use = false;
			}
		} else {
			can_use = false;
		}
		return can_use;
	}
	
	private void addRewardItem(Challenge challenge) {
		if (challenge.getRewardItemId() != null) {
			String item_ext_name = challenge.getRewardItemExtName();
			// Any other ext name throws, and by then the challenge score has already been added to
			// the team.
			if (item_ext_name.equals(EXT_NAME_ELIXIR_INVISIBLE)) {
				mInvisiblePotionNumber += 1;
			} else if (item_ext_name.equals(EXT_NAME_EXTRA_TREASURE)) {
				mExtraTreasureNumber += 1;
			} else {
				throw new RuntimeException("Unsupported reward item " + item_ext_name);
			}
			invokeOnRewardItemNumberChanged(item_ext_name);
		}
	}
	
	public boolean useRewardItem(String item_ext_name) {
		// A count is lowered only after canUseRewardItem has passed, so this method never takes a
		// count below zero, and listeners hear only of successful uses.
		boolean can_use = canUseRewardItem(item_ext_name);
		if (can_use) {
			if (item_ext_name.equals(EXT_NAME_ELIXIR_INVISIBLE)) {
				mInvisiblePotionNumber -= 1;
			} else if (item_ext_name.equals(EXT_NAME_EXTRA_TREASURE)) {
				mExtraTreasureNumber -= 1;
			}
			invokeOnRewardItemNumberChanged(item_ext_name);
		}
		return can_use;
	}
	
	public int getInvisiblePotionNumber() {
		return mInvisiblePotionNumber;
	}
	
	public int getExtraTreasureNumber() {
		return mExtraTreasureNumber;
	}
	
	public Collection<TreasureStatus> getFoundTreasures() {
		// Returns a live view of the map's values in discovery order.
		return mFoundTreasures.values();
	}
	
	public TreasureStatus getTreasureStatus(String treasure_id) {
		return mFoundTreasures.get(treasure_id);
	}
	
	public void storeProgress(SharedPreferences.Editor editor) {
		// The treasures are written in discovery order with indices 0 to n-1, which the restoring
		// constructor reads back in the same order.
		int found_treasure = mFoundTreasures.size();
		editor.putInt(STORED_PROGRESS_FOUND_TREASURES, found_treasure);
		int i = 0;
		for (Map.Entry<String, TreasureStatus> entry : mFoundTreasures.entrySet()) {
			editor.putString(STORED_PROGRESS_FOUND_TREASURES + i, entry.getKey());
			entry.getValue().storeProgress(editor);
			i++;
		}
		editor.putInt(STORED_PROGRESS_INVISIBLE_POTION, mInvisiblePotionNumber);
		editor.putInt(STORED_PROGRESS_EXTRA_TREASURE, mExtraTreasureNumber);
		// The status is stored by ordinal, for example TEAM_FINISHED as 1, so reordering the enum
		// changes the meaning of saved values.
		editor.putInt(STORED_PROGRESS_GAME_STATUS, mGameStatus.ordinal());
	}
	
	public void addGameProgressChangeListener(GameProgressChangeListener listener) {
		// Null is ignored. The HashSet registers each listener once, and notification order
		// follows the set's iteration, which is unspecified.
		if (listener != null) {
			mGameProgressChangeListeners.add(listener);
		}
	}
	
	public void removeGameProgressChangeListener(GameProgressChangeListener listener) {
		if (listener != null) {
			mGameProgressChangeListeners.remove(listener);
		}
	}
	
	private void invokeOnTreasureFound() {
		for (GameProgressChangeListener listener : mGameProgressChangeListeners) {
			listener.onTreasureFound(this);
		}
	}
	
	private void invokeOnChallengeFinished() {
		for (GameProgressChangeListener listener : mGameProgressChangeListeners) {
			listener.onChallengeFinished(this);
		}
	}
	
	private void invokeOnRewardItemNumberChanged(String ext_name) {
		for (GameProgressChangeListener listener : mGameProgressChangeListeners) {
			listener.onRewardItemNumberChanged(this, ext_name);
		}
	}
	
	private void invokeOnGameStatusChanged(GameStatus old_status) {
		for (GameProgressChangeListener listener : mGameProgressChangeListeners) {
			listener.onGameStatusChanged(this, old_status);
		}
	}
	
	private GameProgress(Game game, Team myTeam, SharedPreferences pref) {
		this(game, myTeam);
		int found_treasure = pref.getInt(STORED_PROGRESS_FOUND_TREASURES, 0);
		for (int i = 0; i < found_treasure; i++) {
			// An index whose id is missing is skipped.
			String treasure_id = pref.getString(STORED_PROGRESS_FOUND_TREASURES + i, null);
			if (treasure_id != null) {
				// The id must still exist in the game: otherwise getTreasure returns null and
				// TreasureStatus.restoreProgress throws NullPointerException when it reads the id.
				mFoundTreasures.put(treasure_id, TreasureStatus.restoreProgress(mGame.getTreasure(treasure_id), pref));
			}
		}
		mInvisiblePotionNumber = pref.getInt(STORED_PROGRESS_INVISIBLE_POTION, 0);
		mExtraTreasureNumber = pref.getInt(STORED_PROGRESS_EXTRA_TREASURE, 0);
		
		// A missing value defaults to 0, which is GAME_IN_PROGRESS. The field is assigned directly
		// rather than through setGameStatus, so no listener is notified.
		mGameStatus = GameStatus.values()[pref.getInt(STORED_PROGRESS_GAME_STATUS, 0)];
		
		// The team counts as finished for any restored status other than GAME_IN_PROGRESS.
		mMyTeam.setFinished(mGameStatus != GameStatus.GAME_IN_PROGRESS);
	}
	
	public static GameProgress restoreProgress(Game game, Team myTeam, SharedPreferences pref) {
		// The restored object starts with no listeners; callers register them afterwards.
		return new GameProgress(game, myTeam, pref);
	}
}
