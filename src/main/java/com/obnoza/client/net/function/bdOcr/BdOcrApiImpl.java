/*
 * Puts the Retrofit-generated IBdApi proxy behind a lazily created singleton, so every call shares
 * one proxy. Each method passes its arguments through unchanged and returns the proxy's
 * Observable, which sends nothing until it is subscribed.
 */
package com.obnoza.client.net.function.bdOcr;

import com.google.gson.JsonObject;
import com.obnoza.client.bean.bd.BdVehicleCertificate;
import com.obnoza.client.net.retrofit.RetrofitHelper;

import java.util.Map;

import retrofit2.Retrofit;

import rx.Observable;

public class BdOcrApiImpl implements IBdApi {

    private static BdOcrApiImpl mInstance;
    private final Retrofit mBaseRetrofit;
    private final IBdApi mIBdAPI;

    public BdOcrApiImpl() {
        // The proxy is built once from the base Retrofit, so that client's settings apply to both
        // requests.
        mBaseRetrofit = RetrofitHelper.getIns().getBaseRetrofit();
        mIBdAPI = mBaseRetrofit.create(IBdApi.class);
    }

    /**
     * The first call builds the instance, and later calls return that same one.
     */
    public static BdOcrApiImpl getIns() {
        if (mInstance == null) {
            synchronized (BdOcrApiImpl.class) {
                if (mInstance == null) {
                    mInstance = new BdOcrApiImpl();
                }
            }
        }

        return mInstance;
    }

    @Override
    public Observable<BdVehicleCertificate> vehicleCertificate(Map<String, String> map) {
        return mIBdAPI.vehicleCertificate(map);
    }

    @Override
    public Observable<JsonObject> recognise(Map<String, String> hashMap, String repToken) {
        return mIBdAPI.recognise(hashMap, repToken);
    }
}
