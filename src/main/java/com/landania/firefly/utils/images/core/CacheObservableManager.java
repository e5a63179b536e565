/*
 * Wraps a memory, a disk and a network bitmap source, all built from one context and cache
 * strategy, and exposes each source as an Observable that drops null bitmaps. A caller can
 * concatenate the three and take the first hit. Each slower source writes what it finds back into
 * the faster ones: disk hits go into memory, and network hits go into memory and disk. A separate
 * synchronous path reads memory and then disk without touching the network, and the put and clear
 * methods apply to every source.
 */
package com.landania.firefly.utils.images.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.landania.firefly.utils.images.ImageCacheStrategy;
import com.landania.firefly.utils.images.cache.DiskCacheObservable;
import com.landania.firefly.utils.images.cache.MemoryCacheObservable;
import com.landania.firefly.utils.images.cache.NetworkCacheObservable;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Predicate;

/**
 * <p>
 *     根据缓存策略和相关参数，按照内存、磁盘、网络的顺序获取缓存Cache Observable。
 * </p>
 */
public class CacheObservableManager {
    private static final String TAG = CacheObservableManager.class.getSimpleName();
    /**
     * The three sources are created once in the constructor and are never reassigned in this
     * class.
     */
    private MemoryCacheObservable memoryCacheObservable;
    private DiskCacheObservable diskCacheObservable;
    private NetworkCacheObservable networkCacheObservable;
    private Context mContext;

    /**
     * 构造函数
     * @param cacheStrategy 缓存策略（由具体的调用者实现具体的策略）
     */
    public CacheObservableManager(Context context, ImageCacheStrategy cacheStrategy) {
        this.mContext = context;
        // All three sources get the same context and strategy object.
        memoryCacheObservable = new MemoryCacheObservable(context, cacheStrategy);
        diskCacheObservable = new DiskCacheObservable(context, cacheStrategy);
        networkCacheObservable = new NetworkCacheObservable(context, cacheStrategy);
    }

    public boolean copy(Context context, String assetPath) {
        // The boolean comes straight from the disk source's copy.
        return diskCacheObservable.copy(context, assetPath);
    }

    /**
     * 内存缓存
     * @param url 根据url从缓存中拿图片
     * @return 缓存中的bitmao
     */
    public Observable<Bitmap> getImageFromMemory(String url) {
        return memoryCacheObservable
                .getImage(url)
                .filter(new Predicate<Bitmap>() {
                    @Override
                    public boolean test(Bitmap bitmap) throws Exception {
                        return bitmap != null;
                    }
                });
    }

    /**
     * 磁盘缓存：本地磁盘
     *
     * @param url 根据url从缓存中拿图片
     * @return 缓存中的bitmao
     */
    public Observable<Bitmap> getImageFromDisk(final String url) {
        // Passing null and 0 fails the placeholder check below, so no default image is set.
        return getImageFromDisk(url, null, 0);
    }

    /**
     * 磁盘缓存：本地磁盘。
     *
     * @param imageView 目标view控件
     * @param defaultDrawableRes 默认图片的资源ID
     */
    public Observable<Bitmap> getImageFromDisk(String url, ImageView imageView, int defaultDrawableRes) {
        // The placeholder is set at once on the calling thread, when the Observable is built
        // rather than when it is subscribed. Both a view and an id above 0 are needed, so an id of
        // 0 means no placeholder.
        if(defaultDrawableRes > 0 && imageView != null) {
            imageView.setImageResource(defaultDrawableRes);
        }
        return diskCacheObservable
                .getImage(url)
                .filter(new Predicate<Bitmap>() {
                    @Override
                    public boolean test(Bitmap bitmap) throws Exception {
                        return bitmap != null;
                    }
                })
                .doOnNext(new Consumer<Bitmap>() {
                    @Override
                    public void accept(Bitmap bitmap) throws Exception {
                        // A disk hit is copied into memory, so the next lookup of the same url is
                        // answered from memory.
                        memoryCacheObservable.putImageToCache(url, bitmap);
                    }
                });
    }

    /**
     * 网络缓存
     * @param url 根据url从缓存中拿图片
     * @return 缓存中的bitmao
     */
    public Observable<Bitmap> getImageFromNetwork(final String url) {
        // No view or placeholder is passed, so results are only cached and emitted.
        return getImageFromNetwork(url, null, 0);
    }

    /**
     * 网络缓存
     * @param imageView 目标view控件
     * @param defaultDrawableRes 默认图片的资源ID
     */
    public Observable<Bitmap> getImageFromNetwork(String url, final ImageView imageView, final int defaultDrawableRes) {
        return networkCacheObservable
                .getImage(url)
                .filter(new Predicate<Bitmap>() {
                    @Override
                    public boolean test(Bitmap bitmap) throws Exception {
                        return bitmap != null;
                    }
                })
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        if(imageView != null && defaultDrawableRes > 0) {
                            imageView.setImageResource(defaultDrawableRes);
                        }
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<Bitmap>() {
                    @Override
                    public void accept(Bitmap bitmap) throws Exception {
                        // A network result fills both faster sources, so later lookups stop at
                        // memory, or at disk once memory has been cleared.
                        memoryCacheObservable.putImageToCache(url, bitmap);
                        diskCacheObservable.putImageToCache(url, bitmap);
                    }
                });
    }

    public MemoryCacheObservable getMemoryCacheObservable() {
        return memoryCacheObservable;
    }

    public DiskCacheObservable getDiskCacheObservable() {
        return diskCacheObservable;
    }

    public NetworkCacheObservable getNetworkCacheObservable() {
        return networkCacheObservable;
    }

    public Bitmap getBitmapByUrl(String imgUrl) {
        // This is a synchronous lookup: memory first, then disk. It returns null if neither has
        // the url and never goes to the network.
        Bitmap bitmap = memoryCacheObservable.getImageFromCache(imgUrl);
        if(bitmap != null) {
            return bitmap;
        }

        bitmap =diskCacheObservable.getImageFromCache(imgUrl);

        return bitmap;
    }

    public void putImageToCache(String url, Bitmap bitmap) {
        // An empty url or a null bitmap is ignored without touching either cache.
        if(TextUtils.isEmpty(url) || bitmap == null) {
            return;
        }

        memoryCacheObservable.putImageToCache(url, bitmap);
        diskCacheObservable.putImageToCache(url, bitmap);
    }

    public void clearCache() {
        // The caches are cleared in memory, disk, network order, and the network source is
        // included.
        if(memoryCacheObservable != null) {
            memoryCacheObservable.clearCache();
        }

        if(diskCacheObservable != null) {
            diskCacheObservable.clearCache();
        }

        if(networkCacheObservable != null) {
            networkCacheObservable.clearCache();
        }
    }

}
