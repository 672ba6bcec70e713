// Stand-in for Google Analytics' tracker, which can't be had here: it only logs what it is given.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

	private static final String TAG = "Tracker";

	private String mScreenName;

	public void enableAdvertisingIdCollection(boolean enabled) {
		Log.i(TAG, "advertising id " + enabled);
	}

	public void setScreenName(String screenName) {
		mScreenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Log.i(TAG, mScreenName + " " + hit);
	}
}
