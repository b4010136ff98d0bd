// Stand-in for the Google Maps Android API, written for this project: not a renderer, only the
// members the app calls, keeping markers and camera so the callers' logic runs.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof VisibleRegion && ((VisibleRegion) o).latLngBounds.equals(latLngBounds);
	}

	@Override
	public int hashCode() {
		return latLngBounds.hashCode();
	}
}
