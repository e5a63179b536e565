package com.landania.firefly.activity;

import android.widget.ImageView;

import com.landania.firefly.utils.images.ImageLoader;

/**
 * 承载远程菜单（宫格/列表）的页面基类
 */
public class RemoteMenuBaseActivity extends FwBaseActivity {

    /** 按图片名称显示菜单图标（内存、磁盘缓存或网络），未取到时显示默认图片 */
    public void setImageCacheResource(ImageView imageView, String imgName, int defaultDrawableId) {
        // This passes the Activity as context to the shared ImageLoader singleton.
        ImageLoader.getInstance().displayImageByName(this, imageView, imgName, defaultDrawableId);
    }
}
