package com.obnoza.client.net.utils;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 网络请求在 io 线程执行，结果回到主线程
 */
public class SubscribeUtil {

    public static <T> void subscribe(Observable<T> observable, Subscriber<? super T> subscriber) {
        // The work runs on the io pool and every subscriber callback runs on the main thread, so
        // callbacks may touch views.
        observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }
}
