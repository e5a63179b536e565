/*
 * Retrofit declaration of one GET endpoint whose reply is returned unparsed as a ResponseBody.
 */
package com.obnoza.client.net.function.generalAPI;

import okhttp3.ResponseBody;

import retrofit2.http.GET;

import rx.Observable;

/**
 * 通用接口
 */

public interface IGeneralAPI {

    @GET("/mobile/api/microapp/role")
    public Observable<ResponseBody>microappRole();

}
