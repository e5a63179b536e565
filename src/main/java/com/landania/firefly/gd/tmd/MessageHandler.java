package com.landania.firefly.gd.tmd;

import android.annotation.SuppressLint;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

/**
 * 网页内的行为统计：以 JS 对象 "UmsAgent" 注册到 WebView，页面可上报事件和页面访问
 */
public class MessageHandler {
    public static final String JS_NAME = "UmsAgent";
    private final FragmentActivity mActivity;

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public MessageHandler(FragmentActivity activity, WebView webView) {
        mActivity = activity;
        if (webView != null) {
            // Scripts in any page this WebView loads can call it as UmsAgent. A null WebView means
            // nothing is registered.
            webView.addJavascriptInterface(this, JS_NAME);
        }
    }

    /**
     * The annotation is required for JavaScript to see the method. Calls arrive on a WebView
     * thread, not the main thread.
     */
    @JavascriptInterface
    public void onEvent(String eventId) {
        UmsAgent.onEvent(mActivity, eventId);
    }

    @JavascriptInterface
    public void postWebPage(String url, String appType) {
        UmsAgent.postWebPage(url, appType);
    }
}
