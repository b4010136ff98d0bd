/*
 * Builds a map marker for a treasure that has been found, using the found-treasure pin image that
 * matches its archtype. The marker's anchor (0.5, 1) puts the bottom centre of the icon on the
 * treasure's location. It shows no popup view, and tapping the info window does nothing.
 */
package com.cynovik.treasurehunt.view;

import android.content.Context;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cynovik.treasurehunt.R;
import com.cynovik.treasurehunt.model.Treasure;

public class FoundTreasurePin extends PopupOverlay.PinWithPopup {
	private Treasure mTreasure;
	
	public FoundTreasurePin(Treasure treasure) {
		super(new MarkerOptions()
		.title(treasure.getTitle())
		.icon(getIcon(treasure))
		.position(treasure.getLocation())
		.anchor(0.5f, 1));
		mTreasure = treasure;
	}
	
	/**
	 * This is static because it is called in the argument to super, before any fields are set.
	 * Chest and diamond each get their own image; any other archtype, including bag, gets the bag
	 * image.
	 */
	private static BitmapDescriptor getIcon(Treasure treasure) {
		return treasure.getArchtype().equals(Treasure.ARCHTYPE_CHEST) ? 
				BitmapDescriptorFactory.fromResource(R.drawable.pin_found_treasure_chest) : 
				(treasure.getArchtype().equals(Treasure.ARCHTYPE_DIAMOND) ? 
						BitmapDescriptorFactory.fromResource(R.drawable.pin_found_treasure_diamond):
				BitmapDescriptorFactory.fromResource(R.drawable.pin_found_treasure_bag));
	}

	@Override
	public View getPopupView(Context context, GoogleMap map) {
		return null;
	}

	@Override
	public void onInfoWindowClicked(Context context, GoogleMap map) {
	}

	public Treasure getTreasure() {
		return mTreasure;
	}
}
