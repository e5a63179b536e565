/*
 * Callback receiving a total length, a completed read size and a finished flag.
 */
package com.obnoza.client.net.retrofit.download;

/**
 * desc: 下载进度监听器
 */
public interface IDownloadProgressListener {

    void update(long allLength, long completeReadSize, boolean isOver);
}
