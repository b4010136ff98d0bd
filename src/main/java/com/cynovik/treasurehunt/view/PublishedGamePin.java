/*
 * Map pin for a published game, shown as a treasure chest anchored at its bottom centre on the
 * game's coordinates. Its null popup view makes PopupOverlay.getInfoWindow return null for it.
 * Clicking its info window opens StartGameActivity with the game id passed as a string extra.
 */
package com.cynovik.treasurehunt.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cynovik.treasurehunt.Constants;
import com.cynovik.treasurehunt.R;
import com.cynovik.treasurehunt.activity.StartGameActivity;
import com.cynovik.treasurehunt.model.PublishedGame;

public class PublishedGamePin extends PopupOverlay.PinWithPopup{
	private PublishedGame mGame = null;
	public PublishedGamePin (PublishedGame game) {
		super (new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_treasure_chest))
							     .position(new LatLng(game.getLatitude(),game.getLongitude()))
							     .title("See Detail")
							     .anchor(.5f, 1f));
		mGame = game;
	}
	
	@Override
	public View getPopupView(Context context, GoogleMap map) {
		return null;
	}
	
	@Override
	public void onInfoWindowClicked(Context context, GoogleMap map) {
		Intent intent = new Intent (context, StartGameActivity.class); 
		// The id goes in as text under Constants.INTENT_GAME_ID, so id 42 becomes "42".
		intent.putExtra(Constants.INTENT_GAME_ID, String.valueOf(mGame.getId()));
		context.startActivity(intent);
	}
}
