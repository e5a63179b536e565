package com.landania.firefly.download;

import okhttp3.Headers;

/**
 * 下载过程中回调
 */
public interface DownloadListener {

    /**
     * 下载成功
     * 
     * @param url
     * @param filePath
     */
    void onSuccess(String url, String filePath, Headers headers);


    /**
     * 失败回调
     * 
     * @param url
     */
    void onFailed(String url, int responseCode);


    /**
     * 暂停
     * 
     * @param url
     */
    void onPaused(String url);


    /**
     * 进度回调
     * 
     * @param url
     * @param progress
     *            [0 , 100]
     */
    void onProgress(String url, int progress);


    /**
     * 多次点击
     * 
     */
    void onMultipled(String url);
}
