/*
 * Helpers that read a whole stream as UTF-8 text and URL-encode a value as UTF-8.
 */
package net.norridex.healthmanagement.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StringUtils {

	public static String getStringFromStream(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = is.read(buffer)) != -1)
			out.write(buffer, 0, n);
		// Bytes are decoded only once, at the end, so a multi-byte character split across two
		// 4096-byte reads stays intact.
		return out.toString("UTF-8");
	}

	public static String myUrlEncode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
