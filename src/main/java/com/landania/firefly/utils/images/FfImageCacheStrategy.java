package com.landania.firefly.utils.images;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.landania.firefly.remoteui.RemoteUiManager;
import com.landania.firefly.utils.FileUtil;

import java.io.File;

/**
 * 默认图片缓存策略：图片地址为远程菜单图片地址 + "/" + 名称，缓存在应用缓存目录 images 下，缓存 key 为地址的 MD5
 */
public class FfImageCacheStrategy implements ImageCacheStrategy {
    private final Context mContext;

    public FfImageCacheStrategy(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public String getImgUrl(String name) {
        return RemoteUiManager.getInstance(mContext).genRemoteMenuImgUrl(name);
    }

    @Override
    public String getImgLocalCachePath() {
        return FileUtil.getCacheDir(mContext) + File.separator + "images";
    }

    @Override
    public String getImgCacheKey(String url) {
        return FileUtil.strToHashKey(url == null ? "" : url);
    }

    @Override
    public String getImgNameFromUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        String name = Uri.parse(url).getLastPathSegment();
        return name != null ? name : url.substring(url.lastIndexOf('/') + 1);
    }
}
