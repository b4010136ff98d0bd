package com.cynovik.treasurehunt.model;

import com.google.android.gms.maps.model.LatLng;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListString;
import com.cynovik.treasurehunt.TreasureHuntApp;

/**
 * Wrap the plist structure to the java object
 * It means this object help presenting the team
 */
public class Team implements Comparable<Team> {
	private static final String PLIST_KEY_TEAM_ID = "id";
	private static final String PLIST_KEY_TEAM_NAME = "name";
	private static final String PLIST_KEY_TEAM_START_ROUTE = "start_route";
	private static final String PLIST_KEY_LATITUDE = "latitude";
	private static final String PLIST_KEY_LONGITUDE = "longitude";
	private static final String PLIST_KEY_SCORE = "score";
	private static final String PLIST_KEY_FINISHED = "has_finished";
	
	protected String mId = null;
	protected String mName = null;
	protected String mStartRoute = null;
	protected LatLng mPosition = null;
	protected int mScore = 0;
	protected boolean mIsInGame = false;
	protected boolean mIsFinished = false;

	/**
	 * Constructor with team information
	 * @param team the dictionary contains team information.
	 */
	public Team(PListDict team) {
		// id and name are read without a null check, unlike start_route below, so every team
		// dictionary is expected to carry them.
		mId = team.getConfiguration(PLIST_KEY_TEAM_ID).getValue();
		mName = team.getConfiguration(PLIST_KEY_TEAM_NAME).getValue();
		PListString startRouteObj = team.getConfiguration(PLIST_KEY_TEAM_START_ROUTE);
		if ( startRouteObj != null ){
			// the start route is optional
			mStartRoute = startRouteObj.getValue();
		}
	}
	
	/**
	 * pull the new team information to the object 
	 * @param team the dictionary contains team information.
	 */
	public void update(PListDict team) {
		// update name if it has
		if (team.containsKey(PLIST_KEY_TEAM_NAME)) {
			mName = team.getConfiguration(PLIST_KEY_TEAM_NAME).getValue();
		}
		// update score if it has
		if (team.containsKey(PLIST_KEY_SCORE)) {
			// A non-numeric score throws NumberFormatException out of update; the name set just
			// above keeps its new value.
			mScore = Integer.parseInt(team.getConfiguration(PLIST_KEY_SCORE).getValue());
		}
		// update position if it has
		if (team.containsKey(PLIST_KEY_LATITUDE) && team.containsKey(PLIST_KEY_LONGITUDE)) {
			// catch the exception if the position is invalid
			try {
				// A team that lacks either coordinate keeps its previous position, but an
				// unparsable coordinate clears it to null.
				mPosition = new LatLng(TreasureHuntApp.getPosition(team, PLIST_KEY_LATITUDE),
										TreasureHuntApp.getPosition(team, PLIST_KEY_LONGITUDE));
			} catch (NumberFormatException e) {
				mPosition = null;
			}
		}
		// update finished status if it has
		if (team.containsKey(PLIST_KEY_FINISHED)) {
			// Only the exact text "True" marks the team finished; any other value, including
			// "true", clears the flag.
			mIsFinished = team.getConfiguration(PLIST_KEY_FINISHED).getValue().equals("True");
		}
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}
	
	public String getStartRoute(){
		return mStartRoute;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	/**
	 * Set the team position
	 * 
	 * @param position
	 *            the LatLng object of the position
	 */
	public void setPosition(LatLng position) {
		mPosition = position;
	}

	/**
	 * get team's current score
	 * @return The score of the team
	 */
	public int getScore() {
		return mScore;
	}
	
	/**
	 * set team's score
	 * @param score
	 */
	public void setScore(int score ){
		mScore = score;
	}
	
	/**
	 * increase the team score
	 */
	public void addScore(int score) {
		mScore += score;
	}
	
	/**
	 * It declares if the team is in the game.
	 * @param isInGame
	 */
	public void setIsInGame(boolean isInGame) {
		mIsInGame = isInGame;
	}
	
	public boolean isInGame() {
		return mIsInGame;
	}
	
	public boolean isFinished() {
		return mIsFinished;
	}
	
	public void setFinished(boolean isFinished) {
		mIsFinished = isFinished;
	}

	@Override
	public int compareTo(Team team) {
		if (mScore < team.mScore) {
			return 1;
		} else if (mScore > team.mScore) {
			return -1;
		} else {
			return mId.compareTo(team.mId);
		}
	}
	
}
