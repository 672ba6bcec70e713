/*
 * Asks the banners API which advertiser to show for a device, program and activity. It makes one
 * blocking HTTP GET and parses the trimmed response body as an integer.
 */
package net.norridex.banners;

import android.content.Context;

import java.io.InputStream;

import net.norridex.healthmanagement.network.StringUtils;
import net.norridex.healthmanagement.utility.DeviceUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

final class NetworkUtils {

	/**
	 * The advertiser code that the banners API gives for this activity; -1, which adds no view,
	 * when the request fails.
	 */
	static int getAdvertiser(Context context, String uuid, String os, String platform, String device,
			String programKey, String versionKey, String activityKey, int size) {
		// -1 is also what comes back, unchanged, for a non-200 status or a null entity or stream,
		// not only when an exception is thrown.
		int advertiser = -1;
		DefaultHttpClient mHttpClient = new DefaultHttpClient();

		// Every string parameter is URL-encoded as UTF-8, while size is appended as a plain
		// number.
		String url = DeviceUtils.API_BANNERS_HTTP + "?action=getAdvertiser"
						+ "&user_uuid=" + StringUtils.myUrlEncode(uuid)
						+ "&user_os=" + StringUtils.myUrlEncode(os)
						+ "&user_platform=" + StringUtils.myUrlEncode(platform)
						+ "&user_device=" + StringUtils.myUrlEncode(device)
						+ "&program_key=" + StringUtils.myUrlEncode(programKey)
						+ "&version_key=" + StringUtils.myUrlEncode(versionKey)
						+ "&activity_key=" + StringUtils.myUrlEncode(activityKey)
						+ "&size=" + size
						+ "&api_version=" + StringUtils.myUrlEncode(DeviceUtils.API_VERSION);

		HttpGet mHttpGet = new HttpGet(url);

		try {
			HttpResponse mHttpResponse = mHttpClient.execute(mHttpGet);
			if (mHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity mHttpEntity = mHttpResponse.getEntity();
				if (mHttpEntity != null) {
					InputStream mInputStream = null;
					try {
						mInputStream = mHttpEntity.getContent();
						if (mInputStream != null) {
							// The body must be a bare integer apart from surrounding whitespace: "
							// 3\n" gives 3. Non-numeric text throws NumberFormatException, which
							// is caught below, so -1 is kept.
							advertiser = Integer.parseInt(StringUtils.getStringFromStream(mInputStream).trim());
						}
					} finally {
						if (mInputStream != null) {
							mInputStream.close();
						}
						// Runs in finally, so the stream is closed and the entity consumed even
						// when reading or parsing throws.
						mHttpEntity.consumeContent();
					}
				}
			}
		} catch (Exception e) {
			// Aborting the request releases the connection after any failure; the trace is printed
			// and -1 is returned.
			mHttpGet.abort();
			e.printStackTrace();
		}
		return advertiser;
	}
}
