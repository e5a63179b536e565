/*
 * A lazily created singleton that passes every image operation on to the RxImageLoader singleton.
 * The only state it keeps itself is an int network type. NetworkCacheObservable reads that type to
 * choose which HTTP client downloads an image. None of the display, download-only or cache-clear
 * methods forward their Context argument. init forwards the context together with the cache
 * strategy.
 */
package com.landania.firefly.utils.images;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.landania.firefly.utils.images.core.RxImageLoader;

import java.util.ArrayList;

/**
 * 图片加载类
 */

public class ImageLoader {

    private static final String TAG = ImageLoader.class.getSimpleName();

    private static ImageLoader sInstance;

    /* 网络类型 */
    private int networkType;

    private ImageLoader() {

    }

    /**
     * 图片加载类的单例
     */
    public static ImageLoader getInstance() {
        // The first null check skips the lock once the instance exists. The second check, inside
        // the lock, stops two threads that both saw null from each creating an instance.
        if (sInstance == null) {
            synchronized (ImageLoader.class) {
                if (sInstance == null) {
                    sInstance = new ImageLoader();
                }
            }
        }
        return sInstance;
    }

    /**
     * 初始化图片缓存策略
     * @param context 上下文
     * @param cacheStrategy 缓存策略，包含获取图片Url方式、本地缓存路径、缓存key生成
     */
    public void init(Context context, ImageCacheStrategy cacheStrategy) {
        RxImageLoader.getInstance().init(context, cacheStrategy);
    }

    /**
     * 显示图片
     * @param context
     * @param imageView
     * @param url
     */
    public void displayImageByName(Context context, ImageView imageView, String url) {
        // The overloads without defaultImgId pass 0 for it. How 0 is treated is up to
        // RxImageLoader.
        RxImageLoader.getInstance().displayImageByName(imageView, url, 0);
    }

    public void displayImageByName(Context context, ImageView imageView, String url, int defaultImgId) {
        RxImageLoader.getInstance().displayImageByName(imageView, url, defaultImgId);
    }

    /**
     * This differs from displayImageByName only in which RxImageLoader method it calls, with the
     * same 0 default id.
     */
    public void displayImage(Context context, ImageView imageView, String url) {
        RxImageLoader.getInstance().displayImage(imageView, url, 0);
    }

    public void displayImage(Context context, ImageView imageView, String url, int defaultImgId) {
        RxImageLoader.getInstance().displayImage(imageView, url, defaultImgId);
    }

    /**
     * 下载图片，仅仅下载图片，不做显示
     */
    public void downLoadImageOnly(String url) {
        RxImageLoader.getInstance().downLoadImageOnly(url);
    }

    public void downLoadImageOnlyByUrl(String url) {
        RxImageLoader.getInstance().downLoadImageOnlyByUrl(url);
    }

    /**
     * 复制图片
     * @param context
     * @param filePath
     * @return
     */
    public boolean copy(Context context, String filePath) {
        // Returns RxImageLoader's boolean result unchanged. In DiskCacheObservable.copy that
        // result is false for a null context, a missing cache, an empty path or any exception.
        return RxImageLoader.getInstance().copy(context, filePath);
    }

    /**
     * 批量下载图片
     *
     * @param context
     * @param imgUrlList
     * @param onMultiImageListener
     */
    public void getMultiImage(Context context, ArrayList<String> imgUrlList, OnMultiImageListener onMultiImageListener) {
        RxImageLoader.getInstance().getMultiImage(context, imgUrlList, onMultiImageListener);
    }

    /**
     * 从图片缓存中得到drawable
     * @param context
     * @param url
     * @return
     */
    public Drawable getDrawableByName(Context context, String url) {
        return RxImageLoader.getInstance().getDrawableByName(context, url);
    }

    /**
     * 清空缓存
     */
    public void clearCache() {
        RxImageLoader.getInstance().clearCache();
    }

    /**
     * 设置网络类型
     */
    public void setNetworkType(int networkType) {
        // NetworkCacheObservable only acts on the values 10 and 11. Any other value, including the
        // default 0, leaves it with a null client.
        this.networkType = networkType;
    }

    /**
     * 获取网络类型
     *
     * @return 返回网络类型
     */
    public int getNetworkType() {
        return networkType;
    }
}
