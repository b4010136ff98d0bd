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

	/**
	 * The bounds fill the view less the padding, so the visible region is wider by the padding's
	 * share of it, and at least a few metres around a single point (the top zoom level).
	 */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
		LatLng sw = bounds.southwest, ne = bounds.northeast;
		double lat = Math.max((ne.latitude - sw.latitude) * padding / Math.max(height - 2 * padding, 1), 1e-4);
		double lng = Math.max((ne.longitude - sw.longitude) * padding / Math.max(width - 2 * padding, 1), 1e-4);
		return new CameraUpdate(new LatLngBounds(new LatLng(sw.latitude - lat, sw.longitude - lng),
				new LatLng(ne.latitude + lat, ne.longitude + lng)));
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
