package com.landania.firefly.webview.plugin;

/**
 * webview_config.xml 中的一个插件：服务名、实现类、是否随页面加载创建
 */
public class WebPluginEntry {
    public final String service;
    public final String pluginClass;
    public final boolean onload;

    public WebPluginEntry(String service, String pluginClass, boolean onload) {
        this.service = service;
        this.pluginClass = pluginClass;
        this.onload = onload;
    }
}
