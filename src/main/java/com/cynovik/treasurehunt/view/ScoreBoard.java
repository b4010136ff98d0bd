/*
 * Full-screen score board showing the game status and the current team's score and item totals. It
 * also shows one row per treasure the team found and a ranked row per team. The constructor
 * inflates the layout, fills every part and builds a fixed number of team rows from the teams map,
 * and two buttons switch between the my-team and all-teams views. Afterwards, treasureFound,
 * refreshTeamScoreBoard, setGameStatus and refreshTeamTotalScore update parts in place.
 */
package com.cynovik.treasurehunt.view;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cynovik.treasurehunt.R;
import com.cynovik.treasurehunt.TreasureHuntApp;
import com.cynovik.treasurehunt.model.Challenge;
import com.cynovik.treasurehunt.model.GameProgress;
import com.cynovik.treasurehunt.model.Team;
import com.cynovik.treasurehunt.model.Treasure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;

public class ScoreBoard extends RelativeLayout{
	
	/**
	 * Indexed by the game status ordinal, so the status enum's order must match: ordinal 0 shows
	 * the in-progress text, 1 the team-finished text and 2 game over.
	 */
	private static int[] SUBTITLE_RES = new int[]{R.string.game_in_progress,
											      R.string.scoreboard_team_finished,
											      R.string.game_over};
	
	/**
	 * Table row for one found treasure, showing its base score image, type icon, summed score and
	 * the counts of potion and extra-treasure rewards won.
	 */
	public static class TeamTreasureRow extends TableRow {
		
		public TeamTreasureRow(Context context, GameProgress.TreasureStatus treasureStatus) {
			super(context);	
			Typeface type = ((TreasureHuntApp) context.getApplicationContext()).getTypeFaceShag();
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.team_treasure_row, this, true);
			
			//update the data
			Treasure treasure = treasureStatus.getTreasure();
			Challenge[] challenges = treasure.getChallenges();
			
			int score = treasure.getScore();
			ImageView image = (ImageView) findViewById(R.id.treasure_score_image);
			image.setImageDrawable(new ImageScore(context, treasure.getScore()));
			((ImageView) findViewById(R.id.treasure_type_icon)).setImageResource(treasure.getTypeIcon());
			
			TextView potion = (TextView) findViewById(R.id.treasure_potion);
			TextView extraTreasure = (TextView) findViewById(R.id.treasure_extra);
			
			int potionCount = 0;
			int extraCount = 0;
			// Walks the challenges by index and reads the matching result from the treasure
			// status, and only won challenges count. A won challenge with a reward item adds to
			// the potion count or the extra count depending on the item's ext name. Any other name
			// adds nothing.
			for (int i = 0, n = challenges.length; i< n; i++) {
				if (treasureStatus.getChallengeResult(i) && challenges[i].getRewardItemId()!=null){
					if (challenges[i].getRewardItemExtName().equals(EXT_NAME_ELIXIR_INVISIBLE)) {
						potionCount++;
					} else if (challenges[i].getRewardItemExtName().equals(EXT_NAME_EXTRA_TREASURE)) {
						extraCount++;
					}
				}
				// Adds the challenge score to the treasure's base score. For example, base 10 with
				// challenges worth 5 and 3, where only the first was won, gives 15.
				if (treasureStatus.getChallengeResult(i)) {
					score += challenges[i].getScore();
				}
			}
			
			TextView view = ((TextView) findViewById(R.id.treasure_score));
			view.setText(String.valueOf(score));
			
			// A zero count hides the view with GONE; otherwise the view shows the count in the
			// shared typeface.
			if (potionCount == 0) {
				potion.setVisibility(View.GONE);
			} else {
				potion.setVisibility(View.VISIBLE);
				potion.setTypeface(type);
				potion.setText(String.valueOf(potionCount));
			}
			
			if (extraCount == 0) {
				extraTreasure.setVisibility(View.GONE);
			} else {
				extraTreasure.setVisibility(View.VISIBLE);
				extraTreasure.setTypeface(type);
				extraTreasure.setText(String.valueOf(extraCount));
			}
			
			setPadding(0, 5, 0, 5);
			setGravity(Gravity.CENTER_VERTICAL);
		}
	}

	/**
	 * Table row for one team in the all-teams list. The constructor only builds the views, and
	 * refresh fills them.
	 */
	public static class TeamScoreRow extends TableRow {
		
		private TeamBadge mTeamBadge = null;
		private TextView   mTeamName = null;
		private TextView   mTeamScore = null;
		private ImageView  mIsFinished = null;
		
		public TeamScoreRow(Context context) {
			super(context);	
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.team_score_row, this, true);
			Typeface type = ((TreasureHuntApp) context.getApplicationContext()).getTypeFaceShag();
			mTeamBadge = (TeamBadge) findViewById(R.id.team_badge);
			mTeamName = (TextView) findViewById(R.id.team_name);
			mTeamName.setTypeface(type);
			mTeamScore = (TextView) findViewById(R.id.team_score);
			mTeamScore.setTypeface(type);
			mIsFinished = (ImageView) findViewById(R.id.team_finished);
			setPadding(0, 5, 0, 5);
			setGravity(Gravity.CENTER_VERTICAL);
		}
		
		public void refresh(Team team) {
			mTeamBadge.setTeamId(team.getId());
			mTeamName.setText(team.getName());
			mTeamScore.setText(String.valueOf(team.getScore()));
			// INVISIBLE rather than GONE keeps the icon's space, so unfinished rows stay aligned
			// with finished ones.
			mIsFinished.setVisibility(team.isFinished()?View.VISIBLE:View.INVISIBLE);
		}
	}
	/**
	 * Reward item ext names that TeamTreasureRow counts as potions and as extra treasures.
	 */
	public static final String EXT_NAME_ELIXIR_INVISIBLE = "elixir_invisible";
	public static final String	EXT_NAME_EXTRA_TREASURE	= "extra_treasure";
	
	private TextView mSubtitle = null;
	private TextView mTeamTotalScore = null;
	private TextView mTeamTotalPotion = null;
	private TextView mTeamTotalExtraTreasure = null;
	private TableLayout mTeamTreasures = null;
	private TeamScoreRow[] mTeamScoreRows = null;
	private Typeface mTypeface = null;
	private View mMyTeamView = null;
	private View mAllTeamsView = null;
	private Button mBtnClose = null;
	
	public ScoreBoard(Context context, GameProgress gameProgress, TreeMap<String, Team> teams, Team currentTeam) {
		super(context);
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.score_board, this, true);
		mTypeface = ((TreasureHuntApp) context.getApplicationContext()).getTypeFaceShag();
		setTypeface(R.id.score_board_title);
		mSubtitle  = (TextView) findViewById(R.id.score_board_subtitle);
		mSubtitle.setTypeface(mTypeface);

		// Same status mapping as setGameStatus, set once at build time.
		mSubtitle.setText(SUBTITLE_RES[gameProgress.getGameStatus().ordinal()]);
		
		TextView textView = (TextView) findViewById(R.id.score_board_team_name);
		textView.setTypeface(mTypeface);
		textView.setText(currentTeam.getName());
		TeamBadge badge = (TeamBadge) findViewById(R.id.score_board_team_badge);
		badge.setTeamId(currentTeam.getId());
		
		mTeamTotalScore = (TextView) findViewById(R.id.score_board_team_score);
		mTeamTotalScore.setTypeface(mTypeface);
		mTeamTotalScore.setText(String.valueOf(currentTeam.getScore()));
		setTypeface(R.id.score_board_title_team_item);
		setTypeface(R.id.score_board_title_team_score);
		
		mTeamTotalPotion = (TextView) findViewById(R.id.score_board_team_item_potion);
		mTeamTotalPotion.setTypeface(mTypeface);
		// The item totals show "0" until refreshTeamTotalScore sets them.
		mTeamTotalPotion.setText("0");
		
		mTeamTotalExtraTreasure = (TextView) findViewById(R.id.score_board_team_item_extra);
		mTeamTotalExtraTreasure.setTypeface(mTypeface);
		mTeamTotalExtraTreasure.setText("0");

		mMyTeamView = findViewById(R.id.unused_score_board_scroll_my_team);
		
		setTypeface(R.id.score_board_main_my_team_title_treasures);
		setTypeface(R.id.score_board_main_my_team_title_score);
		
		mTeamTreasures = (TableLayout) findViewById(R.id.score_board_main_my_team);
		// Each row goes in at index 1, just below the first child, so later rows sit above earlier
		// ones: finding A then B shows B first. treasureFound inserts new finds the same way.
		for (GameProgress.TreasureStatus treasureStatus : gameProgress.getFoundTreasures()) {
			TeamTreasureRow row = new TeamTreasureRow(context, treasureStatus);
			mTeamTreasures.addView(row,1);
		}
		
		mAllTeamsView = findViewById(R.id.unused_score_board_scroll_all_teams);
		setTypeface(R.id.score_board_main_all_teams_title_teams);
		setTypeface(R.id.score_board_main_all_teams_title_score);
		TableLayout allTeams = (TableLayout) findViewById(R.id.score_board_main_all_teams);
		// The number of team rows is fixed to the map size here. Later calls to
		// refreshTeamScoreBoard need a map with no more teams than this, or they run past the
		// array.
		int size = teams.size();
		mTeamScoreRows = new TeamScoreRow[size];
		for (int i = 0; i < size; i++) {
			mTeamScoreRows[i] = new TeamScoreRow(context);
			allTeams.addView(mTeamScoreRows[i]);
		}
		refreshTeamScoreBoard(teams);
		initButtons();
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		setBackgroundResource(R.drawable.bg_skin);
	}
	
	/**
	 * Wires the two tab buttons. Each button shows its own scroll view and hides the other with
	 * GONE.
	 */
	private void initButtons() {
		Button btn = (Button) findViewById(R.id.score_board_btn_my_team);
		btn.setTypeface(mTypeface);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mMyTeamView.setVisibility(View.VISIBLE);
				mAllTeamsView.setVisibility(View.GONE);
			}
		});
	
		btn = (Button) findViewById(R.id.score_board_btn_all_teams);
		btn.setTypeface(mTypeface);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mMyTeamView.setVisibility(View.GONE);
				mAllTeamsView.setVisibility(View.VISIBLE);
			}
		});
	}
	
	public void setOnCloseListener(OnClickListener listener) {
	}
	
	/**
	 * Applies the shared typeface to a view found by id, so the id must name a TextView in the
	 * inflated layout.
	 */
	private void setTypeface(int viewId) {
		((TextView) findViewById(viewId)).setTypeface(mTypeface);
	}
	
	public void treasureFound(GameProgress.TreasureStatus treasure) {
		TeamTreasureRow row = new TeamTreasureRow(getContext(), treasure);
		mTeamTreasures.addView(row, 1);
	}

	/**
	 * Copies the teams, sorts them by Team's natural ordering and refreshes row i with the i-th
	 * team, so the rows show the teams ranked. Rows beyond the team count keep their old content.
	 */
	public void refreshTeamScoreBoard(TreeMap<String, Team> teams) {
		int i = 0;
		ArrayList<Team> teamArray = new ArrayList<Team>(teams.values());
		Collections.sort(teamArray);
		for (Team team : teamArray) {

			mTeamScoreRows[i++].refresh(team);
		}
	}
	/**
	 * Update the Subtitle to show the game status (in progress, finished, game over)
	 * @param gameStatus the status of the game
	 */
	public void setGameStatus(GameProgress.GameStatus gameStatus) {
		mSubtitle.setText(SUBTITLE_RES[gameStatus.ordinal()]);
	}

	/**
	 * The score comes from the caller, while the potion and extra counts come from the progress
	 * object.
	 */
	public void refreshTeamTotalScore(int totalScore, GameProgress progress) {
		mTeamTotalScore.setText(String.valueOf(totalScore));
		mTeamTotalPotion.setText(String.valueOf(progress.getInvisiblePotionNumber()));
		mTeamTotalExtraTreasure.setText(String.valueOf(progress.getExtraTreasureNumber()));
	}
}
