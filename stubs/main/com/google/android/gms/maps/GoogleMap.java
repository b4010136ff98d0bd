// Stand-in for the Google Maps Android API, written for this project: not a renderer, only the
// members the app calls, keeping markers and camera so the callers' logic runs.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the map state in plain fields: the camera is only a visible LatLngBounds, set by
 * moveCamera and turned into a centre and zoom for the camera listener; markers sit in a list they
 * take themselves off; and once setMyLocationEnabled(true) is called, fixes from the
 * LocationManager's GPS provider are passed to the my-location listener.
 */
public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final MapView mView;
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private int mMapType = MAP_TYPE_NORMAL;
	private LatLngBounds mVisible = CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 0).bounds;
	private InfoWindowAdapter mInfoWindowAdapter;
	private OnInfoWindowClickListener mInfoWindowClickListener;
	private OnMyLocationChangeListener mMyLocationListener;
	private OnCameraChangeListener mCameraListener;
	private View mInfoWindow;
	private boolean mMyLocationEnabled = false;
	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (mMyLocationListener != null) {
				mMyLocationListener.onMyLocationChange(location);
			}
		}
	};

	GoogleMap(MapView view) {
		mView = view;
	}

	public int getMapType() {
		return mMapType;
	}

	public void setMapType(int type) {
		mMapType = type;
	}

	/** On: GPS fixes from the LocationManager reach the OnMyLocationChangeListener. */
	public void setMyLocationEnabled(boolean enabled) {
		if (enabled == mMyLocationEnabled) {
			return;
		}
		mMyLocationEnabled = enabled;
		LocationManager lm = (LocationManager) mView.getContext().getSystemService(Context.LOCATION_SERVICE);
		if (enabled) {
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
		} else {
			lm.removeUpdates(mLocationListener);
		}
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mInfoWindowClickListener = listener;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		mMyLocationListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mCameraListener = listener;
	}

	public void moveCamera(CameraUpdate update) {
		mVisible = update.bounds;
		cameraChanged();
	}

	/**
	 * Jumps to the new bounds at once, with no animation, unlike the real map.
	 */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public Projection getProjection() {
		return new Projection(new VisibleRegion(mVisible));
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, mMarkers);
		mMarkers.add(marker);
		return marker;
	}

	/** The markers on the map, for the host and tests. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(mMarkers);
	}

	/**
	 * A tap on the marker and then on its info window: the adapter's view is shown in the map
	 * view and returned, and the info window click listener is called.
	 */
	public View click(Marker marker) {
		if (mInfoWindow != null) {
			mView.removeView(mInfoWindow);
		}
		mInfoWindow = null;
		if (mInfoWindowAdapter != null) {
			mInfoWindow = mInfoWindowAdapter.getInfoWindow(marker);
			if (mInfoWindow == null) {
				mInfoWindow = mInfoWindowAdapter.getInfoContents(marker);
			}
		}
		if (mInfoWindow != null) {
			mView.addView(mInfoWindow);
		}
		if (mInfoWindowClickListener != null) {
			mInfoWindowClickListener.onInfoWindowClick(marker);
		}
		return mInfoWindow;
	}

	void cameraChanged() {
		if (mCameraListener != null) {
			LatLng sw = mVisible.southwest;
			LatLng ne = mVisible.northeast;
			// Zoom is log2 of 360 over the longitude span, with no regard to view size: a
			// 22.5-degree span gives zoom 4.
			float zoom = (float) (Math.log(360 / Math.max(ne.longitude - sw.longitude, 1e-9)) / Math.log(2));
			mCameraListener.onCameraChange(new CameraPosition(
					new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2), zoom));
		}
	}
}
