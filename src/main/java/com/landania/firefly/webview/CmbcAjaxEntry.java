/*
 * Turns a JSON string sent from a web page into a request description that CmbcAjaxRunnable
 * executes. The description holds the target, body, headers, method, encryption flag and the names
 * of the page's JavaScript callbacks.
 */
package com.landania.firefly.webview;

import android.text.TextUtils;

import com.landania.firefly.utils.CMBCLog;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CmbcAjaxEntry {

	private static final String TAG = "CmbcAjaxEntry";
	
	public String url;								// 目标地址
	public JSONObject data;						    // 输入数据
	public HashMap<String, String> header;			// 请求头数据
	public String method;							// 请求方式，非 GET 时按 POST 处理
	public String success;							// 成功时的回调函数
	public String fail;								// 失败时的回调函数
	public String complete;							// 接口调用结束的回调函数
	public boolean encrypted = false;				// 正常请求post方式,如果请求加密要传encrypted:1
	public String transId;							// 正常请求post方式,请求加密时 transId不可为空
	
	/**
	 * Returns null for empty input or for text that is not a valid JSON object.
	 */
	public static CmbcAjaxEntry parse(String input) {
		if(TextUtils.isEmpty(input)) {
			return null;
		}
		
		try {
			JSONObject jsonObj = new JSONObject(input);
			CmbcAjaxEntry entry = new CmbcAjaxEntry();
			// optString yields an empty string for missing keys, so the string fields end up empty
			// rather than null.
			entry.url = jsonObj.optString("url");
			entry.data = jsonObj.optJSONObject("data");
			JSONObject hd = jsonObj.optJSONObject("header");
			if(hd != null) {
				entry.header = new HashMap<>();
				Iterator<String> iter = hd.keys();
				while(iter.hasNext()) {
					String k = iter.next();
					// A JSONException while copying headers discards the whole entry, and parse
					// returns null.
					entry.header.put(k, hd.getString(k));
				}
			}
			entry.method = jsonObj.optString("method");
			entry.success = jsonObj.optString("success");
			entry.fail = jsonObj.optString("fail");
			entry.complete = jsonObj.optString("complete");

			// The flag is numeric: "encrypted":1 gives true, while 0 or a missing key gives false.
			entry.encrypted = jsonObj.optInt("encrypted") > 0;
			entry.transId = jsonObj.optString("transId");
			return entry;
		} catch (JSONException e) {
			CMBCLog.e(TAG, e.getMessage(), e);
		}
		
		return null;
	}
}
