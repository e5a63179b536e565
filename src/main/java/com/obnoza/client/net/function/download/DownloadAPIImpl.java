/*
 * Wraps IDownloadAPI proxies. A proxy built from the base Retrofit serves the two upgrade
 * requests. The two-argument download instead asks RetrofitHelper for a download Retrofit bound to
 * the given progress listener on every call, so each download reports to the listener passed with
 * it.
 */
package com.obnoza.client.net.function.download;

import com.obnoza.client.bean.download.AppUpgrade;
import com.obnoza.client.bean.download.AppUpgradeParam;
import com.obnoza.client.bean.download.WgtAppUpgrade;
import com.obnoza.client.bean.download.WgtAppUpgradeParam;
import com.obnoza.client.net.retrofit.RetrofitHelper;
import com.obnoza.client.net.retrofit.download.IDownloadProgressListener;

import okhttp3.ResponseBody;

import retrofit2.Retrofit;

import rx.Observable;

public class DownloadAPIImpl implements IDownloadAPI{

    private static DownloadAPIImpl mInstance;
    private final IDownloadAPI mIDownloadAPI;

    public DownloadAPIImpl() {
        // Built once per instance from the base Retrofit; both upgrade calls reuse this proxy.
        Retrofit baseRetrofit = RetrofitHelper.getIns().getBaseRetrofit();
        mIDownloadAPI = baseRetrofit.create(IDownloadAPI.class);
    }

    public static DownloadAPIImpl getIns() {
        if (mInstance == null) {
            synchronized (DownloadAPIImpl.class) {
                if (mInstance == null) {
                    mInstance = new DownloadAPIImpl();
                }
            }
        }

        return mInstance;
    }

    @Override
    public Observable<ResponseBody> download(String uniAppWgtPathName) {
        return null;
    }

    /**
     * 通过给出的 retrofit 进行下载
     * @param path 下载 网络path
     * @param iDownloadBack 下载进度 回调
     * @return 下载响应
     */
    public Observable<ResponseBody> download(
            String path,
            IDownloadProgressListener iDownloadBack) {

        // A Retrofit is requested with this call's listener and a fresh proxy is made from it, so
        // progress goes to the listener given for this path.
        Retrofit downloadRetrofit =  RetrofitHelper.getIns().getDownloadRetrofit(iDownloadBack);
        IDownloadAPI iDownloadAPI = downloadRetrofit.create(IDownloadAPI.class);
        // Returns a cold Observable; nothing is fetched until a subscriber attaches.
        return iDownloadAPI.download(path);
    }

    @Override
    public Observable<WgtAppUpgrade> wgtAppUpgrade(WgtAppUpgradeParam data) {
        // Forwarded unchanged; the proxy serializes data as the POST body.
        return mIDownloadAPI.wgtAppUpgrade(data);
    }

    @Override
    public Observable<AppUpgrade> appUpgrade(AppUpgradeParam data) {
        return mIDownloadAPI.appUpgrade(data);
    }
}
