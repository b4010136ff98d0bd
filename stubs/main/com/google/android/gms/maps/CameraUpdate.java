// Stand-in for the Google Maps Android API, written for this project: not a renderer, only the
// members the app calls, keeping markers and camera so the callers' logic runs.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

/** The region the camera shows after the update. */
public final class CameraUpdate {
	final LatLngBounds bounds;

	CameraUpdate(LatLngBounds bounds) {
		this.bounds = bounds;
	}
}
