// Stand-in for the Begun banner view: the ad service can't be had here, so it is a plain view.
package net.norridex.banners;

import android.content.Context;
import android.view.View;

public class BegunAdView extends View {

	public BegunAdView(Context context) {
		super(context);
	}
}
