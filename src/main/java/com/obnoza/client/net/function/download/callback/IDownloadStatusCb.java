/*
 * Receives a download's outcome on the thread whose Looper built the DownloadCallback.
 */
package com.obnoza.client.net.function.download.callback;

public interface IDownloadStatusCb {
    void onFail();//下载失败
    void onSuc();//下载成功
}
