/*
 * On API levels below 16, registers http and https as local schemes on a WebView through
 * reflection on its hidden internals. On later levels, or for a null view, it does nothing.
 */
package com.landania.firefly.webview;

import android.os.Build;
import android.webkit.WebView;

import com.landania.firefly.utils.CMBCLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class CmbcWebView {

	private static final String TAG = "CmbcWebView";
	
	public static void enableCrossDomain( WebView webview ) {
		if(webview == null) {
			return;
		}
		
		// 通过反射将 http/https 注册为本地 scheme，以允许跨域访问
		if(Build.VERSION.SDK_INT < 16) {
			try {
				Class<?> clazz = WebView.class;
				Field webViewCoreField = clazz.getDeclaredField("mWebViewCore");					
				webViewCoreField.setAccessible( true );		
				// A missing field, a null core object or a missing method throws here, and the
				// error is only logged.
				Object webViewCoreObj = webViewCoreField.get( webview );
				
				clazz = webViewCoreObj.getClass();
				Method method = clazz.getDeclaredMethod( "nativeRegisterURLSchemeAsLocal", String.class );		
				method.setAccessible( true );
				method.invoke( webViewCoreObj, "http" );
				method.invoke( webViewCoreObj, "https" );			
			} catch (Exception e) {
				CMBCLog.e(TAG, e.getMessage(), e);
			}
		}
	}
}
