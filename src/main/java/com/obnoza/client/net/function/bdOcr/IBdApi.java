/*
 * Retrofit description of two form-encoded POST requests, each tagged with a baseUrl header valued
 * bd. Retrofit turns each map into form fields and rejects a null map or a null entry. In
 * recognise, a null repToken leaves out the access_token query parameter.
 */
package com.obnoza.client.net.function.bdOcr;

import com.google.gson.JsonObject;
import com.obnoza.client.bean.bd.BdVehicleCertificate;

import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

public interface IBdApi {


    //车辆证照
    @Headers("baseUrl:bd")
    @FormUrlEncoded
    @POST("vehicle_certificate")
    Observable<BdVehicleCertificate> vehicleCertificate(@FieldMap Map<String, String> map);

    //证照识别，access_token 作为查询参数
    @FormUrlEncoded
    @Headers({"baseUrl:bd", "Content-Type:application/x-www-form-urlencoded; charset=utf-8"})
    @POST("rest/2.0/solution/v1/iocr/recognise?")
    Observable<JsonObject> recognise
            (
                    @FieldMap Map<String, String> image,
                    @Query("access_token") String repToken
            );


}
