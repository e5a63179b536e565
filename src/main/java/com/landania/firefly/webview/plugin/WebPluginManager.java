package com.landania.firefly.webview.plugin;

import android.annotation.SuppressLint;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.landania.firefly.utils.CMBCLog;
import com.landania.firefly.utils.JsUtil;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 网页插件注册表：以 JS 对象 "FfWebPlugin" 注册到 WebView。
 * 页面调用 FfWebPlugin.exec(service, action, args, callback)，按服务名创建（或复用）插件类的实例，
 * 调用其 public String execute(String action, String args)，结果以 callback(true|false, 结果或错误信息) 回调页面。
 * 插件类有 (WebPluginInterfaceImpl) 或无参构造函数。
 */
public class WebPluginManager {
    public static final String JS_NAME = "FfWebPlugin";
    private static final String TAG = WebPluginManager.class.getSimpleName();

    private final WebPluginInterfaceImpl mInterface;
    private final WebView mWebView;
    private final Map<String, WebPluginEntry> mEntries = new HashMap<String, WebPluginEntry>();
    private final Map<String, Object> mPlugins = new HashMap<String, Object>();

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public WebPluginManager(WebPluginInterfaceImpl iface, WebView webView, List<WebPluginEntry> entries) {
        mInterface = iface;
        mWebView = webView;
        if (entries != null) {
            for (WebPluginEntry entry : entries) {
                mEntries.put(entry.service, entry);
                if (entry.onload) {
                    getPlugin(entry.service);
                }
            }
        }
        if (webView != null) {
            webView.addJavascriptInterface(this, JS_NAME);
        }
    }

    /** 服务对应的插件实例；没有此服务或无法创建时为 null */
    public synchronized Object getPlugin(String service) {
        Object plugin = mPlugins.get(service);
        WebPluginEntry entry = mEntries.get(service);
        if (plugin == null && entry != null) {
            try {
                Class<?> clz = Class.forName(entry.pluginClass);
                try {
                    plugin = clz.getConstructor(WebPluginInterfaceImpl.class).newInstance(mInterface);
                } catch (NoSuchMethodException e) {
                    plugin = clz.newInstance();
                }
                mPlugins.put(service, plugin);
            } catch (Exception e) {
                CMBCLog.e(TAG, e.getMessage(), e);
            }
        }
        return plugin;
    }

    @JavascriptInterface
    public void exec(String service, String action, String args, String callback) {
        Object plugin = getPlugin(service);
        if (plugin == null) {
            sendResult(callback, false, "no such service: " + service);
            return;
        }
        try {
            Object result = plugin.getClass().getMethod("execute", String.class, String.class)
                    .invoke(plugin, action, args);
            sendResult(callback, true, result == null ? "" : String.valueOf(result));
        } catch (java.lang.reflect.InvocationTargetException e) {
            sendResult(callback, false, String.valueOf(e.getCause()));
        } catch (Exception e) {
            sendResult(callback, false, e.toString());
        }
    }

    public void sendResult(String callback, boolean success, String message) {
        if (callback == null || callback.isEmpty() || mInterface == null) {
            return;
        }
        JsUtil.executeJSMethod(mInterface.getActivity(), mWebView,
                "javascript:" + callback + "(" + success + "," + JSONObject.quote(message) + ")");
    }
}
