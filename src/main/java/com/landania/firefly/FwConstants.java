package com.landania.firefly;

import android.content.Context;

import java.io.File;

/**
 * 框架常量与目录
 */
public class FwConstants {
    private static volatile FwConstants sInstance;

    /** 证书校验是否出现异常 */
    public static boolean sIsCertificateException = false;

    /** 请求是否由原生发起（UA 附加 requestByNative） */
    public static boolean sIsSetRequestByNative = false;

    /** 相对地址的前缀 */
    public static String sHostUrl = null;

    private final Context mContext;

    /**
     * Holding the application context keeps the singleton from keeping an Activity alive.
     */
    private FwConstants(Context context) {
        mContext = context.getApplicationContext();
    }

    public static FwConstants getInstance(Context context) {
        if (sInstance == null) {
            synchronized (FwConstants.class) {
                if (sInstance == null) {
                    sInstance = new FwConstants(context);
                }
            }
        }
        return sInstance;
    }

    /** 框架文件根目录 */
    public String getRootPath() {
        // The external app-specific directory can be null when shared storage is unavailable. In
        // that case the internal files directory is used instead.
        File dir = mContext.getExternalFilesDir(null);
        if (dir == null) {
            dir = mContext.getFilesDir();
        }
        // mkdirs does nothing when the directory already exists, so calling it on every access is
        // harmless.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static String getAppCachePath(Context context) {
        return mkdirs(new File(context.getCacheDir(), "firefly"));
    }

    public static String getWebViewCachePath(Context context) {
        return mkdirs(new File(context.getCacheDir(), "webview"));
    }

    private static String mkdirs(File dir) {
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
