// Stand-in for the Mobclix banner view: the ad service can't be had here, so it is a plain view.
package com.mobclix.android.sdk;

import android.content.Context;
import android.view.View;

public class MobclixMMABannerXLAdView extends View {

	public MobclixMMABannerXLAdView(Context context) {
		super(context);
	}
}
