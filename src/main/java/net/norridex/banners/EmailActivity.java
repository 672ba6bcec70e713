/*
 * Opens the store's details page for the running app, built from its package name, with an
 * ACTION_VIEW intent.
 */
package net.norridex.banners;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class EmailActivity {

	/**
	 * Opens this application's page in the store.
	 */
	public static void openGooglePlay(Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
	}
}
