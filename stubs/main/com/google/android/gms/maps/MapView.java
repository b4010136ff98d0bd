// Stand-in for the Google Maps Android API, written for this project: not a renderer, only the
// members the app calls, keeping markers and camera so the callers' logic runs.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Holds one GoogleMap; its first layout reports a camera change, as the real map does. */
public class MapView extends FrameLayout {
	private final GoogleMap mMap;
	private boolean mLaidOut = false;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMap = new GoogleMap(this);
	}

	public GoogleMap getMap() {
		return mMap;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (!mLaidOut) {
			mLaidOut = true;
			mMap.cameraChanged();
		}
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		mMap.setMyLocationEnabled(false);
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onLowMemory() {
	}
}
