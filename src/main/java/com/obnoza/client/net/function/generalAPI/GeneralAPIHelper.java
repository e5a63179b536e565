/*
 * Entry point for the general API: microAppRole takes the Retrofit observable from the
 * GeneralAPIImpl singleton and hands it, with the caller's subscriber, to SubscribeUtil, which
 * starts the request.
 */
package com.obnoza.client.net.function.generalAPI;

import com.obnoza.client.net.utils.SubscribeUtil;

import okhttp3.ResponseBody;

import rx.Observable;
import rx.Subscriber;

/**
 * 对外的单例生成类
 */

public class GeneralAPIHelper {

    //单例模式
    private static GeneralAPIHelper mInstance = null;

    //单例模式
    public static GeneralAPIHelper getIns(){
        if(mInstance==null){
            synchronized (GeneralAPIHelper.class){
                if(mInstance==null){
                    mInstance = new GeneralAPIHelper();
                }
            }
        }
        return mInstance;
    }

    /**
     * The subscriber gets the raw response body, unparsed.
     */
    public void microAppRole(Subscriber<ResponseBody> subscriber) {
        Observable<ResponseBody> observable = GeneralAPIImpl.getIns().microappRole();
        SubscribeUtil.subscribe(observable,subscriber);
    }
}
