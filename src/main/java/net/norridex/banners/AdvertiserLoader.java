/*
 * Picks one ad network for a banner slot and puts that network's view into the given frame layout.
 * On its own thread it asks NetworkUtils.getAdvertiser for a network code and logs that code to
 * Flurry. It then posts a Runnable so that the view is built and added on the layout's UI thread.
 * Only the AdMob view is kept in a field, and dismiss later destroys it.
 */
package net.norridex.banners;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;

import java.util.HashMap;
import java.util.Map;

final class AdvertiserLoader extends Thread {

	private FrameLayout mFrameLayout;
	private Context mContext;
	private String mUuid;
	private String mOs;
	private String mPlatform;
	private String mDevice;
	private String mProgramKey;
	private String mVersionKey;
	private String mActivityKey;
	private int mSize;
	/**
	 * Assigned only inside the case 4 runnable on the UI thread, so it is null for every other
	 * code and until that runnable has run.
	 */
	private AdView adView;
	
	private boolean stop = false;
	
	AdvertiserLoader(FrameLayout pFrameLayout, Context context, String uuid, 
			String os, String platform, String device, String programKey,
			String versionKey, String activityKey, int size) {
		this.mFrameLayout	= pFrameLayout;
		this.mContext		= context;
		this.mUuid			= uuid;
		this.mOs			= os;
		this.mPlatform		= platform; 
		this.mDevice		= device;
		this.mProgramKey	= programKey;
		this.mVersionKey	= versionKey;
		this.mActivityKey	= activityKey;
		this.mSize			= size;
	}
	
	@Override
	public void run() {
		while(!this.stop) {
			// This is a network call, made on this thread; the code it returns chooses the case
			// below.
			int advertiser = NetworkUtils.getAdvertiser(mContext, 
					mUuid, mOs, mPlatform, mDevice, mProgramKey, mVersionKey, 
					mActivityKey, mSize);

			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("advertiser", String.valueOf(advertiser));
			FlurryAgent.logEvent("getAdvertiser", parameters);

			// Codes 0, 1, 2 and 4 each add one view; any other code, 3 included, adds nothing.
			switch(advertiser) {
			case 0:
				// Views may only be changed on the UI thread, so each case posts its work to the
				// layout's message queue.
				mFrameLayout.post(new Runnable() {
					@Override
					public void run() {

						AdImageView mAdImageView = new AdImageView(
								mContext, mActivityKey);

						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.MATCH_PARENT,
								FrameLayout.LayoutParams.MATCH_PARENT);
						mAdImageView.setLayoutParams(params);
						mFrameLayout.addView(mAdImageView);
					}
				});
				break;
			case 1:
				mFrameLayout.post(new Runnable() {
					@Override
					public void run() {
						mFrameLayout.addView(new BegunAdView(mContext));
					}
				});
				break;
			case 2:
				mFrameLayout.post(new Runnable() {
					@Override
					public void run() {

						MobclixMMABannerXLAdView mobclixView = new MobclixMMABannerXLAdView(
								mContext);

						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.MATCH_PARENT,
								FrameLayout.LayoutParams.MATCH_PARENT);
						mobclixView.setLayoutParams(params);
						mobclixView.setTag(mActivityKey);
						mFrameLayout.addView(mobclixView);
					}
				});
				break;
			// For code 4, mContext must be an Activity, or the cast in this runnable throws
			// ClassCastException on the UI thread.
			case 4:
				mFrameLayout.post(new Runnable() {
					@Override
					public void run() {
						
				        // Create an ad.
				        adView = new AdView((Activity) mContext);
				        adView.setAdUnitId(mActivityKey);
				        adView.setAdSize(AdSize.BANNER);

				        // Add the AdView to the view hierarchy.
				        mFrameLayout.addView(adView);

				        // Create an ad request.
				        AdRequest adRequest = new AdRequest.Builder()
				            .build();

				        // Start loading the ad.
				        adView.loadAd(adRequest);
					}
				});
				break;
			}
			// Ends the loop after one selection; the posted runnable may still be pending when run
			// returns.
			stop = true;
		}
	}
	
	/**
	 * Releases the AdMob view if one was created; for other networks, or before the case 4
	 * runnable runs, nothing happens.
	 */
	public void dismiss() {
		if(adView != null)
			adView.destroy();
	}
}
