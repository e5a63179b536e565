package com.landania.firefly;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 框架共用线程池
 */
public class ThreadPoolManager {
    private static volatile ThreadPoolManager sInstance;

    /**
     * The cached pool for general tasks grows without a thread limit. The image pools cap local
     * reads at 2 and downloads at 4 concurrent tasks; extra tasks wait in an unbounded queue.
     */
    private final ExecutorService mThreadPool = Executors.newCachedThreadPool();
    private final ExecutorService mImageThreadPool = Executors.newFixedThreadPool(2);
    private final ExecutorService mImageNetworkThreadPool = Executors.newFixedThreadPool(4);

    private ThreadPoolManager() {
    }

    public static ThreadPoolManager getInstance() {
        if (sInstance == null) {
            synchronized (ThreadPoolManager.class) {
                if (sInstance == null) {
                    sInstance = new ThreadPoolManager();
                }
            }
        }
        return sInstance;
    }

    public void execute(Runnable runnable) {
        // A null runnable is dropped instead of making execute throw.
        if (runnable != null) {
            mThreadPool.execute(runnable);
        }
    }

    /** 读取本地（内存/磁盘）图片的线程池 */
    public Executor getImageThreadPool() {
        return mImageThreadPool;
    }

    /** 下载网络图片的线程池 */
    public Executor getImageNetworkThreadPool() {
        return mImageNetworkThreadPool;
    }
}
