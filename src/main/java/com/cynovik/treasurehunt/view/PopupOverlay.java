/*
 * Keeps a list of map pins, each pairing marker options with the marker added for them. It routes
 * the map's info window requests and clicks to the pin that owns a given marker. addOverlay adds a
 * pin's marker to the map and stores the pin, while removeOverlay and clearOverlays take markers
 * off the map and drop pins. Subclasses of PinWithPopup supply the popup view and the click
 * handling.
 */
package com.cynovik.treasurehunt.view;

import android.content.Context;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class PopupOverlay {
	
	public abstract static class PinWithPopup {
		private MarkerOptions mMarkerOptions;
		private Marker mMarker;
		
		public PinWithPopup (MarkerOptions options) {
			mMarkerOptions = options;
		}
		
		private MarkerOptions getMarkerOptions () {
			return mMarkerOptions;
		}
		
		private Marker getMarker() {
			return mMarker;
		}
		
		private void setMarker(Marker marker) {
			mMarker = marker;
		}
		
		public abstract View getPopupView(Context context, GoogleMap map);
		public abstract void onInfoWindowClicked(Context context, GoogleMap map);
		
		/**
		 * Compares a pin against a Marker by its own added marker, so getInfoWindow and
		 * onInfoWindowClick can match a map marker to its pin. A null argument matches only a pin
		 * without a marker, and any other object falls back to identity.
		 */
		@Override
		public boolean equals (Object o) {
			boolean result = true;
			if (o == null) {
				if (mMarker != null) result = false;
			} else if (o instanceof Marker) {
				if (mMarker == null || !mMarker.equals(o)) result = false;
			} else {
				result = super.equals(o);
			}
			return result;
		}
	}
	
	protected final ArrayList<PinWithPopup> mPins = new ArrayList<PinWithPopup>();
	protected GoogleMap mParentMap = null;
	protected View mPopupView = null;
	protected Context mContext;
	
	public PopupOverlay (Context context, GoogleMap map) {
		mContext = context;
		mParentMap = map;
	}
	
	public void addOverlay(PinWithPopup pin) {
		pin.setMarker(mParentMap.addMarker(pin.getMarkerOptions()));
		mPins.add(pin);
	}
	
	public void removeOverlay (PinWithPopup pin) {
		if (pin.getMarker() != null) pin.getMarker().remove();
		synchronized (mPins) {
			mPins.remove(pin);
		}
	}
	
	public void clearOverlays() {
		synchronized (mPins) {
			Marker marker;
			for (PinWithPopup pin : mPins) {
				marker = pin.getMarker();
				if (marker != null) {
					marker.remove();
				}
			}
			mPins.clear();
		}
	}
		
	public int size () {
		return mPins.size();
	}
	
	public View getInfoWindow (Marker marker) {
		View result = null;
		for (PinWithPopup pin : mPins) {
			if (pin.equals(marker)) {
				result = pin.getPopupView(mContext, mParentMap);
				break;
			}
		}
		return result;
	}
	
	public void onInfoWindowClick (Marker marker) {
		for (PinWithPopup pin : mPins) {
			if (pin.equals(marker)) {
				pin.onInfoWindowClicked(mContext, mParentMap);
				break;
			}
		}
	}
	
	/**
	 * Uses each pin's option position, not the live marker. With no pins it returns bounds around
	 * (0, 0), since the builder needs at least one point.
	 */
	public LatLngBounds getLatLngBounds() {
		LatLngBounds.Builder builder = LatLngBounds.builder();
		if (mPins.size() != 0) {
			for (PinWithPopup pin : mPins) {
				builder.include(pin.mMarkerOptions.getPosition());
			}
		} else {
			builder.include (new LatLng(0, 0));
		}
		return builder.build();
	}
}
