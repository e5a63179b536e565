/*
 * Keeps one process-wide registry of downloads and runs their work on a five-thread pool. It holds
 * two lists, each guarded by its own lock: DownloadBean records that describe each download, and
 * DownloadTask objects that perform them. start reuses an existing task for the URL if one exists;
 * otherwise it finds or creates a bean and wraps it in a new DownloadTaskWithPause. pause, cancel
 * and the listener methods then find that task by URL, so the URL is the only key.
 */
package com.landania.firefly.download;

import android.content.Context;
import android.text.TextUtils;

import com.landania.firefly.utils.CMBCLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager {

    private static final String TAG = DownloadManager.class.getSimpleName();
    /**
     * volatile works with the double-checked locking in getInstance so that another thread never
     * sees a partly constructed instance.
     */
    private static volatile DownloadManager mInstance = null;

    /**
     * Holds the application context taken from the first caller's context.
     */
    private static Context mContext;

    /**
     * With five threads, at most five tasks run at once; later submissions wait in the pool's
     * queue.
     */
    private ExecutorService mExecutorService;

    /**
     * Records stay here after their task ends; in this class, only cancel removes one.
     */
    private List<DownloadBean> mTaskBeanList = new ArrayList<DownloadBean>();
    private List<DownloadTask> mTaskList = new ArrayList<DownloadTask>();

    private final Object TASK_LIST_LOCK = new Object();
    private final Object TASK_BEAN_LIST_LOCK = new Object();


    /**
     * 缺省的
     */
    private DownloadManager(Context context) {
        mContext = context.getApplicationContext();

        if (mExecutorService == null) {
            mExecutorService = Executors.newFixedThreadPool(5);
        }
    }


    /**
     * Returns null for a null context. Once the instance exists, later calls ignore their context
     * argument and return that same instance.
     */
    public static DownloadManager getInstance(Context context) {
        if (context == null) {
            return null;
        }

        if (mInstance == null) {
            synchronized (DownloadManager.class) {
                if (mInstance == null) {
                    mInstance = new DownloadManager(context);
                }
            }
        }
        return mInstance;
    }


    /**
     * 获得下载列表
     *
     * @return
     */
    public List<DownloadBean> getDownloadTaskList() {
        // The read-only view wraps the current list object. It reflects later adds and removes,
        // but not a replacement list assigned by getTaskListFromDB.
        return Collections.unmodifiableList(mTaskBeanList);
    }


    /**
     * 获得某个下载任务的状态
     *
     * @param url
     * @return 如果不存在，返回null
     */
    public DownloadBean getDownloadTaskInfo(String url) {
        synchronized (TASK_BEAN_LIST_LOCK) {
            for (DownloadBean taskBean : mTaskBeanList) {
                // The first bean whose URL equals the argument is returned, or null if none
                // matches.
                if (taskBean.getUrl().equals(url)) {
                    return taskBean;
                }
            }
        }

        return null;
    }


    /**
     * 列表为空时从数据库加载下载列表
     *
     */
    private List<DownloadBean> getTaskListFromDB() {
        synchronized (TASK_BEAN_LIST_LOCK) {
            // Loads from the database only while the in-memory list is empty, replacing the list
            // reference. Beans loaded this way come back with active states changed to PAUSE by
            // the DB handler.
            if (mTaskBeanList.size() <= 0) {
                DownloadDBHandler dbHandler = new DownloadDBHandler(mContext);
                mTaskBeanList = dbHandler.query();
            }
        }

        return mTaskBeanList;
    }


    /**
     * 开始下载
     *
     * @param url
     *            下载url(注：此url将作为主键，请注意唯一性)
     * @param listener
     *            下载回调
     */
    public void start(String url, DownloadListener listener) {
        start(url, null, null, null, listener);
    }

    /**
     * 开始下载
     *
     * @param url
     *            下载url(注：此url将作为主键，请注意唯一性)
     * @param md5
     *            文件的md5
     * @param listener
     *            下载回调
     */
    public void start(String url, String md5, DownloadListener listener) {
        start(url, md5, null, null, listener);
    }

    /**
     * 开始下载
     *
     * @param url
     *            下载url(注：此url将作为主键，请注意唯一性)
     * @param savdDir
     *            保存目录，为空则默认为缺省下载目录
     * @param listener
     *            下载回调
     */
    public void start(String url, DownloadListener listener, String savdDir) {
        start(url, null, savdDir, null, listener);
    }

    /**
     * 开始下载
     *
     * @param url
     *            下载url(注：此url将作为主键，请注意唯一性)
     * @param md5
     *            文件的md5
     * @param savdDir
     *            保存目录，为空则默认为缺省下载目录
     * @param listener
     *            下载回调
     */
    public void start(String url, String md5, DownloadListener listener, String savdDir) {
        start(url, md5, savdDir, null, listener);
    }

    /**
     * 开始下载
     *
     * @param url
     *            下载url(注：此url将作为主键，请注意唯一性)
     * @param savdDir
     *            保存目录，为空则默认为缺省下载目录
     * @param saveName
     *            保存的文件名字
     * @param listener
     *            下载回调
     */
    public void start(String url, String savdDir, String saveName, DownloadListener listener) {
        start(url, null, savdDir, saveName, listener);
    }

    /**
     * 开始下载
     *
     * @param url
     *            下载url(注：此url将作为主键，请注意唯一性)
     * @param md5
     *            文件的md5
     * @param savdDir
     *            保存目录，为空则默认为缺省下载目录
     * @param saveName
     *            保存的文件名字
     * @param listener
     *            下载回调
     */
    public void start(String url, String md5, String savdDir, String saveName, DownloadListener listener) {
        // 任务已在下载队列中：正在下载则回调onMultipled，否则重新执行
        synchronized (TASK_LIST_LOCK) {
            try {
                DownloadTask searchTask = null;
                for (DownloadTask task : mTaskList) {
                    if (task.getUrl() != null && task.getUrl().equals(url)) {
                        searchTask = task;
                        // Rebinding the listener means the latest caller receives callbacks for
                        // the existing task, even when that caller is only told onMultipled.
                        searchTask.setListener(listener);
                        break;
                    }
                }
                if (searchTask != null) {
                    // A task already in DOWNLOADING is not resubmitted. In any other state, the
                    // same task object runs again with a non-empty md5 and save directory applied;
                    // saveName is not applied on this path.
                    if (DownloadState.DOWNLOADING.equals(searchTask.getState())) {
                        listener.onMultipled(url);
                        return;
                    }

                    // 重新下载
                    if (!TextUtils.isEmpty(md5)) {
                        searchTask.setMd5(md5);
                    }

                    if (!TextUtils.isEmpty(savdDir)) {
                        searchTask.setSavedir(savdDir);
                    }
                    mExecutorService.execute(searchTask);
                    return;
                }
            } catch (Exception e) {
                CMBCLog.e(TAG, e.getMessage(), e);
            }

        }

        // 不在下载队列中，查找已有的下载信息
        DownloadBean searchTaskBean = null;
        // Reached when no task exists for the URL. An existing bean, such as one loaded from the
        // database, is reused, so its saved sizes and paths carry over.
        synchronized (TASK_BEAN_LIST_LOCK) {
            for (DownloadBean taskBean : mTaskBeanList) {
                if (taskBean.getUrl().equals(url)) {
                    searchTaskBean = taskBean;
                    break;
                }
            }
        }

        if (searchTaskBean == null) {
            // 新建DownloadBean
            DownloadBean downloadBean = new DownloadBean();
            downloadBean.setUrl(url);

            if (!TextUtils.isEmpty(md5)) {
                downloadBean.setMd5(md5);
            }

            // A null or empty md5, directory or name leaves the new bean's default value in place.
            downloadBean.setCreateTime(System.currentTimeMillis());

            // 下载文件目录
            if (!TextUtils.isEmpty(savdDir)) {
                downloadBean.setSavedir(savdDir);
            }

            if (!TextUtils.isEmpty(saveName)) {
                downloadBean.setFileName(saveName);
            }

            synchronized (TASK_BEAN_LIST_LOCK) {
                mTaskBeanList.add(downloadBean);
            }

            searchTaskBean = downloadBean;
        }

        // 创建下载
        DownloadTaskWithPause task = new DownloadTaskWithPause(mContext, searchTaskBean, listener);
        // Each new task is registered before it is submitted, so later pause, cancel and listener
        // calls can find it by URL.
        mTaskList.add(task);
        mExecutorService.execute(task);

    }


    /**
     * 暂停
     * 
     * @param url
     */
    public void pause(String url) {
        synchronized (TASK_LIST_LOCK) {
            for (DownloadTask task : mTaskList) {
                // Acts only on the first task that both has this URL and is a
                // DownloadTaskWithPause; other tasks are skipped.
                if (task.getUrl().equals(url) && task instanceof DownloadTaskWithPause) {
                    ((DownloadTaskWithPause) task).pause();
                    break;
                }
            }
        }
    }


    /**
     * 取消
     * 
     * @param url
     */
    public void cancel(String url) {
        synchronized (TASK_LIST_LOCK) {
            for (DownloadTask task : mTaskList) {
                if (task.getUrl().equals(url)) {
                    // Removes the task and its bean from both lists before cancelling. The
                    // immediate break stops iteration over the list just changed, which would
                    // otherwise throw ConcurrentModificationException on the next step.
                    mTaskList.remove(task);
                    mTaskBeanList.remove(task.getDownloadBean());
                    task.cancel();
                    break;
                }
            }
        }
    }


    public void removeListener(String url) {
        synchronized (TASK_LIST_LOCK) {
            for (DownloadTask task : mTaskList) {
                if (task.getUrl().equals(url)) {
                    // Acts on the first task whose URL matches; if none matches, nothing happens.
                    task.cancelListener();
                    break;
                }
            }
        }
    }


    public void addListener(String url, DownloadListener listener) {
        synchronized (TASK_LIST_LOCK) {
            for (DownloadTask task : mTaskList) {
                if (task.getUrl().equals(url)) {
                    // Replaces the listener of the first matching task; a URL with no task is
                    // ignored.
                    task.setListener(listener);
                    break;
                }
            }
        }
    }

}
