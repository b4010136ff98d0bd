/*
 * Image view that draws the team badge drawable and picks its image level from a team id modulo 6.
 */
package com.cynovik.treasurehunt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cynovik.treasurehunt.R;

public class TeamBadge extends ImageView {
	public TeamBadge(Context context) {
		this (context, null);
	}

	public TeamBadge(Context context, AttributeSet attrs) {
		this (context, attrs, 0);
	}

	public TeamBadge(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setImageResource(R.drawable.team_badge);
	}
	
	public void setTeamId (int id) {
		// Levels cycle through 0 to 5, so id 8 gives level 2.
		setImageLevel(id % 6);
	}
	public void setTeamId (String id) {
		// The id must parse as an integer, or Integer.valueOf throws NumberFormatException.
		setTeamId (Integer.valueOf(id).intValue());
	}
}
