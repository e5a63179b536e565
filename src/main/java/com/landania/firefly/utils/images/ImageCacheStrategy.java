package com.landania.firefly.utils.images;

/**
 * 图片缓存策略
 */

public interface ImageCacheStrategy {

    /**
     * 获取图片的URL地址
     * @param name such as wm.jpg
     * @return
     */
    public String getImgUrl(String name);

    /**
     * 获取缓存下载图片本地路径
     * @return 本地缓存目录路径
     */
    public String getImgLocalCachePath();

    /**
     * 获取缓存key
     * @param url 图片URL地址
     * @return 缓存key
     */
    public String getImgCacheKey(String url);

    /**
     * 从资源URL中获取图片名称
     * @param url 图片URL地址
     * @return such as wm.jpg
     */
    public String getImgNameFromUrl(String url);
}
