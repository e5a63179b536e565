/*
 * Extracts a URL's host, and percent-escapes a few characters in a string.
 */
package com.landania.firefly.utils;

import android.net.Uri;

public class UriUtils {
	private static final String TAG = "UriUtils";
	public static String getHost(String url) {
		// Uri.getHost returns null when the string has no authority part.
		Uri uri = Uri.parse(url);
		return uri.getHost();
	}

	public static String changeEscape(String data) {
		// 处理转义的字符
		if (data != null) {
			// Example: "50%#" becomes "50%25%23"; escaping # first would give "50%%23" and then
			// "50%25%2523".
			data = data.replaceAll("%", "%25");// 对于百分号%要注意，必须首先替换
			data = data.replaceAll("#", "%23");
			data = data.replaceAll("\\n", "%20");// 换行替换为空格
			data = data.replaceAll("\\\\", "%27");// 反斜杠替换为单引号
			data = data.replaceAll("\\?", "%3f");// %3f是问号

			CMBCLog.d(TAG, "data is " + data);
		}
		return data;
	}

}
