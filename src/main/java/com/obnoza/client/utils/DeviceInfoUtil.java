package com.obnoza.client.utils;

import android.content.pm.PackageManager;

import com.obnoza.client.BuildConfig;
import com.obnoza.client.MyApp;

/**
 * desc: 设备与应用信息
 */
public class DeviceInfoUtil {

    /** 应用版本名 */
    public static String getVersionName() {
        // Falls back to the build-time version name when the package lookup fails or reports no
        // name.
        try {
            String name = MyApp.getApp().getPackageManager().getPackageInfo(MyApp.getApp().getPackageName(), 0).versionName;
            return name != null ? name : BuildConfig.VERSION_NAME;
        } catch (PackageManager.NameNotFoundException e) {
            return BuildConfig.VERSION_NAME;
        }
    }
}
