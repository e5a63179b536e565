package com.obnoza.client.utils.sharedPreferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnoza.client.MyApp;

/**
 * desc: SharedPreferences 工具
 */
public class SPUtil {

    private static final String SP_NAME = "obnoza_sp";

    private static SharedPreferences sp() {
        return MyApp.getApp().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static void putString(String key, String value) {
        // apply writes to disk in the background, but the new value can be read at once.
        sp().edit().putString(key, value).apply();
    }

    public static String getString(String key) {
        // A missing key reads as "", not null.
        return getString(key, "");
    }

    public static String getString(String key, String defValue) {
        return sp().getString(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        sp().edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return sp().getBoolean(key, defValue);
    }
}
