// Stand-in for the Google Maps Android API, written for this project: not a renderer, only the
// members the app calls, keeping markers and camera so the callers' logic runs.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
	private final VisibleRegion mVisibleRegion;

	Projection(VisibleRegion visibleRegion) {
		mVisibleRegion = visibleRegion;
	}

	public VisibleRegion getVisibleRegion() {
		return mVisibleRegion;
	}
}
