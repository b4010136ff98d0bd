/*
 * Builds a map marker for a treasure with the plain treasure pin images, chosen by archtype.
 * Tapping its info window passes the treasure's location to the hosting activity as a new
 * location.
 */
package com.cynovik.treasurehunt.view;

import android.content.Context;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cynovik.treasurehunt.R;
import com.cynovik.treasurehunt.activity.TreasureHuntActivity;
import com.cynovik.treasurehunt.model.Treasure;

public class IsolatedTreasurePin extends PopupOverlay.PinWithPopup {
	private Treasure mTreasure;
	
	public IsolatedTreasurePin(Treasure treasure) {
		super(new MarkerOptions()
		.title(treasure.getTitle())
		.icon(getIcon(treasure))
		.position(treasure.getLocation())
		.anchor(0.5f, 1));
		mTreasure = treasure;
	}
	
	/**
	 * Chest and diamond each get their own image; any other archtype falls back to the bag image.
	 */
	private static BitmapDescriptor getIcon(Treasure treasure) {
		return treasure.getArchtype().equals(Treasure.ARCHTYPE_CHEST) ? 
				BitmapDescriptorFactory.fromResource(R.drawable.pin_treasure_chest) : 
				(treasure.getArchtype().equals(Treasure.ARCHTYPE_DIAMOND) ? 
						BitmapDescriptorFactory.fromResource(R.drawable.pin_treasure_diamond):
				BitmapDescriptorFactory.fromResource(R.drawable.pin_treasure_bag));
	}

	@Override
	public View getPopupView(Context context, GoogleMap map) {
		return null;
	}

	/**
	 * The context must be a TreasureHuntActivity, or the cast throws ClassCastException.
	 */
	@Override
	public void onInfoWindowClicked(Context context, GoogleMap map) {
		((TreasureHuntActivity) context).onNewLocation(getTreasure()
				.getLocation(),0F);
	}

	public Treasure getTreasure() {
		return mTreasure;
	}
	
	/**
	 * Two pins are equal only when they wrap the same Treasure instance. This compares references,
	 * not Treasure ids. Any other object is compared with the superclass's equals.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof IsolatedTreasurePin ? mTreasure == ((IsolatedTreasurePin) o)
				.getTreasure() : super.equals(o);
	}
}
