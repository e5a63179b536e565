/*
 * Turns an RxJava Subscriber into two callbacks: each emitted item goes to onSuc, and any error is
 * wrapped in CusNetThrowable and passed to onFailed. Completion does nothing.
 */
package com.obnoza.client.net.retrofit.callback;

import rx.Subscriber;

/**
 * desc: 自定义 xSub（Subscriber 的扩展）
 */
public abstract class CusSub<T> extends Subscriber<T> {

    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(Throwable throwable) {
        CusNetThrowable cusNetThrowable = new CusNetThrowable(throwable);
        onFailed(cusNetThrowable);
    }

    @Override
    public void onNext(T t) {
        onSuc(t);
    }

    public abstract void onSuc(T t);

    public abstract void onFailed(CusNetThrowable cusNetThrowable);

}
