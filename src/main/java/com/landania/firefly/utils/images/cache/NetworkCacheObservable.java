/*
 * A network layer that downloads an image over HTTP and decodes the response stream into a bitmap.
 * The OkHttp client is chosen from ImageLoader's network type and from whether the URL is listed
 * in AppConfigManager.sNoVerifyUrlSet. getImage runs the download on the image network thread pool
 * and delivers on the main thread. A failure is logged and rethrown, so subscribers receive
 * onError instead of an empty completion. putImageToCache does nothing, so this layer keeps no
 * images of its own.
 */
package com.landania.firefly.utils.images.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.landania.firefly.AppConfigManager;
import com.landania.firefly.ThreadPoolManager;
import com.landania.firefly.network.CMBCResponseWithStream;
import com.landania.firefly.network.NetClient;
import com.landania.firefly.utils.CMBCLog;
import com.landania.firefly.utils.images.ImageCacheStrategy;
import com.landania.firefly.utils.images.ImageLoader;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * 网络下载
 */

public class NetworkCacheObservable extends CacheObservable {

    private static final String TAG = NetworkCacheObservable.class.getSimpleName();

    public NetworkCacheObservable(Context context, ImageCacheStrategy cacheStrategy) {
        super(context, cacheStrategy);
    }

    @Override
    public Observable<Bitmap> getImage(final String imageUrl) {
        return Observable.create(new ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(ObservableEmitter<Bitmap> e) throws Exception {
                // An exception thrown by getImageFromCache escapes subscribe, and
                // Observable.create turns it into onError.
                if(!e.isDisposed()) {
                    /* 从网络下载 */
                    Bitmap bitmap = getImageFromCache(imageUrl);
                    if(bitmap != null) {
                        e.onNext(bitmap);
                    }
                    e.onComplete();
                }
            }
        }).subscribeOn(Schedulers.from(ThreadPoolManager.getInstance().getImageNetworkThreadPool()))
                .observeOn(AndroidSchedulers.mainThread(), false, 100);
    }

    @Override
    public Bitmap getImageFromCache(String imgUrl) throws Exception{
        try {
            // A malformed or null URL makes Request.Builder throw. That exception is logged below
            // and rethrown.
            Request request = new Request.Builder().url(imgUrl).build();
            OkHttpClient client = null;
            int networkType = ImageLoader.getInstance().getNetworkType();
            // 配置为不验证证书的地址使用不验证证书的客户端
            if (AppConfigManager.sNoVerifyUrlSet.contains(request.url().toString())){
                // Only 10 and 11 select a client. Any other network type passes a null client to
                // getStreamFromWeb.
                if (networkType == 10) {
                    client = NetClient.getSmClientWithNoVerify(mContext);
                } else if (networkType == 11) {
                    client = NetClient.getInternationalClientNoVerify(mContext);
                }
            } else {
                if (networkType == 10) {
                    client = NetClient.getSmClient(mContext);
                } else if (networkType == 11) {
                    client = NetClient.getInternationalClient(mContext);
                }
            }
            CMBCResponseWithStream response = NetClient.getStreamFromWeb(mContext, request, client);
            // A null or unsuccessful response returns null, which getImage turns into an empty
            // completion. decodeStream also returns null for data it cannot decode.
            if (response != null && response.isSuccess()) {
                return BitmapFactory.decodeStream(response.getStream());
            }
        } catch (Exception e) {
            // The log line adds the failing URL to the message, then the original exception is
            // rethrown unchanged.
            CMBCLog.e(TAG, e.getMessage() + " 下载图片失败 ---> " + imgUrl);
            throw e;
        }
        return null;
    }

    @Override
    public void putImageToCache(String url, Bitmap bitmap) {

    }

}
