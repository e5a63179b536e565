/*
 * Retrofit interface for the download service: a POST to a URL given at call time that returns the
 * raw body, and two upgrade checks that post their parameter object as the body. The upgrade paths
 * start with a slash, so Retrofit resolves them from the host root and drops any path part of the
 * base URL.
 */
package com.obnoza.client.net.function.download;

import com.obnoza.client.bean.download.AppUpgrade;
import com.obnoza.client.bean.download.AppUpgradeParam;
import com.obnoza.client.bean.download.WgtAppUpgrade;
import com.obnoza.client.bean.download.WgtAppUpgradeParam;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

import rx.Observable;

/**
 * 下载有关的API
 */

public interface IDownloadAPI {

    @POST()
    Observable<ResponseBody> download(@Url String fileUrl);


    @POST("/mobile/pub/wgt/upgrade")
    Observable<WgtAppUpgrade> wgtAppUpgrade(@Body WgtAppUpgradeParam data);


    /**
     * 主应用程序的更新
     * @param data 更新请求参数
     * @return 更新信息
     */
    @POST("/mobile/pub/app/upgrade")
    Observable<AppUpgrade> appUpgrade(@Body AppUpgradeParam data);

}
