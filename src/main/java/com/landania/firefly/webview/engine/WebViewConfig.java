/*
 * Holds the WebView setup options that FfWebViewManager.initWebView reads, assembled through a
 * fluent Builder. create copies the Builder's clients, callback interface, JavaScript-interface
 * map, activity and cache path into a new config, and throws if no activity was given. Null
 * clients and a null cache path are allowed; the manager then falls back to its own defaults.
 */
package com.landania.firefly.webview.engine;

import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;

/**
 * WebView的初始化参数，由webview管理类管理分发
 * 1. webView 属性
 * 2. 回调接口
 * 3. 自定义的JS交互
 */
public class WebViewConfig {

    public WebViewClient webViewClient;
    public WebChromeClient webChromeClient;
    public WebViewInterface webViewInterface;
    public FragmentActivity activity;
    public HashMap<String, Object> jsMap;
    public String appCachePath;

    public static class Builder {

        private WebViewClient webViewClient;
        private WebChromeClient webChromeClient;
        private WebViewInterface webViewInterface;
        /**
         * Starts empty so addJs works without setJsMap. setJsMap replaces the map, so later addJs
         * calls write into the caller's map.
         */
        private HashMap<String, Object> jsMap = new HashMap<>();
        public FragmentActivity activity;
        public String appCachePath;

        public Builder setWebChromeClient(WebChromeClient webChromeClient) {
            this.webChromeClient = webChromeClient;
            return this;
        }

        public Builder setWebViewClient(WebViewClient webViewClient) {
            this.webViewClient = webViewClient;
            return this;
        }

        public Builder setJsMap(HashMap<String, Object> jsMap) {
            this.jsMap = jsMap;
            return this;
        }

        public Builder setAppCachePath(String appCachePath) {
            this.appCachePath = appCachePath;
            return this;
        }

        public Builder setWebViewInterface(WebViewInterface webViewInterface) {
            this.webViewInterface = webViewInterface;
            return this;
        }

        /**
         * The key becomes the JavaScript interface name; a repeated name overwrites the earlier
         * object.
         */
        public Builder addJs(String jsName, Object jsObj) {
            this.jsMap.put(jsName, jsObj);
            return this;
        }

        public Builder with(FragmentActivity activity) {
            this.activity = activity;
            return this;
        }

        private void applyConfig(WebViewConfig config) {
            // The activity is the only required option, since initWebView uses it for settings,
            // plugins and the default client.
            if (activity == null) {
                throw new RuntimeException("bind activity is null!");
            }
            config.webViewClient = this.webViewClient;
            config.webChromeClient = this.webChromeClient;
            config.webViewInterface = this.webViewInterface;
            // The map is shared, not copied, so addJs calls on the same Builder after create also
            // change this config's map.
            config.jsMap = this.jsMap;
            config.activity = this.activity;
            config.appCachePath = this.appCachePath;
        }

        public WebViewConfig create() {
            WebViewConfig config = new WebViewConfig();
            applyConfig(config);
            return config;
        }
    }
}
