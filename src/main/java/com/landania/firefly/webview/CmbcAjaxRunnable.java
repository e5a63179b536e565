/*
 * Executes one request described by a CmbcAjaxEntry and reports the outcome to the page. It picks
 * one of four transports from the method and encrypted fields, then builds a
 * "javascript:callback(arg)" URL and hands it to JsUtil.executeJSMethod. The fail callback gets a
 * code and message, or just a message on exceptions. The success callback gets the response's JSON
 * result with the raw output attached under "response".
 */
package com.landania.firefly.webview;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.WebView;

import com.landania.firefly.analysis.BehavioralStatistics;
import com.landania.firefly.login.SecurityManager;
import com.landania.firefly.network.NetClient;
import com.landania.firefly.network.TeslaResponseWithJson;
import com.landania.firefly.utils.CMBCLog;
import com.landania.firefly.utils.JsUtil;

import org.json.JSONObject;

public class CmbcAjaxRunnable implements Runnable{
	
	private static final String TAG = "CmbcAjaxRunnable";

	protected WebView mWebView;
	protected Activity mActivity;
	protected CmbcAjaxEntry mCmbcAjaxEntry;

	public CmbcAjaxRunnable(Activity activity, WebView webView, CmbcAjaxEntry entry) {
		this.mWebView = webView;
		this.mActivity = activity;
		this.mCmbcAjaxEntry = entry;
	}

	@Override
	public void run() {
		// These early exits fire no callback at all, so the page is never notified.
		if(mActivity == null || mCmbcAjaxEntry == null || TextUtils.isEmpty(mCmbcAjaxEntry.url)) {
			return;
		}
		
		try {
			TeslaResponseWithJson res;

			// Only a case-insensitive "GET" selects GET; an empty or any other method is sent as
			// POST.
			if(!TextUtils.isEmpty(mCmbcAjaxEntry.method) && "GET".equals(mCmbcAjaxEntry.method.toUpperCase())) {
				// GET 请求 , url
				if(mCmbcAjaxEntry.encrypted) {
					res = SecurityManager.getInstance(mActivity.getApplicationContext()).doEncryptGet(mCmbcAjaxEntry.url);
				} else {
					res = NetClient.doGet(mActivity.getApplicationContext(), mCmbcAjaxEntry.url, null); 
				}
			} else {
				// POST 请求 , url, req
				if(mCmbcAjaxEntry.encrypted) {
					res = SecurityManager.getInstance(mActivity.getApplicationContext()).doEncryptPost(mCmbcAjaxEntry.url, mCmbcAjaxEntry.transId, mCmbcAjaxEntry.data);
				} else {
					res = NetClient.doPost(mActivity.getApplicationContext(), mCmbcAjaxEntry.url, mCmbcAjaxEntry.transId, mCmbcAjaxEntry.data);
				}
			}
			
			// A null response is reported with code 100030 and its own message.
			if (res == null || !res.isSuccess()){
				JSONObject json = new JSONObject();
				if(res != null) {
					json.put("code", res.getErrorCode());
					json.put("msg", res.getErrorMsg());
				} else {
					json.put("code", 100030);
					json.put("msg", "response is null");
				}
				
				// 以转义后的 JS 字符串字面量传参
				String js = "javascript:" + mCmbcAjaxEntry.fail + "(" + JSONObject.quote(json.toString()) + ")";

				// Because the JSON is passed through JSONObject.quote, the callback receives a
				// string that it must parse itself.
				JsUtil.executeJSMethod(mActivity, mWebView, js);

				return;
			}

			String rawResult = res.getOutput();

			JSONObject json = res.getJsonResult();
			// If the output is not a JSON object, this throws, and the catch below sends the fail
			// callback instead.
			JSONObject jsonInner = new JSONObject(rawResult);
			json.put("response", jsonInner);

			String js = "javascript:" + mCmbcAjaxEntry.success + "(" + JSONObject.quote(json.toString()) + ")";

			JsUtil.executeJSMethod(mActivity, mWebView, js);
		} catch (Exception e) {
			CMBCLog.e(TAG, e.getMessage(), e);
			BehavioralStatistics.onError(mActivity, e.toString());
			// Building the fail call can itself throw, so it is guarded separately and only
			// logged.
			try {
				JSONObject json = new JSONObject();
				// String.valueOf turns a null message into the text "null" rather than failing.
				json.put("msg", String.valueOf(e.getMessage()));
				String js = "javascript:" + mCmbcAjaxEntry.fail + "(" + JSONObject.quote(json.toString()) + ")";
				JsUtil.executeJSMethod(mActivity, mWebView, js);
			} catch (Exception ex) {
				CMBCLog.e(TAG, ex.getMessage(), ex);
			}
		}
	}
}
