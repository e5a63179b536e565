package com.landania.firefly.plugin;

/**
 * plugin 下载接口
 */
public interface FwPluginDownloadListener {
    /**
     * 下载webPlugin进度回调
     * @param pluginName 当前webPlugin名字
     * @param progress webPlugin下载进度
     */
    void onProgress(String pluginName, int progress);
}
