/*
 * A process-wide singleton that loads bitmaps through CacheObservableManager. init must run first:
 * it picks the strategy, defaulting to FfImageCacheStrategy, and builds the manager. Several
 * methods skip their work when init has not run, while others use the fields directly. Image names
 * become urls through the strategy. The display and get methods chain memory, disk and network and
 * keep the first bitmap, the download methods use only the network, and the Drawable and Bitmap
 * getters read local caches synchronously.
 */
package com.landania.firefly.utils.images.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.landania.firefly.utils.CMBCLog;
import com.landania.firefly.utils.images.FfImageCacheStrategy;
import com.landania.firefly.utils.images.ImageCacheStrategy;
import com.landania.firefly.utils.images.OnMultiImageListener;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 *     图片加载工具类，支持三种缓存：
 *     内存缓存、磁盘缓存、网络缓存
 * </p>
 */
public class RxImageLoader {
    private static final String TAG = RxImageLoader.class.getSimpleName();

    /**
     * Used by getImageByUrl and getImageByName: onSuccess gets the first non-null bitmap found,
     * and onError gets the chain's error.
     */
    public interface ImageRequestListener {
        public void onSuccess(Bitmap response);
        public void onError(Throwable error);
    }

    /**
     * volatile makes sure another thread never sees a half-built instance through the unlocked
     * first check.
     */
    private static volatile RxImageLoader sInstance;
    private CacheObservableManager mImageCacheManager;
    private ImageCacheStrategy mImageCacheStrategy;

    private RxImageLoader() { }

    public static RxImageLoader getInstance() {
        // The outer check avoids locking once the instance exists. The inner check stops two
        // threads that both saw null from each creating an instance.
        if(sInstance == null) {
            synchronized (RxImageLoader.class) {
                if(sInstance == null) {
                    sInstance = new RxImageLoader();
                }
            }
        }
        return sInstance;
    }

    /**
     * 初始化图片缓存策略（ImageCacheStrategy，默认策略是：FfImageCacheStrategy）
     * 和各个缓存实体（内存、磁盘、网络）。
     */
    public void init(Context context, ImageCacheStrategy cacheStrategy) {
        if(context == null) {
            throw new RuntimeException("context is null...");
        }

        // A null strategy falls back to FfImageCacheStrategy built from the same context.
        if(cacheStrategy == null){
            mImageCacheStrategy = new FfImageCacheStrategy(context);
        } else {
            mImageCacheStrategy = cacheStrategy;
        }
        // Calling init again replaces the manager, so the sources built earlier are no longer used
        // by this loader.
        mImageCacheManager = new CacheObservableManager(context, mImageCacheStrategy);
    }

    public boolean copy(Context context, String assetPath) {
        // This needs init first, because the manager is used without a null check.
        return mImageCacheManager.copy(context, assetPath);
    }

    /**
     * 根据图片名称，展示图片（没有默认图片）
     */
    public void displayImageByName(ImageView imageView, final String imageName) {
        displayImageByName(imageView, imageName, 0);
    }

    /**
     * 根据图片名称，展示图片（有默认图片）。
     * 此方法为顶级方法，配合调用displayImage方法和init。
     * @param imageView 展示图片的imageview
     * @param imageName 图片名称
     * @param defaultDrawableId ImageView初始化需要加载的默认图片，如果不需要，传0即可
     */
    public void displayImageByName(ImageView imageView, final String imageName, int defaultDrawableId) {
        // Before init, this call does nothing.
        if(mImageCacheStrategy != null) {
            String imageUrl = mImageCacheStrategy.getImgUrl(imageName);
            displayImage(imageView, imageUrl, defaultDrawableId);
        }
    }

    /**
     * 根据图片url，展示图片（没有默认图片）
     */
    public void displayImage(ImageView imageView, final String imageUrl) {
        displayImage(imageView, imageUrl, 0);
    }
    /**
     * 根据图片url，展示图片（有默认图片）。
     * 此方法为顶级方法，配合调用displayImageByName方法和init。
     * @param imageView 展示图片的imageview
     * @param imageUrl  需要加载的图片的url
     * @param defaultDrawableId ImageView初始化需要加载的默认图片，如果不需要，传0即可
     */
    public void displayImage(final ImageView imageView, final String imageUrl, int defaultDrawableId) {
        // A null view or url, or a missing init, makes the whole call a no-op.
        if(imageUrl != null && imageView != null && mImageCacheManager != null && mImageCacheStrategy != null) {
            // 绑定imageView与url，根据需求，可在此进行其他操作，比如加载默认图片...
            imageView.setTag(imageUrl);

            // Building the three Observables starts no loading. concat subscribes to the next
            // source only after the previous one completes empty, so a memory hit means disk and
            // network are never reached.
            Observable<Bitmap> memoryObservable = mImageCacheManager.getImageFromMemory(imageUrl);
            Observable<Bitmap> diskObservable = mImageCacheManager.getImageFromDisk(imageUrl);
            Observable<Bitmap> netWorkObservable = mImageCacheManager.getImageFromNetwork(imageUrl, imageView, defaultDrawableId);

            // firstElement keeps the first bitmap and disposes of the rest. If all three sources
            // are empty, nothing is set, and the view keeps any placeholder the network source
            // applied.
            Observable.concat(memoryObservable, diskObservable, netWorkObservable)
                    .firstElement()
                    .toObservable()
                    .subscribe(new Consumer<Bitmap>() {
                        @Override
                        public void accept(Bitmap bitmap) throws Exception {
                            // The tag check guards against a view that was re-bound to another url
                            // before this load finished; the stale bitmap is then dropped.
                            if(bitmap != null) {
                                // 在设置imageview时要判断要设置的图片和绑定的图片是否一致
                                if(imageUrl != null && imageUrl.equals(imageView.getTag())) {
                                    imageView.setImageBitmap(bitmap);
                                }
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // An error is only logged, and the view stays as it was.
                            if(throwable != null) {
                                CMBCLog.e(TAG, "displayImage加载图片错误：" + throwable.getMessage());
                            } else {
                                CMBCLog.e(TAG, "displayImage加载图片错误...");
                            }
                        }
                    });
        }
    }

    /**
     * 根据图片名称，下载图片（只从网络获取，不进行本地加载）。
     */
    public void downLoadImageOnly(final String imageName) {
        // Unlike the display methods, this does not check that init has run.
        String imgUrl = mImageCacheStrategy.getImgUrl(imageName);
        downLoadImageOnlyByUrl(imgUrl);
    }

    /**
     * 根据图片url，下载图片（只从网络获取，不进行本地加载）。
     */
    public void downLoadImageOnlyByUrl(String imgUrl) {
        try {
            // The manager's network Observable stores a successful bitmap in memory and disk, so
            // this subscriber only logs. The catch covers only exceptions thrown while
            // subscribing; emitted errors go to the second consumer.
            mImageCacheManager.getImageFromNetwork(imgUrl).subscribe(new Consumer<Bitmap>() {
                @Override
                public void accept(Bitmap bitmap) throws Exception {
                    CMBCLog.d(TAG, "downLoadImageOnlyByUrl ： bitmap == null ---> " + (bitmap == null));
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    CMBCLog.e(TAG, "downLoadImageOnlyByUrl出错---> " + (throwable != null ? throwable.getMessage() : ""));
                }
            });
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * 获取bitmap图片（根据图片名称）。
     * @param imgName 图片名称
     * @param listener 请求监听器
     */
    public void getImageByName(final String imgName, final ImageRequestListener listener) {
        // For an empty name the listener is never called.
        if(TextUtils.isEmpty(imgName)) {
            return;
        }
        String imgUrl = mImageCacheStrategy.getImgUrl(imgName);
        getImageByUrl(imgUrl, listener);
    }

    /**
     * 获取bitmap图片（根据图片url）。
     * 顺序：内存、磁盘、网络
     * @param imgUrl 图片url
     */
    public void getImageByUrl(final String imgUrl, final ImageRequestListener listener) {
        // An empty url returns without any callback.
        if (!TextUtils.isEmpty(imgUrl)) {
            Observable<Bitmap> memoryObservable = mImageCacheManager.getImageFromMemory(imgUrl);
            Observable<Bitmap> diskObservable = mImageCacheManager.getImageFromDisk(imgUrl);
            Observable<Bitmap> netWorkObservable = mImageCacheManager.getImageFromNetwork(imgUrl);

            // This is the same first-hit chain as displayImage, but with no placeholder. If no
            // source yields a bitmap, onComplete runs and the listener gets neither callback.
            Observable.concat(memoryObservable, diskObservable, netWorkObservable)
                    .firstElement()
                    .toObservable()
                    .subscribe(new Observer<Bitmap>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(Bitmap bitmap) {
                            if(bitmap != null && listener != null) {
                                listener.onSuccess(bitmap);
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            if(listener != null) {
                                listener.onError(throwable);
                            }
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
    }


    /**
     * 获取多张图片,完成时调用OnMultiImageListener 中的 onFinish 方法
     * @param imageNames 图片名称列表
     */
    public void getMultiImage(Context context, List<String> imageNames, final OnMultiImageListener listener) {
        List<String> imgUrls = new ArrayList<String>();
        // Each name is mapped through the strategy, so the list must be non-null and init must
        // have run.
        for(String imgName : imageNames) {
            imgUrls.add(mImageCacheStrategy.getImgUrl(imgName));
        }
        getMultiImageByUrl(context, imgUrls, listener);
    }

    /**
     * 获取多张图片,完成时调用OnMultiImageListener 中的 onFinish 方法
     * @param imgUrlList 图片url列表
     */
    public void getMultiImageByUrl(Context context, final List<String> imgUrlList,final  OnMultiImageListener listener) {
        // Without a listener nothing is fetched at all.
        if (listener == null) {
            return;
        }

        // A null context or a null or empty list is reported as onFinish(null), not as an error.
        if (context == null || imgUrlList == null || imgUrlList.size() < 1) {
            listener.onFinish(null);
            return;
        }

        // Every url is fetched from the network only, skipping the memory and disk lookup. flatMap
        // merges the results in arrival order, not list order.
        Observable.fromIterable(imgUrlList)
                .flatMap(new Function<String, ObservableSource<Bitmap>>() {
                    @Override
                    public ObservableSource<Bitmap> apply(String imgUrl) throws Exception {
                        return mImageCacheManager.getImageFromNetwork(imgUrl);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread(), false, 100)
                .subscribeOn(Schedulers.io())
                .toList()
                .subscribe(new Consumer<List<Bitmap>>() {
                    @Override
                    public void accept(List<Bitmap> bitmaps) throws Exception {
                        if(listener != null) {
                            listener.onFinish((ArrayList<String>) imgUrlList);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // One failing url ends the whole batch through onError, and onFinish is
                        // not called.
                        if(throwable != null) {
                            CMBCLog.e(TAG, "getMultiImage出错---> " + throwable.getMessage());
                        }

                        if(listener != null) {
                            listener.onError(throwable);
                        }
                    }
                });

    }

    /**
     * 清空所有内存、磁盘、网络缓存
     */
    public void clearCache() {
        // This is a no-op before init.
        if(mImageCacheManager != null) {
            mImageCacheManager.clearCache();
        }
    }

    /**
     * 根据图片名称获取Drawable
     */
    public Drawable getDrawableByName(Context context,String imgName) {
        if(mImageCacheStrategy != null) {
            String imgUrl = mImageCacheStrategy.getImgUrl(imgName);
            return getDrawableByUrl(context, imgUrl);
        }
        return null;
    }

    /**
     * 根据图片url获取Drawable
     */
    public Drawable getDrawableByUrl(Context context, String imgUrl) {
        // The bitmap comes only from the local caches, so this returns null for an image that has
        // never been loaded or downloaded.
        if (context == null) {
            return null;
        }
        Bitmap bitmap = getBitmapByUrl(imgUrl);
        if (bitmap != null) {
            return new BitmapDrawable(context.getResources(), bitmap);
        }
        return null;
    }

    /**
     * 根据图片url从本地缓存中拿bitmap（不请求网络）
     */
    public Bitmap getBitmapByUrl(String imgUrl) {
        // An empty url, or a call before init, gives null without touching any cache.
        if(!TextUtils.isEmpty(imgUrl) && mImageCacheManager != null) {
            return mImageCacheManager.getBitmapByUrl(imgUrl);
        }

        return null;
    }

    /**
     * 将图片存入到内存缓存和磁盘缓存中
     */
    public void putImageByUrl(String imgUrl, Bitmap bitmap) {
        // This needs init first. An empty url or a null bitmap is ignored by the manager.
        mImageCacheManager.putImageToCache(imgUrl,bitmap);
    }
}
