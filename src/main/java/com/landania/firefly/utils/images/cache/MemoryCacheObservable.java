/*
 * Keeps bitmaps in an in-memory LRU cache keyed by the strategy's cache key for each URL, and
 * offers lookups as an Observable. Entries are soft references, so the garbage collector may drop
 * a bitmap while its entry stays in the cache. getImage wraps getImageFromCache, and both that
 * lookup and putImageToCache do nothing when the URL or strategy is null.
 */
package com.landania.firefly.utils.images.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.landania.firefly.utils.CMBCLog;
import com.landania.firefly.utils.images.ImageCacheStrategy;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

import java.lang.ref.SoftReference;

/**
 * 内存缓存，专门用于读写内存缓存
 */

public class MemoryCacheObservable extends CacheObservable {

    private static final String TAG = MemoryCacheObservable.class.getSimpleName();
    /* 内存LruCache */
    private LruCache<String, SoftReference<Bitmap>> mLruCache;

    public MemoryCacheObservable(Context context, ImageCacheStrategy cacheStrategy) {
        super(context, cacheStrategy);

        // Clamps the heap limit to int and gives the cache one sixth of it, measured in bytes; for
        // example, a 268435456-byte heap gives a budget of 44739242.
        int maxMemory = (int) Math.min(Runtime.getRuntime().maxMemory(), Integer.MAX_VALUE);
        int cacheSize = maxMemory/6;

        mLruCache = new LruCache<String, SoftReference<Bitmap>>(cacheSize){

            @Override
            protected int sizeOf(String key, SoftReference<Bitmap> value) {
                // 放入时记下的大小，位图被回收后移除时仍减去同样的大小
                return ((BitmapReference) value).byteCount;
            }
        };
    }

    /**
     * Records the bitmap's byte size once, at creation, so sizeOf stays stable after the bitmap is
     * collected. A null bitmap counts as zero.
     */
    private static class BitmapReference extends SoftReference<Bitmap> {
        final int byteCount;

        BitmapReference(Bitmap bitmap) {
            super(bitmap);
            byteCount = bitmap == null ? 0 : bitmap.getByteCount();
        }
    }

    @Override
    public Observable<Bitmap> getImage(final String imgUrl) {
        return Observable.create(new ObservableOnSubscribe<Bitmap>(){
            @Override
            public void subscribe(ObservableEmitter<Bitmap> e) throws Exception {
                if(!e.isDisposed()) {
                    /* 从内存缓存中获取 */
                    Bitmap bitmap = getImageFromCache(imgUrl);
                    // On a miss, nothing is emitted and the Observable just completes, so
                    // subscribers see an empty stream.
                    if(bitmap != null) {
                        e.onNext(bitmap);
                    }
                    e.onComplete();
                }
            }
        });
    }

    @Override
    public Bitmap getImageFromCache(String imgUrl) {
        if(imgUrl != null && mImageCacheStrategy != null) {
            SoftReference<Bitmap> softBitmap = mLruCache.get(mImageCacheStrategy.getImgCacheKey(imgUrl));
            // An entry whose bitmap was collected counts as a miss, but it stays in the cache
            // until it is evicted.
            if(softBitmap != null && softBitmap.get() != null) {
                return softBitmap.get();
            }
        }
        return null;
    }

    @Override
    public void putImageToCache(String url, Bitmap bitmap) {
        if(url != null && mImageCacheStrategy != null) {
            // A null bitmap is still stored, as a zero-size entry that always reads as a miss.
            SoftReference<Bitmap> softBitmap = new BitmapReference(bitmap);
            mLruCache.put(mImageCacheStrategy.getImgCacheKey(url), softBitmap);
        }
    }

    @Override
    public void clearCache() {
        try {
            if(mLruCache != null) {
                mLruCache.evictAll();
            }
        } catch (Exception e) {
            // Logs the failure and does not rethrow it.
            CMBCLog.e(TAG, e.getMessage(), e);
        }
    }
}
