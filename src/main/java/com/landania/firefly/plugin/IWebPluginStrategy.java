package com.landania.firefly.plugin;

import android.webkit.WebResourceResponse;

import java.util.Map;

/**
 * Resolves web plugin URLs and resources to their cached copies. It also holds WebPluginInfo
 * entries: they are added by url and removed by id.
 */
public interface IWebPluginStrategy {

    /**
     * 根据 pluginId 返回其内容
     *
     * @param pluginId
     */
    public WebPluginInfo getInfo(String pluginId);

    /**
     * 根据 mini 地址返回 mini 缓存路径
     *
     * @param url
     * @param currUrl
     */
    public String transferUrl(String url, String currUrl);

    String rewriteUrl(String url);

    /**
     * 根据 mini 地址返回 mini 缓存路径
     *
     * @param url
     * @param pluginId
     */
    public WebResourceResponse transferWebResource(String url, String pluginId);

    public void addWebPluginInfo(String url, WebPluginInfo info);

    public void removeWebPluginInfo(String id);

    public Map<String, WebPluginInfo> getAllWebPluginInfo();
}
