package com.landania.firefly.resource;

import android.content.Context;

/**
 * 按名称查找应用资源 id（找不到返回 0）
 */
public class ResourceManager {
    private static volatile ResourceManager sInstance;
    private final Context mContext;

    private ResourceManager(Context context) {
        // Keeps the application context so the singleton does not hold an Activity, and falls back
        // to the given context when that is null.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Double-checked locking on a volatile field; the first caller's context is kept and later
     * contexts are ignored.
     */
    public static ResourceManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (ResourceManager.class) {
                if (sInstance == null) {
                    sInstance = new ResourceManager(context);
                }
            }
        }
        return sInstance;
    }

    private int getIdentifier(String name, String type) {
        // Looks only in this app's package; 0 means no resource with that name and type.
        return mContext.getResources().getIdentifier(name, type, mContext.getPackageName());
    }

    public int getLayoutId(String name) {
        return getIdentifier(name, "layout");
    }

    public int getId(String name) {
        return getIdentifier(name, "id");
    }

    public int getDrawableId(String name) {
        return getIdentifier(name, "drawable");
    }

    public int getColorId(String name) {
        return getIdentifier(name, "color");
    }

    public int getStyleId(String name) {
        return getIdentifier(name, "style");
    }
}
