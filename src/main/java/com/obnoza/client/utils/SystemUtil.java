/*
 * Reports whether the device's API level is at least 28 (Android P) or at least 23 (Android M). An
 * equal level counts as above.
 */
package com.obnoza.client.utils;

import android.os.Build;

/**
 * desc: 系统级判断工具类
 */
public class SystemUtil {

    public static boolean isAboveApi28() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            result = true;
        }
        return result;
    }

    public static boolean isAboveApi23() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = true;
        }
        return result;
    }


}
