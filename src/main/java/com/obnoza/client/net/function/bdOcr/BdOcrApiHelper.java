/*
 * Entry point for the two OCR requests. Each method takes the cold Observable from the
 * BdOcrApiImpl singleton, runs the request on the io scheduler and delivers the result to the
 * subscriber on the Android main thread. Nothing is returned, so a caller cancels by unsubscribing
 * the Subscriber it passed in.
 */
package com.obnoza.client.net.function.bdOcr;

import java.util.Map;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class BdOcrApiHelper {

    private static BdOcrApiHelper mInstance;

    /**
     * Creates the shared instance on first use; the helper keeps no per-call state.
     */
    public static BdOcrApiHelper getIns() {
        if (mInstance == null) {
            synchronized (BdOcrApiHelper.class) {
                if (mInstance == null) {
                    mInstance = new BdOcrApiHelper();
                }
            }
        }

        return mInstance;
    }

    /**
     * The form fields in paramMap become the POST body, and subscribing here starts the request.
     */
    public void getVehicleCertificate(Map<String, String> paramMap, Subscriber subscriber) {
        BdOcrApiImpl.getIns().vehicleCertificate(paramMap)
                .subscribeOn(Schedulers.io()) // 请求在新的线程中执行
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * repToken goes into the access_token query parameter, while paramMap becomes the form body.
     */
    public void getRecognise(Map<String, String> paramMap, String repToken, Subscriber subscriber) {
        BdOcrApiImpl.getIns().recognise(paramMap, repToken)
                .subscribeOn(Schedulers.io()) // 请求在新的线程中执行
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

}
