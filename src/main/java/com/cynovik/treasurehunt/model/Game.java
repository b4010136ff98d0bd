/*
 * Builds the game graph from a plist: treasures keyed by id, routes between treasures, start
 * routes that have no source treasure, and the teams that have joined. The constructor's order
 * matters, because initRoutes looks treasures up by id and so needs initTreasures to have run
 * first; initTeams runs last. Treasures that no normal route leads to stay in an isolated set.
 * updateTeams later refreshes the other teams from a team info array. Every map is a TreeMap, so
 * iteration follows the string order of the ids.
 */
package com.cynovik.treasurehunt.model;

import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListObject;
import com.cynovik.plist.util.True;
import com.cynovik.treasurehunt.downloader.DownloadManager;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;

public class Game {
	private static final String PLIST_KEY_ID = "id";
	private static final String PLIST_KEY_IS_TEST = "is_test";
	private static final String PLIST_KEY_LOCALE = "language_code";
	private static final String PLIST_KEY_FROM_WAYPOINT = "from_waypoint";
	private static final String PLIST_KEY_TO_WAYPOINT = "to_waypoint";
	private static final String PLIST_KEY_TREASURES = "waypoints";
	private static final String PLIST_KEY_ROUTES = "waypoint_routes";
	private static final String PLIST_KEY_START_ROUTES = "start_routes";
	private static final String PLIST_KEY_TEAMS = "teams";
	private static final String PLIST_KEY_AUDIO = "audio";
	
	private String mId = null;
	private boolean mIsTest = false;
	private String mLocale = null;
	private File mAudioFile = null;
	private TreeMap<String, Treasure> mTreasures;
	private TreeMap<String, GameRoute> mRoutes;
	private TreeMap<String, GameRoute> mStartRoutes;
	private TreeMap<String, Team> mTeams;
	private HashSet<Treasure> mIsolatedTreasures;
	
	public Game(PListDict root, PListArray joinedTeams) {
		mId = root.getConfiguration(PLIST_KEY_ID).getValue();
		mLocale = root.getConfiguration(PLIST_KEY_LOCALE).getValue();
		PListObject isTest = root.getConfigurationObject(PLIST_KEY_IS_TEST);
		// The flag is set only when the entry is a True object; an absent entry or any other value
		// leaves the game marked as not a test.
		if (isTest != null && isTest instanceof True) {
			mIsTest = true;
		}
		String audio = root.getConfiguration(PLIST_KEY_AUDIO).getValue();
		// An empty audio name means the game has no audio, and getAudioFile then returns null.
		mAudioFile = audio.equals("") ? null : DownloadManager.ResourceManager.getGameFiles(mId, mLocale, audio);
		initTreasures(root);
		initRoutes(root);
		initTeams(root, joinedTeams);
	}
	
	public GameRoute findTeamStartRoute(String teamId) {
		// The team id must belong to a joined team: otherwise mTeams.get returns null and calling
		// getStartRoute on it throws NullPointerException.
		return getStartRoute(mTeams.get(teamId).getStartRoute());
	}
	
	public void updateTeams(PListArray teamsInfo, String myTeamId) {
		int size = teamsInfo.size();
		for (int i = 0;i < size;i++) {
			PListDict team = (PListDict) teamsInfo.get(i);
			String teamId = team.getConfiguration(PLIST_KEY_ID).getValue();
			// The caller's own team is skipped, so only other teams take the incoming values; each
			// of their ids must be in mTeams or the update call throws NullPointerException.
			if (!teamId.equals(myTeamId)) {
				mTeams.get(teamId).update(team);
			}
		}
	}
	
	public String getId() {
		return mId;
	}
	
	public boolean isTestGame() {
		return mIsTest;
	}
	
	public String getLocale() {
		return mLocale;
	}
	
	public File getAudioFile() {
		return mAudioFile;
	}
	
	public TreeMap<String, Treasure> getTreasures() {
		return mTreasures;
	}
	
	public TreeMap<String, Team> getTeams() {
		return mTeams;
	}
	
	public Treasure getTreasure(String treasureId) {
		return mTreasures.get(treasureId);
	}
	
	public Team getTeam(String teamId) {
		return mTeams.get(teamId);
	}
	
	public GameRoute getStartRoute(String routeId) {
		// A null route id returns null without a map lookup.
		return routeId == null ? null : mStartRoutes.get(routeId);
	}
	
	public GameRoute getRoute(String routeId) {
		return routeId == null ? null : mRoutes.get(routeId);
	}
	
	public HashSet<Treasure> getIsolatedTreasures() {
		return mIsolatedTreasures;
	}
	
	private void initTreasures(PListDict root) {
		PListArray treasures = root.getConfigurationArray(PLIST_KEY_TREASURES);
		int size = treasures.size();
		mTreasures = new TreeMap<String, Treasure>();
		mIsolatedTreasures = new HashSet<Treasure>();
		// A later treasure with the same id replaces the earlier one in mTreasures.
		for (int i = 0;i < size;i++) {
			Treasure treasure = new Treasure((PListDict) treasures.get(i));
			mTreasures.put(treasure.getId(), treasure);
			// Every treasure starts out isolated; initRoutes removes each one that a normal route
			// leads to.
			mIsolatedTreasures.add(treasure);
		}
	}
	
	private void initRoutes(PListDict root) {
		PListArray routes = root.getConfigurationArray(PLIST_KEY_ROUTES);
		if (routes != null) {
			int size = routes.size();
			mRoutes = new TreeMap<String, GameRoute>();
			for (int i = 0;i < size;i++) {
				PListDict routeDict = (PListDict) routes.get(i);
				// Both endpoints are resolved by id; an unknown source id gives null, and addRoute
				// below then throws NullPointerException.
				Treasure fromTreasure = mTreasures.get(routeDict.getConfiguration(PLIST_KEY_FROM_WAYPOINT).getValue());
				Treasure toTreasure = mTreasures.get(routeDict.getConfiguration(PLIST_KEY_TO_WAYPOINT).getValue());
				GameRoute route = new GameRoute(fromTreasure, toTreasure, this, routeDict);
				// The route is attached to its source treasure, so each treasure knows its
				// outgoing routes.
				fromTreasure.addRoute(route);
				mRoutes.put(route.getId(), route);
				// Only normal routes clear isolation, and start routes do not. For example, with
				// treasures A, B and C and routes A→B and B→C, the isolated set ends as {A}.
				mIsolatedTreasures.remove(toTreasure);
			}
		}
		
		PListArray startRoutes = root.getConfigurationArray(PLIST_KEY_START_ROUTES);
		if (startRoutes != null) {
			int size = startRoutes.size();
			mStartRoutes = new TreeMap<String, GameRoute>();
			for (int i = 0;i < size;i++) {
				PListDict routeDict = (PListDict) startRoutes.get(i);
				Treasure toTreasure = mTreasures.get(routeDict.getConfiguration(PLIST_KEY_TO_WAYPOINT).getValue());
				// Start routes have a null source and are attached to no treasure; they are
				// reachable only through mStartRoutes.
				GameRoute route = new GameRoute(null, toTreasure, this, routeDict);
				mStartRoutes.put(route.getId(), route);
			}
		}
	}
	
	private void initTeams(PListDict root, PListArray joinedTeams) {
		HashMap<String, PListDict> joined = null;
		// Joined teams are indexed by id, and entries that are not dictionaries are skipped. If
		// two entries share an id, the later one wins.
		if (joinedTeams != null) {
			joined = new HashMap<String, PListDict>();
			for (PListObject team : joinedTeams) {
				if (team instanceof PListDict) {
					PListDict tmp = (PListDict) team;
					joined.put(tmp.getConfiguration(PLIST_KEY_ID).getValue(), tmp);
				}
			}
		}
		
		PListArray teams = root.getConfigurationArray(PLIST_KEY_TEAMS);
		int size = teams.size();
		mTeams = new TreeMap<String, Team>();
		for (int i = 0;i < size;i++) {
			Team team = new Team((PListDict) teams.get(i));
			// only teams that have joined are kept
			if (joinedTeams != null) {
				if (joined.containsKey(team.getId())) {
					// The configured team takes its joined entry's values before it is stored.
					team.update(joined.get(team.getId()));
					mTeams.put(team.getId(), team);
				}
			}
		}
	}
	
}
