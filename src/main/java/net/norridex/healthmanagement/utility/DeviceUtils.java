/*
 * Static helpers that describe the device and the installed package, plus the endpoint addresses
 * and constants that UtilityFragment puts into its coupon requests.
 */
package net.norridex.healthmanagement.utility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public final class DeviceUtils {

	/**
	 * Both endpoints take their host from the same system property, so setting it moves banners
	 * and coupons together; when it is unset, the built-in default host is used.
	 */
	public static final String API_BANNERS_HTTP = System.getProperty("journal.banners.host", "http://api.example") + "/apis/api_banners.php";
	static final String OS_KEY = "Android";
	static final String API_COUPONS_HTTP = System.getProperty("journal.banners.host", "http://api.example") + "/apis/api_coupons.php";
	public static final String API_VERSION = "2.2";
	static final String PREFS_DEVICE_ID = "device_id";
	static final String PREFS_FILE = "banners";

	public static String getOs() {
		return OS_KEY;
	}

	public static String getPlatform() {
		return Build.VERSION.RELEASE;
	}

	public static String getDevice() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static String getProgramKey(Context mContext) {
		return mContext.getPackageName();
	}

	public static String getVersionKey(Context mContext) {
		// Stays the returned fallback when the package manager cannot find this package.
		String versionName = "BAD_VERSION";
		try {
			PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException nnf) {
			nnf.printStackTrace();
		}
		return versionName;
	}

}
