/*
 * Shows one treasure on a Google map as a marker. The icon defaults to the treasure pin drawable.
 * addToMap builds the marker options from the treasure's title and location, anchored at bottom
 * centre, and adds a marker. removeFromMap takes the last added marker off again.
 */
package com.cynovik.treasurehunt.view;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cynovik.treasurehunt.R;
import com.cynovik.treasurehunt.model.Treasure;

public class NextTreasureOverlay {
	
	private Treasure mTreasure;
	private BitmapDescriptor mIcon;
	private MarkerOptions mMarkerOptions;
	private Marker mMarker;

	public NextTreasureOverlay (Treasure treasure) {
		this(treasure, R.drawable.pin_treasure);
	}
	public NextTreasureOverlay (Treasure treasure, int iconRes) {
		mTreasure = treasure;
		mIcon = BitmapDescriptorFactory.fromResource(iconRes);
	}
	
	public Treasure getTreasure() {
		return mTreasure;
	}
	
	public Marker getMarker() {
		return mMarker;
	}

	public Marker addToMap(GoogleMap map) {
		// Options are built only on the first call, so the title and position are read from the
		// treasure just once. Each call adds a new marker, and mMarker keeps only the newest one.
		if (mMarkerOptions == null) {
			mMarkerOptions = new MarkerOptions()
									   .title(mTreasure.getTitle())
									   .icon(mIcon)
									   .position(mTreasure.getLocation())
									   .anchor(0.5f, 1.0f);
		}
		mMarker = map.addMarker(mMarkerOptions);
		return mMarker;
	}
	
	public void removeFromMap() {
		if (mMarker != null) {
			mMarker.remove();
			mMarker = null;
		}
	}
}
