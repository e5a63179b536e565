package com.landania.firefly;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.landania.firefly.utils.CMBCLog;

/**
 * 自动退出：收到 "exitapp" 广播后关闭应用的页面和服务
 */
public class ExitBroadcastReciever extends BroadcastReceiver {
    public static final String ACTION_EXIT_APP = "exitapp";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action must match "exitapp" exactly. Other actions and a null intent are ignored.
        if (intent != null && ACTION_EXIT_APP.equals(intent.getAction())) {
            CMBCLog.d("ExitBroadcastReciever", "exit app");
            AppManager.getInstance(context).exitApp();
        }
    }
}
