/*
 * Runs a JavaScript string in a WebView on the Activity's UI thread, and does nothing when the
 * activity, view or script is missing. API 19 and above use evaluateJavascript and log the
 * returned value; older versions pass the same string to loadUrl.
 */
package com.landania.firefly.utils;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

public class JsUtil {
	private static final String TAG = JsUtil.class.getSimpleName();
	public static void executeJSMethod(Activity act, final WebView webView, final String executeJsStr) {
		if(act == null  || webView == null || TextUtils.isEmpty(executeJsStr)){
			return ;
		}
		act.runOnUiThread(new Runnable() { 
		  @Override
		  public void run() {
		     if (Build.VERSION.SDK_INT >= 19) {
			    	webView.evaluateJavascript(executeJsStr, new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String value) {
							Log.d(TAG, value);
						}
					});
			    } else {
			    	webView.loadUrl(executeJsStr);
			    }
		  } 
		});
	}
}
