// Stand-in for the Google Maps Android API, written for this project: not a renderer, only the
// members the app calls, keeping markers and camera so the callers' logic runs.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final LatLng mPosition;
	private final String mTitle;
	private final List<Marker> mMapMarkers;

	/** Made by GoogleMap.addMarker, which lists it; remove() takes it off that list. */
	public Marker(MarkerOptions options, List<Marker> mapMarkers) {
		mPosition = options.position;
		mTitle = options.title;
		mMapMarkers = mapMarkers;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public String getTitle() {
		return mTitle;
	}

	public void remove() {
		mMapMarkers.remove(this);
	}
}
