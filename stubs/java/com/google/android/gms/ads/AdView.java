// Stand-in for the AdMob banner view: the ad service can't be had here, so it is a plain view that
// only logs what it is given.
package com.google.android.gms.ads;

import android.app.Activity;
import android.util.Log;
import android.view.View;

public class AdView extends View {

	private static final String TAG = "AdView";

	public AdView(Activity activity) {
		super(activity);
	}

	public void setAdUnitId(String adUnitId) {
		Log.i(TAG, "ad unit " + adUnitId);
	}

	public void setAdSize(AdSize adSize) {
		Log.i(TAG, "size " + adSize);
	}

	public void loadAd(AdRequest request) {
		Log.i(TAG, "load");
	}

	public void destroy() {
		Log.i(TAG, "destroy");
	}
}
