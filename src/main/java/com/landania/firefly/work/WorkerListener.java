package com.landania.firefly.work;

import android.os.Bundle;

/**
 * 任务监听：onStart 在主线程启动任务，onMessage 在主线程接收任务线程发回的消息
 */
public interface WorkerListener {
    void onStart(Bundle data);

    void onMessage(Bundle msg);
}
