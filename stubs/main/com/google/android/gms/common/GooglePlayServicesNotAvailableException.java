// Stand-in for the Google Maps Android API, written for this project: not a renderer, only the
// members the app calls, keeping markers and camera so the callers' logic runs.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
	public final int errorCode;

	public GooglePlayServicesNotAvailableException(int errorCode) {
		this.errorCode = errorCode;
	}
}
