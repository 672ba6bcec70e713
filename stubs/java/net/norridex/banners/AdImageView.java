// Stand-in for the maker's own image banner view: its ad service can't be had here, so it is a
// plain view that keeps the activity key it is given.
package net.norridex.banners;

import android.content.Context;
import android.view.View;

public class AdImageView extends View {

	public AdImageView(Context context, String activityKey) {
		super(context);
		setTag(activityKey);
	}
}
