/*
 * Shows short or long toasts with the application context from MyApp, so callers need no Activity.
 */
package com.obnoza.client.utils;

import android.widget.Toast;

import com.obnoza.client.MyApp;

/**
 * desc:  Toast 工具
 */
public class ToastUtil {

    public static void show(String info) {
        Toast.makeText(MyApp.getApp(), info, Toast.LENGTH_SHORT).show();
    }

    public static void showByLong(String info) {
        Toast.makeText(MyApp.getApp(), info, Toast.LENGTH_LONG).show();
    }
}
