package com.landania.firefly.work;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.landania.firefly.utils.CMBCLog;

import java.util.HashMap;
import java.util.Map;

/**
 * 按名称登记的后台任务：startWorker 在主线程调用任务的 onStart（任务自行把线程放入线程池），
 * 任务线程通过 sendMessageToHost 发回的消息在主线程交给 onMessage。没有登记的名称被忽略。
 */
public class WorkManager {
    private static final String TAG = WorkManager.class.getSimpleName();
    private static volatile WorkManager sInstance;

    private final Map<String, WorkerListener> mListeners = new HashMap<String, WorkerListener>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private WorkManager() {
    }

    public static WorkManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (WorkManager.class) {
                if (sInstance == null) {
                    sInstance = new WorkManager();
                }
            }
        }
        return sInstance;
    }

    public void registerWorkListener(String name, WorkerListener listener) {
        if (name == null || listener == null) {
            return;
        }
        synchronized (mListeners) {
            mListeners.put(name, listener);
        }
    }

    public void unregisterWorkerListener(String name) {
        synchronized (mListeners) {
            mListeners.remove(name);
        }
    }

    private WorkerListener getListener(String name) {
        synchronized (mListeners) {
            return mListeners.get(name);
        }
    }

    public void startWorker(final String name, Bundle data) {
        final Bundle bundle = data != null ? data : new Bundle();
        runOnMain(new Runnable() {
            @Override
            public void run() {
                WorkerListener listener = getListener(name);
                if (listener == null) {
                    CMBCLog.d(TAG, "no worker registered: " + name);
                    return;
                }
                listener.onStart(bundle);
            }
        });
    }

    public void sendMessageToHost(final String name, final Bundle msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                WorkerListener listener = getListener(name);
                if (listener != null) {
                    listener.onMessage(msg);
                }
            }
        });
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }
}
