package com.landania.firefly.network;

import android.content.Context;

import com.landania.firefly.utils.RxUtil;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.functions.Consumer;

import org.json.JSONObject;

/**
 * 封装异步请求方法
 */
public class AsyncNetClient {

    private static final String TAG = AsyncNetClient.class.getSimpleName();

    /**
     * form表单异步post
     *
     * @param context
     * @param url
     * @param transId
     * @param params
     * @param callback
     */
    public static void doPost(final Context context, final String url, final String transId, final String params, final Callback callback) {
        // Runs NetClient.doPost on the schedulers from RxUtil.applySchedulers and hands exactly
        // one response to callback. A null result becomes error 100008 and a thrown error becomes
        // 100035, so callers only ever get onResponse.
        Observable.create(new ObservableOnSubscribe<CMBCResponseBase>() {
            @Override
            public void subscribe(ObservableEmitter<CMBCResponseBase> observableEmitter) throws Exception {
                TeslaResponseWithJson responseWithJson = NetClient.doPost(context, url, transId, params);
                if (responseWithJson != null) {
                    observableEmitter.onNext(responseWithJson);
                } else {
                    observableEmitter.onNext(genErrorResponse(context, 100008));
                }
                // Exactly one item is emitted before completion.
                observableEmitter.onComplete();
            }
        })
                .compose(RxUtil.<CMBCResponseBase>applySchedulers())
                .subscribe(new Consumer<CMBCResponseBase>() {

                    @Override
                    public void accept(CMBCResponseBase response) throws Exception {
                        if (callback != null) {
                            callback.onResponse(response);
                        }
                    }
                }, new Consumer<Throwable>() {
                    // Errors are turned into a response with code 100035 rather than passed on, so
                    // the callback never sees the Throwable.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (callback != null) {
                            callback.onResponse(genErrorResponse(context, 100035));
                        }
                    }
                });
    }

    /**
     * JOSN形式，异步post
     *
     * @param context
     * @param url
     * @param transId
     * @param params
     * @param callback
     */
    public static void doPost(final Context context, final String url, final String transId, final JSONObject params, final Callback callback) {
        // Same flow as the form post, with a JSON body.
        Observable.create(new ObservableOnSubscribe<CMBCResponseBase>() {
            @Override
            public void subscribe(ObservableEmitter<CMBCResponseBase> observableEmitter) throws Exception {
                TeslaResponseWithJson responseWithJson = NetClient.doPost(context, url, transId, params);
                if (responseWithJson != null) {
                    observableEmitter.onNext(responseWithJson);
                } else {
                    observableEmitter.onNext(genErrorResponse(context, 100008));
                }
                observableEmitter.onComplete();
            }
        })
                .compose(RxUtil.<CMBCResponseBase>applySchedulers())
                .subscribe(new Consumer<CMBCResponseBase>() {
                    @Override
                    public void accept(CMBCResponseBase response) throws Exception {
                        if (callback != null) {
                            callback.onResponse(response);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (callback != null) {
                            callback.onResponse(genErrorResponse(context, 100035));
                        }
                    }
                });
    }

    /**
     * get方式异步
     *
     * @param context
     * @param url
     * @param callback
     */
    public static void doGet(final Context context, final String url, final Callback callback) {
        // Same flow as the posts: a null result maps to 100008 and a thrown error to 100035.
        Observable.create(new ObservableOnSubscribe<CMBCResponseBase>() {
            @Override
            public void subscribe(ObservableEmitter<CMBCResponseBase> observableEmitter) throws Exception {
                TeslaResponseWithJson responseWithJson = NetClient.doGet(context, url, "");
                if (responseWithJson != null) {
                    observableEmitter.onNext(responseWithJson);
                } else {
                    observableEmitter.onNext(genErrorResponse(context, 100008));
                }
                observableEmitter.onComplete();
            }
        })
                .compose(RxUtil.<CMBCResponseBase>applySchedulers())
                .subscribe(new Consumer<CMBCResponseBase>() {
                    @Override
                    public void accept(CMBCResponseBase response) throws Exception {
                        if (callback != null) {
                            callback.onResponse(response);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (callback != null) {
                            callback.onResponse(genErrorResponse(context, 100035));
                        }
                    }
                });
    }

    /**
     * Builds a plain CMBCResponseBase that holds only the code and the message from NetError. It
     * is not a TeslaResponseWithJson, so receivers must check the type before casting.
     */
    private static CMBCResponseBase genErrorResponse(Context context, int errorCode) {
        CMBCResponseBase response = new CMBCResponseBase();
        response.setErrorCode(errorCode);//默认错误码
        response.setErrorMsg(NetError.getErrorMsg(context, errorCode));//默认错误信息
        return response;
    }

    /**
     * Called for both success and failure; there is no separate error method.
     */
    public interface Callback {
        void onResponse(CMBCResponseBase response);
    }
}
