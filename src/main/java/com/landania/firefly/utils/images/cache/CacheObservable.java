package com.landania.firefly.utils.images.cache;

import android.content.Context;
import android.graphics.Bitmap;

import com.landania.firefly.utils.images.ImageCacheStrategy;

import io.reactivex.rxjava3.core.Observable;

/**
 * 缓存基类
 */

public abstract class CacheObservable {

    /* 上下文 */
    protected Context mContext;
    /* 缓存策略 */
    protected ImageCacheStrategy mImageCacheStrategy;

    /**
     * Neither argument is checked here. The memory and disk subclasses return null or skip a write
     * when the strategy is null, but the disk constructor needs a non-null strategy.
     */
    public CacheObservable(Context context, ImageCacheStrategy cacheStrategy) {
        mContext = context;
        mImageCacheStrategy = cacheStrategy;
    }

    /**
     * 根据图片URL地址，返回图片的Observable
     * 异步方式请求
     * @param imgUrl 图片URL地址
     * @return
     */
    public abstract Observable<Bitmap> getImage(String imgUrl);


    /**
     * 从缓存中获取图片
     * 同步方式请求
     * @param imgUrl
     * @return
     */
    public abstract Bitmap getImageFromCache(String imgUrl) throws Exception;

    /**
     * 将图片添加到缓存中
     * @param url 图片URL地址
     * @param bitmap 图片
     */
    public abstract void putImageToCache(String url, Bitmap bitmap);

    /**
     * 清空缓存
     */
    public void clearCache() {

    }
}
