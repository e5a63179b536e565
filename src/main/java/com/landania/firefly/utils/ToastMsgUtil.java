package com.landania.firefly.utils;

import android.content.Context;

import com.landania.firefly.view.CmbcToast;

public class ToastMsgUtil {

    public static void showToast(Context context, String msg, int duration) {
        CmbcToast.makeText(context, msg, duration).show();
    }
}
