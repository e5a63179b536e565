package com.obnoza.client.work.helper.downloadOperate;

/**
 * desc: wgt 的下载释放结束之后的回调
 */
public interface IDownloadWgtCallback {
    /**
     * Also called after failures, so it does not mean an update was installed.
     */
    void onCall(); //下载结束后的处理
}
