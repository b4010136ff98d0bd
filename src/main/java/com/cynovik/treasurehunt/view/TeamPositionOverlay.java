/*
 * Popup overlay showing pins for every other team that has a known position. refreshTeamPostions
 * clears all pins and rebuilds them from the teams map. The constructor calls it, so markers are
 * added to the map while the overlay is being built.
 */
package com.cynovik.treasurehunt.view;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.GoogleMap;
import com.cynovik.treasurehunt.model.Team;

import java.util.TreeMap;

public class TeamPositionOverlay extends PopupOverlay {
	private Drawable mMyTeamDrawable = null;
	private Drawable mOtherTeamDrawable = null;
	private TreeMap<String, Team> mTeams = null;
	private String mMyTeamId = null;
	private GoogleMap mMap = null;
	
	public TeamPositionOverlay (Context context, GoogleMap map,
									TreeMap<String, Team> teams,
									String myTeamId) {
		super(context, map);
		mTeams = teams;
		mMyTeamId = myTeamId;
		refreshTeamPostions();
	}
	
	public void refreshTeamPostions() {
		clearOverlays();
		Team team = null;
		// show every other team that has a known position
		for (String teamId : mTeams.keySet()) {
			team = mTeams.get(teamId);
			if (team.getPosition() != null && !teamId.equals(mMyTeamId)) {
				TeamPositionPin pin = new TeamPositionPin (team);
				addOverlay(pin);
			}
		}
	}
}
