/*
 * Map pin for another team, titled with the team's name and drawn with the other-location icon
 * centred on the team's position. Its popup view is null and clicks do nothing. The position is
 * read once when the pin is built, so movement shows only after the overlay rebuilds its pins.
 */
package com.cynovik.treasurehunt.view;

import android.content.Context;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cynovik.treasurehunt.R;
import com.cynovik.treasurehunt.model.Team;

public class TeamPositionPin extends PopupOverlay.PinWithPopup {
	private Team mTeam = null;
	
	public TeamPositionPin (Team team) {
		super (new MarkerOptions().title(team.getName())
				   .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_current_location_other))
				   .position(team.getPosition())
				   .anchor(.5f, .5f));
		mTeam = team;
	}

	@Override
	public View getPopupView(Context context, GoogleMap map) {
		return null;
	}

	@Override
	public void onInfoWindowClicked(Context context, GoogleMap map) {
	}

}
