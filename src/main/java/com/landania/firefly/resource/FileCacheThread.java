/*
 * Runs one cache job per thread instance, chosen by the work type from FileCacheManager: init
 * loads rows from the database, scan and update recheck the manager's map, and removeAll expires
 * everything. Each job splits records into valid ones, collected in mUpdateList, and invalid ones,
 * whose files are deleted from disk and whose rows are deleted through FileCacheDbHandler. Each of
 * the four jobs ends by sending MSG_FINISH to the host through WorkManager with mUpdateList
 * attached, and the manager's listener merges that list into its map.
 */
package com.landania.firefly.resource;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.landania.firefly.utils.FileUtil;
import com.landania.firefly.work.WorkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class FileCacheThread extends Thread {
    private String TAG = FileCacheThread.class.getName();
    private Context mContext;
    private int mType;
    private FileCacheDbHandler mDbHandler;
    /**
     * Records found valid in this run. They are sent back to the manager in sendMessage and, for
     * scan and update, also written to the database.
     */
    private ArrayList<FfCacheFile> mUpdateList;
    
    public FileCacheThread(Context context, int type) {
        super();
        if (Context.class.isInstance(context)) {
            mContext = context;
        } else {
            mContext = context.getApplicationContext();
        }
        mType = type;
    }
    
    @Override
    public void run() {
        switch (mType) {
            case FileCacheManager.TYPE_INIT:
                init();
                break;
            case FileCacheManager.TYPE_SCAN:
                scan();
                break;
            case FileCacheManager.TYPE_UPDATE:
                update();
                break;
            case FileCacheManager.TYPE_REMOVE_ALL:
                removeAll();
                break;
            default:
                break;
        }
    }

    /**
     * Checks each stored row against the manager's validity rule. Valid rows are only reported
     * back, not rewritten, while invalid rows with a path have their files and rows deleted.
     */
    private void init() {
        if (mDbHandler == null) {
            mDbHandler = new FileCacheDbHandler(mContext);
        }
        if (mDbHandler != null) {
            List<FfCacheFile> fileCacheList = mDbHandler.query();
            if (mUpdateList == null) {
                mUpdateList = new ArrayList<FfCacheFile>();
            }
            ArrayList<FfCacheFile> removeList = new ArrayList<FfCacheFile>();
            if (fileCacheList != null) {
                for (FfCacheFile file : fileCacheList) {
                    if (FileCacheManager.getInstance(mContext).checkFileVaildity(file)) {
                        mUpdateList.add(file);
                    } else {
                        if (!TextUtils.isEmpty(file.path)) {
                            removeList.add(file);
                        }
                    }
                }
                delete(removeList);
                save(null, removeList);
            }
        }
        sendMessage(FileCacheManager.MSG_FINISH, 0, "");
    }
    
    /**
     * Persists the manager's map: valid entries are upserted by path, and invalid ones lose their
     * file and row. Example: a map with A valid and B marked with validTime 0 leaves A in the
     * database and deletes B's file and row.
     */
    private void update() {
        HashMap<String, FfCacheFile> cacheMap = FileCacheManager.getInstance(mContext)
            .getFileCacheMap();
        if (cacheMap != null) {
            ArrayList<FfCacheFile> removeList = new ArrayList<FfCacheFile>();
            if (mUpdateList == null) {
                mUpdateList = new ArrayList<FfCacheFile>();
            }
            Iterator<Map.Entry<String, FfCacheFile>> iter = cacheMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, FfCacheFile> entry = iter.next();
                FfCacheFile file = entry.getValue();
                if (FileCacheManager.getInstance(mContext).checkFileVaildity(file)) {
                    mUpdateList.add(file);
                } else {                                            
                    removeList.add(file);
                }
            }           
            delete(removeList);
            save(mUpdateList, removeList);
        }
        sendMessage(FileCacheManager.MSG_FINISH, 0, "");  
    }
    
    /**
     * Does the same work as update; the manager's remove methods start it so that entries marked
     * with validTime 0 are dropped.
     */
    private void scan() {
        HashMap<String, FfCacheFile> cacheMap = FileCacheManager.getInstance(mContext)
            .getFileCacheMap();
        if (cacheMap != null) {
            ArrayList<FfCacheFile> removeList = new ArrayList<FfCacheFile>();
            if (mUpdateList == null) {
                mUpdateList = new ArrayList<FfCacheFile>();
            }
            Iterator<Map.Entry<String, FfCacheFile>> iter = cacheMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, FfCacheFile> entry = iter.next();
                FfCacheFile file = entry.getValue();
                if (FileCacheManager.getInstance(mContext).checkFileVaildity(file)) {
                    mUpdateList.add(file);
                } else {                                            
                    removeList.add(file);
                }
            }
            delete(removeList);
            save(mUpdateList, removeList);
        }
        sendMessage(FileCacheManager.MSG_FINISH, 0, "");
    }
    
    /**
     * Marks every map entry, and anything already in mUpdateList, with validTime 0 and queues them
     * all for deletion. mUpdateList is emptied, so nothing is reinserted and the finish message
     * reports an empty list. The map entries stay in place with validTime 0, so isValid returns
     * false for them.
     */
    private void removeAll() {
        
        HashMap<String, FfCacheFile> cacheMap = FileCacheManager.getInstance(mContext)
            .getFileCacheMap();
        if (cacheMap != null) {
            ArrayList<FfCacheFile> removeList = new ArrayList<FfCacheFile>();
            if (mUpdateList == null) {
                mUpdateList = new ArrayList<FfCacheFile>();
            }
            Iterator<Map.Entry<String, FfCacheFile>> iter = cacheMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, FfCacheFile> entry = iter.next();
                FfCacheFile file = entry.getValue();
                file.validTime = 0;
                removeList.add(file);             
            }
            Iterator<FfCacheFile> iterator = mUpdateList.iterator();
            while (iterator.hasNext()) {
                FfCacheFile file = iterator.next();
                file.validTime = 0;
                removeList.add(file);
                // Removing through the iterator avoids a ConcurrentModificationException while
                // draining mUpdateList.
                iterator.remove();
            }
            delete(removeList);
            save(mUpdateList, removeList);
        }
        sendMessage(FileCacheManager.MSG_FINISH, 0, "");
    }

    /**
     * Deletes files on disk only; database rows are handled separately in save.
     */
    private void delete(List<FfCacheFile> set) {
        Iterator<FfCacheFile> iterator = set.iterator();
        while (iterator.hasNext()) {
            FfCacheFile file = iterator.next();
            FileUtil.deleteFile(file.path);
        }
    }

    /**
     * Row deletions run before upserts. The handler is created here when init has not already
     * created it.
     */
    private void save(List<FfCacheFile> updateList, List<FfCacheFile> removeList) {
        if (mDbHandler == null) {
            mDbHandler = new FileCacheDbHandler(mContext);
        }
        if (mDbHandler != null) {
            if (removeList != null && removeList.size() > 0) {
                mDbHandler.delete(removeList);
            }
            if (updateList != null && updateList.size() > 0) {
                mDbHandler.insert(updateList);
            }
        }
    }

    /**
     * Failure messages carry the error code and optional text instead of the list. Every message
     * carries msg_what, which the manager's onMessage switches on.
     */
    private void sendMessage(int what,int errorCode, String errorMsg) {

        Bundle data = new Bundle();
        if (what == FileCacheManager.MSG_FAILED) {
                data.putInt("msg_error_code", errorCode);
                if (!TextUtils.isEmpty(errorMsg)) {
                    data.putString("msg_error_msg", errorMsg);
                }
            } else {
            if (mUpdateList != null) {
                data.putParcelableArrayList(FileCacheManager.BUNDLE_FILE_CACHE_LIST, mUpdateList);
            }
        }
        data.putInt("msg_what", what);
        WorkManager.getInstance(mContext).sendMessageToHost(FileCacheManager.WORKER_FILE_CACHE, data);              
    }
}
