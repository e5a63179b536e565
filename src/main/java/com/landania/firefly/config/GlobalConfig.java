package com.landania.firefly.config;

import android.content.Context;

/**
 * 框架全局配置文件（SharedPreferences）
 */
public class GlobalConfig extends Config {
    private static final String CONFIG_FILE_NAME = "firefly_global_config";
    private static volatile GlobalConfig sInstance;

    private GlobalConfig(Context context) {
        super(context, CONFIG_FILE_NAME);
    }

    public static GlobalConfig getInstance(Context context) {
        if (sInstance == null) {
            synchronized (GlobalConfig.class) {
                if (sInstance == null) {
                    // The application context is kept so the singleton holds no Activity. The
                    // first caller's context wins.
                    sInstance = new GlobalConfig(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }
}
