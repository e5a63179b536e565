/*
 * Front door for file downloads and upgrade checks. A file download builds the target File and
 * wraps it, together with the status callback, in a DownloadCallback handed to
 * RetrofitHelper.download, so results arrive as onSuc or onFail. Each upgrade check gets an
 * Observable from the DownloadAPIImpl singleton and passes it, with the caller's Subscriber, to
 * SubscribeUtil.subscribe.
 */
package com.obnoza.client.net.function.download;

import com.obnoza.client.bean.download.AppUpgrade;
import com.obnoza.client.bean.download.AppUpgradeParam;
import com.obnoza.client.bean.download.WgtAppUpgrade;
import com.obnoza.client.bean.download.WgtAppUpgradeParam;
import com.obnoza.client.net.function.download.callback.DownloadCallback;
import com.obnoza.client.net.function.download.callback.IDownloadStatusCb;
import com.obnoza.client.net.retrofit.RetrofitHelper;
import com.obnoza.client.net.utils.SubscribeUtil;

import java.io.File;

import rx.Subscriber;

public class DownloadAPIHelper {

    private static final String TAG = "DownloadAPIHelper";
    private static DownloadAPIHelper mInstance;

    /**
     * Creates the shared instance lazily; it carries no per-download state, since every call
     * builds its own callback.
     */
    public static DownloadAPIHelper getIns() {
        if (mInstance == null) {
            synchronized (DownloadAPIHelper.class) {
                if (mInstance == null) {
                    mInstance = new DownloadAPIHelper();
                }
            }
        }

        return mInstance;
    }

    /**
     * 下载网络文件
     *
     * @param netPath         网络path
     * @param localFolderPath 本地存放文件的folder
     * @param fileName        存放到本地的文件名
     * @param callback        回调
     */
    public void downloadOneFile(final String netPath,
                                final String localFolderPath,
                                final String fileName,
                                final IDownloadStatusCb callback) {
        // Joins folder and name, e.g. folder /data/x and name a.wgt give /data/x/a.wgt. The folder
        // must already exist, because the later write opens this path without creating
        // directories.
        final File localFile = new File(localFolderPath, fileName);
        downloadOneFile(netPath, localFile, callback);
    }

    /**
     * 下载网络文件
     * @param netPath 网络path
     * @param localFile 存放到本地的文件
     * @param callback 回调
     */
    public void downloadOneFile(final String netPath,
                                final File localFile,
                                final IDownloadStatusCb callback) {
        // DownloadCallback is built here on the calling thread, and its Handler binds to that
        // thread's Looper. This call must therefore run on a thread with a Looper, and onSuc or
        // onFail are delivered on that thread.
        RetrofitHelper.getIns().download(netPath, new DownloadCallback(localFile, callback));
    }


    /**
     * 小程序更新 包安装文件
     *
     * @param data     更新请求参数
     * @param callback 回调
     */
    public void microAppUpgrade(final WgtAppUpgradeParam data, Subscriber<WgtAppUpgrade> callback) {
        // data is sent as the request body of the wgt upgrade POST.
        SubscribeUtil.subscribe(DownloadAPIImpl.getIns().wgtAppUpgrade(data), callback);
    }

    /**
     * 主应用程序的更新
     *
     * @param data     更新请求参数
     * @param callback 回调
     */
    public void appUpgrade(final AppUpgradeParam data, Subscriber<AppUpgrade> callback) {
        // data is sent as the request body of the app upgrade POST.
        SubscribeUtil.subscribe(DownloadAPIImpl.getIns().appUpgrade(data), callback);
    }
}
