package net.norridex.healthmanagement.utility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public final class DeviceUtils {

	static final String API_BANNERS_HTTP = "http://api.example/apis/api_banners.php";
	static final String OS_KEY = "Android";
	static final String API_COUPONS_HTTP = "http://api.example/apis/api_coupons.php";
	static final String API_VERSION = "2.2";
	static final String PREFS_DEVICE_ID = "device_id";
	static final String PREFS_FILE = "banners";

	static String getOs() {
		return OS_KEY;
	}

	static String getPlatform() {
		return Build.VERSION.RELEASE;
	}

	static String getDevice() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	static String getProgramKey(Context mContext) {
		return mContext.getPackageName();
	}

	static String getVersionKey(Context mContext) {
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
