/*
 * Keeps a single in-memory map from file path to cache entry, each with an expiry time. Work of
 * the init, scan, update and remove-all types is handed to a FileCacheThread started through
 * WorkManager and a thread pool. Each public request registers the shared listener and then starts
 * the named worker with its type. onStart launches at most one thread at a time, and onMessage
 * merges the entries the worker reports into the map. A finish or failure message clears the
 * running thread and unregisters the listener. Validity compares an entry's expiry against an
 * estimated server clock: the last server time plus the local time elapsed since it was set.
 */
package com.landania.firefly.resource;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.landania.firefly.ThreadPoolManager;
import com.landania.firefly.utils.CMBCLog;
import com.landania.firefly.utils.FileUtil;
import com.landania.firefly.work.WorkManager;
import com.landania.firefly.work.WorkerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FileCacheManager {
    private static final String TAG = FileCacheManager.class.getName();
    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built instance to other
     * threads.
     */
    private static volatile FileCacheManager sInstance;
    private Context mContext;
    private HashMap<String, FfCacheFile> mFileCacheMap;
    /**
     * Non-null while a worker thread is running; finish and failure messages reset it so the next
     * start request can launch a new thread.
     */
    private FileCacheThread mWorkThread;
    /**
     * Paired with mSystemBaseTime: the server time known at the local instant mSystemBaseTime.
     * Both start at the local time, so until setServerTime is called the estimated server clock
     * equals the local clock.
     */
    private long mServerTime = -1;
    private long mSystemBaseTime = -1;
    static final String WORKER_FILE_CACHE = "file_cache_worker";
    static String BUNDLE_WORK_TYPE="work_type";
    static String BUNDLE_FILE_CACHE_LIST="file_cache_list";
    static final int TYPE_INIT = 1;
    static final int TYPE_SCAN = 3;
    static final int TYPE_UPDATE = 2;
    static final int TYPE_REMOVE_ALL = 4;
    /**
     * Values read from the worker's "msg_what" entry in onMessage.
     */
    static final int MSG_FINISH = 1;
    static final int MSG_UPDATE = 2;
    static final int MSG_FAILED = 3;
    private WorkerListener mWorkerListener = new WorkerListener() {
        
        @Override
        public void onStart(Bundle data) {
            // A start request that arrives while a thread is running is dropped, so an update()
            // during a scan gets no separate run.
            if (mWorkThread == null) {
                // A bundle without a work type runs as an init.
                int type = data.getInt(BUNDLE_WORK_TYPE, TYPE_INIT);
                mWorkThread = new FileCacheThread(mContext, type);
                ThreadPoolManager.getInstance().execute(mWorkThread);
            }
        }
        
        @Override
        public void onMessage(Bundle data) {
            if (data != null) {
                ArrayList<FfCacheFile> list = data.getParcelableArrayList(BUNDLE_FILE_CACHE_LIST);
                if (list != null) {
                    ArrayList<FfCacheFile> fileCacheList = data
                        .getParcelableArrayList(BUNDLE_FILE_CACHE_LIST);
                    if (mFileCacheMap == null) {
                        mFileCacheMap = new HashMap<>();
                    }
                    // Entries reported by the worker overwrite local entries with the same path.
                    if (fileCacheList != null && fileCacheList.size() > 0) {
                        for (FfCacheFile fileCache : fileCacheList) {
                            mFileCacheMap.put(fileCache.path, fileCache);
                        }                    
                    }
                }
                // MSG_UPDATE and unknown codes only merge the list and leave the thread marked as
                // running.
                int msgWhat = data.getInt("msg_what", -1);
                CMBCLog.d(TAG, "worker message is " + msgWhat);
                switch (msgWhat) {
                case MSG_FINISH:
                    mWorkThread = null;
                    // After unregistering, the listener gets no further callbacks until a public
                    // request registers it again, which every request does before startWorker.
                    WorkManager.getInstance(mContext).unregisterWorkerListener(WORKER_FILE_CACHE);
                    break;
                case MSG_FAILED:
                    mWorkThread = null;
                    int errorCode = data.getInt("msg_error_code", 0);
                    WorkManager.getInstance(mContext).unregisterWorkerListener(WORKER_FILE_CACHE);
                    break;
                default:
                    break;
                }
            }
        }
    };
    
    private FileCacheManager(Context context) {
        super();
        // The application context is kept so the singleton does not hold on to a shorter-lived
        // context.
        mContext = context.getApplicationContext();
        mFileCacheMap = new HashMap<String, FfCacheFile>();
        mServerTime = mSystemBaseTime = System.currentTimeMillis();
    }

    public static FileCacheManager getInstance(Context context) {
        // A null context returns null even when an instance already exists.
        if (context == null) {
            return null;
        }
        if (sInstance == null) {
            synchronized (FileCacheManager.class) {
                if (sInstance == null) {
                    sInstance = new FileCacheManager(context);
                }
            }
        }
        return sInstance;
    }
    
    public void init() {
        if (mContext != null) {
            Bundle data = new Bundle();
            data.putInt(BUNDLE_WORK_TYPE, TYPE_INIT);
            WorkManager.getInstance(mContext).registerWorkListener(WORKER_FILE_CACHE, mWorkerListener);
            WorkManager.getInstance(mContext).startWorker(WORKER_FILE_CACHE, data);
            
        }
    }
    
    public void scan() {
        if (mContext != null) {
            Bundle data = new Bundle();
            data.putInt(BUNDLE_WORK_TYPE, TYPE_SCAN);
            WorkManager.getInstance(mContext).registerWorkListener(WORKER_FILE_CACHE, mWorkerListener);
            WorkManager.getInstance(mContext).startWorker(WORKER_FILE_CACHE, data);
        }
    }
    
    public void update() {
        if (mContext != null) {
            Bundle data = new Bundle();
            data.putInt(BUNDLE_WORK_TYPE, TYPE_UPDATE);
            WorkManager.getInstance(mContext).registerWorkListener(WORKER_FILE_CACHE, mWorkerListener);
            WorkManager.getInstance(mContext).startWorker(WORKER_FILE_CACHE, data);
        }
    }
    
    /**
     * validTime is an absolute expiry in milliseconds on the estimated server clock, not a
     * duration.
     */
    public boolean add(String path, long vaildTime) {
        FfCacheFile file = new FfCacheFile();
        file.path = path;
        file.validTime = vaildTime;
        return add(file);
    }
    
    public synchronized boolean add(FfCacheFile fileCache) {
        if (fileCache == null) {
            return false;
        }
        // Entries that have already expired, or whose file is not on disk, are rejected and not
        // stored.
        if (!checkFileVaildity(fileCache)) {
            return false;
        }
        if (mFileCacheMap == null) {
            mFileCacheMap = new HashMap<String, FfCacheFile>();
        }
        mFileCacheMap.put(fileCache.path, fileCache);
        // Every successful add starts an update worker.
        update();
        return true;
    }
    
    public synchronized boolean add(List<FfCacheFile> fileCacheList) {
        if (fileCacheList == null) {
            return false;
        }
        // Becomes false if any element is null or invalid, but the valid elements are still stored
        // and the update still starts, even for an empty list.
        boolean result = true;
        if (mFileCacheMap == null) {
            mFileCacheMap = new HashMap<String, FfCacheFile>();
        }
        for (FfCacheFile fileCache : fileCacheList) {
            if (fileCache != null && checkFileVaildity(fileCache)) {
                mFileCacheMap.put(fileCache.path, fileCache);
            } else {
                result = false;
            }
        }
        update();
        return result;
    }
    
    public void remove(String path) {
        if (mFileCacheMap == null || TextUtils.isEmpty(path)) {
            return ;
        }
        // An unknown path gives null, which the private remove ignores.
        FfCacheFile fileCache = mFileCacheMap.get(path);
        remove(fileCache, true);
    }

    private synchronized void remove(FfCacheFile fileCache, boolean isNeedScan) {
        if (mFileCacheMap == null || fileCache == null) {
            return;
        }
        if (!TextUtils.isEmpty(fileCache.path)) {
            if (mFileCacheMap.containsKey(fileCache.path)) {
                // The entry stays in the map but expires: 0 is below any positive estimated server
                // time, so isValid then returns false.
                fileCache.validTime = 0;
                mFileCacheMap.put(fileCache.path, fileCache);
                if (isNeedScan) {
                    scan();
                }
            }
        }
    }

    public void remove(List<String> pathList) {
        if (mFileCacheMap == null || pathList == null) {
            return;
        }
        for (String path : pathList) {
            FfCacheFile fileCache = mFileCacheMap.get(path);
            // isNeedScan is false here, so a list of N paths starts one scan instead of N.
            remove(fileCache, false);
        }
        scan();
    }

    public void removeAll() {
        if (mContext != null) {
            Bundle data = new Bundle();
            data.putInt(BUNDLE_WORK_TYPE, TYPE_REMOVE_ALL);
            WorkManager.getInstance(mContext).registerWorkListener(WORKER_FILE_CACHE, mWorkerListener);
            WorkManager.getInstance(mContext).startWorker(WORKER_FILE_CACHE, data);
        }
    }

    public synchronized HashMap<String, FfCacheFile> getFileCacheMap() {
        // 工作线程遍历的是副本，调用方同时 add/remove 不会打断遍历
        return new HashMap<String, FfCacheFile>(mFileCacheMap);
    }
    
    public boolean isValid(String path) {
        if (mFileCacheMap != null) {
            FfCacheFile fileCache = mFileCacheMap.get(path);
            if (fileCache != null) {
                if (checkFileVaildity(fileCache)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public synchronized void setServerTime(long serverTime) {
        // Both values are set under the lock so checkFileVaildity pairs a server time with its
        // matching local base.
        mServerTime = serverTime;
        mSystemBaseTime = System.currentTimeMillis();
    }

    public long getServerTime() {
        return mServerTime;
    }
    
    public long getSystemBaseTime() {
        return mSystemBaseTime;
    }
    
    public boolean checkFileVaildity(FfCacheFile fileCache) {
        // Example: the server time was set to 1000 when the local clock read 5000. At local 8000
        // the difference is 3000, so the estimate is 4000, and an entry with validTime 4000 is
        // valid while one with 3999 is not. The absolute value keeps a local clock that moved
        // backward from lowering the estimate.
        long diffTime = Math.abs(System.currentTimeMillis() - mSystemBaseTime);
        long currentServerTime = mServerTime + diffTime;
        if (!TextUtils.isEmpty(fileCache.path) && fileCache.validTime >= currentServerTime) {
            // A non-empty path and an unexpired time are not enough; the file must also exist when
            // checked.
            if (FileUtil.isExists(fileCache.path)) {
                return true;
            }
        }
        return false;
    }    
}
