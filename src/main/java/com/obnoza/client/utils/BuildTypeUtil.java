/*
 * Compares the generated BuildConfig.BUILD_TYPE against fixed names. A build type other than debug
 * or release makes both methods return false.
 */
package com.obnoza.client.utils;

import com.obnoza.client.BuildConfig;

/**
 * desc: 打包的事后设置类
 */
public class BuildTypeUtil {

    /**
     * 是否是调试模式
     */
    public static boolean isDebug() {
        boolean flag = false;
        if (BuildConfig.BUILD_TYPE.equals("debug")) {
            flag = true;
        }
        return flag;
    }

    /**
     * 是否是发布模式
     */
    public static boolean isRelease() {
        boolean flag = false;
        if ("release".equals(BuildConfig.BUILD_TYPE)) {
            flag = true;
        }

        return flag;
    }
}
