/*
 * Holds one process-wide pair of wake-up parameters, a Uri and a Bundle, in a lazily created
 * singleton. setAppWakeUpParam stores the pair, appWakeUpCheck classifies it and reports it to a
 * listener, and clearAppWakeUpInfo resets it. The check does not clear anything, so callers must
 * clear after handling or the same wake-up is reported again on the next check.
 */
package com.landania.firefly.wakeup;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.landania.firefly.utils.CMBCLog;

/**
 * 唤醒管理类
 */
public class FfWakeUpManager {

    private static final String TAG = FfWakeUpManager.class.getSimpleName();
    /**
     * volatile is what makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile FfWakeUpManager sInstance;

    private FfWakeUpManager() {}

    public static FfWakeUpManager getInstance() {
        if(sInstance == null) {
            synchronized (FfWakeUpManager.class) {
                if(sInstance == null) {
                    sInstance = new FfWakeUpManager();
                }
            }
        }

        return sInstance;
    }

    // 第三方app唤醒传参数
    private Uri mWakeUpUri;
    private Bundle mWakeUpBundle;

    /**
     * 设置app唤醒参数
     */
    public void setAppWakeUpParam(Uri wakeUpUri, Bundle wakeUpBundle) {
        mWakeUpUri = wakeUpUri;
        mWakeUpBundle = wakeUpBundle;
    }

    /**
     * 清理app唤醒信息
     */
    public void clearAppWakeUpInfo() {
        CMBCLog.d(TAG, "清除唤醒信息");
        this.mWakeUpBundle = null;
        this.mWakeUpUri = null;
    }

    public void appWakeUpCheck(FragmentActivity activity, @NonNull AppWakeUpListener listener) {
        if(activity == null || listener == null) {
            return ;
        }

        CMBCLog.d(TAG, "appWakeUpCheck");

        @AppWakeUpType int type = AppWakeUpType.TYPE_NONE;
        // The Uri wins: if both are set, the type is TYPE_URL, yet the listener still receives the
        // Bundle too.
        if(mWakeUpUri != null) {
            type = AppWakeUpType.TYPE_URL;
        } else if(mWakeUpBundle != null) {
            type = AppWakeUpType.TYPE_APP;
        }

        // With neither value stored, the listener is never called.
        if(type != AppWakeUpType.TYPE_NONE) {
            listener.onAppWakeUp(type, mWakeUpUri, mWakeUpBundle);
        }
    }
}
