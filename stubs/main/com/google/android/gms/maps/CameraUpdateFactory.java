// Stand-in for the Google Maps Android API, written for this project: not a renderer, only the
// members the app calls, keeping markers and camera so the callers' logic runs.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	/** The bounds become the visible region (padding ignored). */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return new CameraUpdate(bounds);
	}

	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
		return new CameraUpdate(bounds);
	}

	/** A box around the point, 360 / 2^zoom degrees of longitude wide and half that high. */
	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		double halfLng = 180 / Math.pow(2, zoom);
		double halfLat = halfLng / 2;
		return new CameraUpdate(new LatLngBounds(
				new LatLng(latLng.latitude - halfLat, latLng.longitude - halfLng),
				new LatLng(latLng.latitude + halfLat, latLng.longitude + halfLng)));
	}
}
