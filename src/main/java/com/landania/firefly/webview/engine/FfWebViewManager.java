/*
 * Sets up a WebView from a WebViewConfig and keeps per-page helpers for it: an activity-result
 * listener, a shake listener, an upload listener and a WebPluginManager built from the
 * webview_config plugin list. initWebView must run first, because it stores the activity and
 * interface that the shake listener, the plugin setup and the getters rely on. It applies settings
 * and the user agent, installs the config's clients or the FfWebViewClient and FfWebChromeClient
 * defaults, then registers plugins and extra JavaScript interfaces. destroy tears down the WebView
 * and drops the held objects. The static syncCookies copies OkHttp cookies into the WebView
 * CookieManager.
 */
package com.landania.firefly.webview.engine;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.landania.firefly.AppConfigManager;
import com.landania.firefly.AppManager;
import com.landania.firefly.FwConstants;
import com.landania.firefly.config.GlobalConfig;
import com.landania.firefly.gd.tmd.MessageHandler;
import com.landania.firefly.network.OkHttpClientFactory;
import com.landania.firefly.sensor.ShakeListener;
import com.landania.firefly.upload.UploadListener;
import com.landania.firefly.utils.AndroidUtil;
import com.landania.firefly.utils.CMBCLog;
import com.landania.firefly.webview.CmbcWebView;
import com.landania.firefly.webview.plugin.WebPluginConfigXmlParser;
import com.landania.firefly.webview.plugin.WebPluginEntry;
import com.landania.firefly.webview.plugin.WebPluginInterfaceImpl;
import com.landania.firefly.webview.plugin.WebPluginManager;

import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Cookie;

public class FfWebViewManager {

    private final static String TAG = FfWebViewManager.class.getSimpleName();
    /**
     * Set by initWebView and cleared by destroy; settings, plugin parsing and setShakeListener all
     * read it.
     */
    private FragmentActivity mAct;
    private UploadListener mUpload;
    private ShakeListener mShaker;
    private WebPluginManager mPluginManager;
    private WebViewInterface mWebViewInterface;
    private ActivityResultListener mActivityResultListener;
    private WebPluginInterfaceImpl mWebPluginInterface;

    public ActivityResultListener getActivityResultListener() {
        return mActivityResultListener;
    }

    /**
     * Single slot: a new listener replaces any earlier one, unlike the shake and upload setters,
     * which keep the first.
     */
    public void setActivityResultListener(ActivityResultListener mActivityResultListener) {
        this.mActivityResultListener = mActivityResultListener;
    }

    public void removeActivityResultListener() {
        if (mActivityResultListener != null) {
            mActivityResultListener = null;
        }
    }

    /**
     * config must not be null, and its activity is used at once for GlobalConfig, the cache path,
     * the user agent and the default client. A config made through Builder.create always has one.
     */
    public void initWebView(WebView webView, WebViewConfig config) {
        mWebViewInterface = config.webViewInterface;
        mAct = config.activity;

        CmbcWebView.enableCrossDomain(webView);

        WebSettings settings = webView.getSettings();
        settings.setGeolocationEnabled(true);
        settings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= 21) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);//使HTTP和HTTPS混合问题
        }
        settings.setLoadWithOverviewMode(true);
        settings.setDisplayZoomControls(false);

        settings.setAllowFileAccess(true);

        if (Build.VERSION.SDK_INT >= 16) {
            settings.setAllowContentAccess(true);
            settings.setAllowFileAccessFromFileURLs(true);
            settings.setAllowUniversalAccessFromFileURLs(true);

        }


        // cache_enable defaults to true when GlobalConfig has no value. It switches DOM storage,
        // the app cache, the database and the cache mode together.
        boolean cache_enable = GlobalConfig.getInstance(mAct).getBoolean("cache_enable", true);
        settings.setDomStorageEnabled(cache_enable);
        settings.setAppCacheEnabled(cache_enable);
        String cacheDirPath = FwConstants.getWebViewCachePath(mAct);
        // A non-empty config.appCachePath overrides the FwConstants default. The path is used for
        // the app cache and the geolocation database only when caching is on.
        if (!TextUtils.isEmpty(config.appCachePath)) {
            cacheDirPath = config.appCachePath;
        }
        if (cache_enable) {
            /**
             设置缓存模式
             */
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);

            settings.setAppCachePath(cacheDirPath);
            // 8 * 1024 * 1024 = 8,388,608 bytes, an 8 MB app cache cap.
            settings.setAppCacheMaxSize(8 * 1024 * 1024);
            settings.setDatabaseEnabled(cache_enable);
            settings.setGeolocationDatabasePath(cacheDirPath);
        } else {
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        // Appends two spaces, "language:" and the app language, plus ";requestByNative" when the
        // FwConstants flag is set. Because it appends to the current string, running initWebView
        // twice on one WebView appends twice.
        if (FwConstants.sIsSetRequestByNative) {
            settings.setUserAgentString(settings.getUserAgentString() + "  language:" + AppManager.getInstance(mAct).getLanguage() + ";requestByNative");
        } else {
            settings.setUserAgentString(settings.getUserAgentString() + "  language:" + AppManager.getInstance(mAct).getLanguage());
        }

        checkCompatibility(webView);

        // The default FfWebViewClient is built from mWebViewInterface, and its constructor throws
        // if that interface or its getWebViewManager() is null. A config without its own client
        // must therefore supply both.
        if (config.webViewClient == null) {
            webView.setWebViewClient(new FfWebViewClient(mAct, mWebViewInterface));
        } else {
            webView.setWebViewClient(config.webViewClient);
        }
        new MessageHandler(mAct, webView);
        if (config.webChromeClient == null) {
            webView.setWebChromeClient(new FfWebChromeClient(mWebViewInterface));
        } else {
            webView.setWebChromeClient(config.webChromeClient);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // setWebContentsDebuggingEnabled is process-wide, so this flag governs every WebView
            // in the app, not only this one.
            WebView.setWebContentsDebuggingEnabled(AppConfigManager.sIsWebViewDebuggable);
        }


        initWebPlugin(webView, config);
        initExtraJs(webView, config);

    }

    /**
     * Wide viewport, zoom support and built-in zoom controls move together. A null webView does
     * nothing, and exceptions from the settings calls are logged and swallowed.
     */
    public void setSupportZoom(WebView webView, boolean isSupport) {
        if (webView != null) {
            if (isSupport) {
                try {
                    WebSettings webSettings = webView.getSettings();
                    webSettings.setUseWideViewPort(true);
                    webSettings.setSupportZoom(true);
                    webSettings.setBuiltInZoomControls(true);
                } catch (Exception ex) {
                    CMBCLog.e(TAG, ex.getMessage(), ex);
                }
            } else {
                try {
                    WebSettings webSettings = webView.getSettings();
                    webSettings.setUseWideViewPort(false);
                    webSettings.setSupportZoom(false);
                    webSettings.setBuiltInZoomControls(false);
                } catch (Exception ex) {
                    CMBCLog.e(TAG, ex.getMessage(), ex);
                }
            }
        }
    }

    private void initWebPlugin(WebView webView, WebViewConfig config) {
        /**
         * 真正的 插件获取的  mPlugins
         */
        WebPluginConfigXmlParser parser = new WebPluginConfigXmlParser();
        // Parsed with mAct, so initWebView must have stored the activity first.
        parser.parse(mAct, "webview_config");
        List<WebPluginEntry> pluginEntries = parser.getWebPluginEntries();
        // Without an activity no new plugin interface or manager is made, so any earlier plugin
        // objects are kept, or none exist.
        if (config.activity != null) {
            mWebPluginInterface = new WebPluginInterfaceImpl(config.activity);
        }
        if (mWebPluginInterface != null) {
            mPluginManager = new WebPluginManager(mWebPluginInterface, webView, pluginEntries);
        }
    }

    private void checkCompatibility(WebView mWebView) {
        // The cache is cleared only below SDK 19 and only when the manufacturer string is exactly
        // "samsung". clearCache(false) clears the in-memory cache but keeps disk files.
        if (AndroidUtil.getSDKVersion() < 19) {
            if ("samsung".equals(Build.MANUFACTURER) && mWebView != null) {
                CMBCLog.d(TAG, "checkCompatibility");
                mWebView.clearCache(false);
            }
        }
    }

    /**
     * 对添加的js 接口同意进行处理,方便后期的管理
     */
    private void initExtraJs(WebView webView, WebViewConfig config) {
        if (null == webView) {
            return;
        }

        if (null == config) {
            return;
        }

        Map<String, Object> jsMap = config.jsMap;
        // Each entry is exposed to page JavaScript under its key as the interface name. A null or
        // empty map adds nothing; with the Builder the map is null only after setJsMap(null).
        if (jsMap != null && jsMap.size() > 0) {
            Set<Map.Entry<String, Object>> jsItems = jsMap.entrySet();
            for (Map.Entry<String, Object> item : jsItems) {
                webView.addJavascriptInterface(item.getValue(), item.getKey());
            }
        }

    }

    public WebViewInterface getWebViewInterface() {
        return mWebViewInterface;
    }

    public WebPluginManager getWebPluginManager() {
        return mPluginManager;
    }

    public WebPluginInterfaceImpl getWebPluginInterface() {
        return mWebPluginInterface;
    }

    public void removeShakeListener() {
        if (mShaker != null) {
            mShaker.stop();
            mShaker = null;
        }
    }

    public void setShakeListener(ShakeListener.OnShakeListener listener) {
        // Only the first listener is kept; later calls are ignored until removeShakeListener stops
        // and clears the current one. The ShakeListener is built with mAct, so call this after
        // initWebView.
        if (mShaker == null) {
            mShaker = new ShakeListener(mAct);
            mShaker.setOnShakeListener(listener);
        }
    }

    public ShakeListener getShakeListener() {
        return mShaker;
    }

    public void removeUploadListener() {
        if (mUpload != null) {
            mUpload = null;
        }
    }

    public void setUploadListener(UploadListener listener) {
        // A listener already set is not replaced; call removeUploadListener first to switch.
        if (mUpload == null) {
            mUpload = listener;
        }
    }

    public UploadListener getUploadListener() {
        return mUpload;
    }

    public static void syncCookies(Context context) {
        syncCookies(context, true);
    }

    public static void syncCookies(Context context, boolean isClearOldCookie) {
        // Does nothing when the new cookie sync strategy flag is set. Otherwise it clears all and
        // session cookies from the WebView store by default, then writes each OkHttp cookie under
        // its domain, using the cookie's toString() as the header value. For example, two cookies
        // for one domain give two setCookie calls for that domain.
        if (AppConfigManager.sIsUseNewCookieSyncStrategy) {
            return;
        }
        // createInstance must run before the CookieSyncManager.getInstance() call at the end,
        // which throws IllegalStateException when no instance exists.
        CookieSyncManager.createInstance(context);
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        if (isClearOldCookie) {
            cm.removeAllCookie();
            cm.removeSessionCookie();
        }
        List<Cookie> lst = OkHttpClientFactory.getInstance(context).getAllCookies();
        // A null or empty cookie list still leads to a sync, so with clearing on, the WebView
        // store simply ends up empty.
        if (lst != null && lst.size() > 0) {
            for (Cookie cookie : lst) {
                CMBCLog.d(TAG, "设置cookie：" + cookie.domain() + " : " + cookie.name());
                cm.setCookie(cookie.domain(), cookie.toString());
            }
        }
        CookieSyncManager.getInstance().sync();
    }

    public void destroy(WebView webView) {
        if (webView != null) {
            // The parent is cast to ViewGroup and the WebView detached before loading is stopped,
            // JavaScript disabled, and history, child views and the WebView itself released.
            ViewParent parent = webView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView.stopLoading();
            webView.getSettings().setJavaScriptEnabled(false);
            webView.clearHistory();
            webView.removeAllViews();
            webView.destroy();
        }
        // After destroy the manager holds no activity, plugin objects or listeners, so initWebView
        // must run again before reuse; mWebViewInterface is kept.
        mPluginManager = null;
        mWebPluginInterface = null;
        mActivityResultListener = null;
        mAct = null;
        // Stops the shake sensor listener before dropping it, rather than only nulling the field.
        removeShakeListener();
        mUpload = null;

    }

    /**
     * ActivityResult的监听接口
     */
    public interface ActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
