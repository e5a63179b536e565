/*
 * Singleton that binds IGeneralAPI to the shared base Retrofit and forwards each call to the
 * generated proxy.
 */
package com.obnoza.client.net.function.generalAPI;

import com.obnoza.client.net.retrofit.RetrofitHelper;

import okhttp3.ResponseBody;

import retrofit2.Retrofit;

import rx.Observable;

/**
 * 通用接口实现类
 */

public class GeneralAPIImpl implements IGeneralAPI {
    //单例模式
    private static GeneralAPIImpl mInstance = null;
    //单例模式
    public static GeneralAPIImpl getIns(){
        if(mInstance==null){
            synchronized (GeneralAPIImpl.class){
                if(mInstance==null){
                    mInstance = new GeneralAPIImpl();
                }
            }
        }
        return mInstance;
    }

    private final IGeneralAPI mIGeneralAPI;
    /**
     * Building the first instance also triggers the lazy creation of the base Retrofit in
     * RetrofitHelper.
     */
    public GeneralAPIImpl() {
        Retrofit baseRetrofit = RetrofitHelper.getIns().getBaseRetrofit();
        mIGeneralAPI = baseRetrofit.create(IGeneralAPI.class);
    }

    @Override
    public Observable<ResponseBody> microappRole() {
        // Returns a cold observable, so no request runs until something subscribes.
        return mIGeneralAPI.microappRole();
    }

}
