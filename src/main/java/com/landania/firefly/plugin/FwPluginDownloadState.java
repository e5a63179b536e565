/*
 * Runs the download step for one plugin. handle() starts a DownloadManager download of the
 * plugin's chosen URL, checked against its chosen MD5, into the plugin's save directory. The file
 * is named after the plugin, with ".zip" for a WebPlugin or ".jar" for an InnerPlugin. Progress
 * goes to the listeners added through addDownloadListener and to FwPluginManager. On success or
 * failure, handleDownload sets the plugin status, applying a patch when updateType is 3, and then
 * calls plugin.handleState to move on. Listeners are cleared after each success or failure, so
 * each download needs its own registration.
 */
package com.landania.firefly.plugin;

import android.content.Context;

import com.landania.firefly.download.DownloadListener;
import com.landania.firefly.download.DownloadManager;
import com.landania.firefly.patch.PatchClient;
import com.landania.firefly.utils.CMBCLog;
import com.landania.firefly.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Headers;

class FwPluginDownloadState extends FwPluginParentState {
    private static final String TAG = "FwPluginDownloadState";
    /**
     * Created on the first addDownloadListener call and null until then. It is emptied after every
     * success or failure, so a registration lasts for one download only.
     */
    private ArrayList<FwPluginDownloadListener> mListeners;
    /**
     * Set by handle() and read by the shared listener's callbacks, so each callback acts on
     * whichever plugin was handed in last.
     */
    private FwPlugin mPlugin;

    public FwPluginDownloadState(Context context) {
        super(context);
    }

    @Override
    public void handle(FwPlugin plugin) {
        mPlugin = plugin;
        if (mPlugin != null) {
            CMBCLog.d(TAG, "download " + mPlugin.name + " downloadUrl is " + mPlugin.downloadUrl);
            CMBCLog.d(TAG, "download " + mPlugin.name + " fullDownloadUrl is " + mPlugin.fullDownloadUrl + "patchDownloadUrl is" + mPlugin.patchDownloadUrl);
            DownloadManager downloadManager = DownloadManager.getInstance(mContext);
            if (downloadManager != null) {
                // Counts attempts and is bumped before start. It is only bumped when a
                // DownloadManager is obtained.
                mPlugin.downloadCount = mPlugin.downloadCount + 1;
                // The plugin's type picks the file extension. A plugin that is neither type still
                // has its count bumped but gets no download.
                if (mPlugin instanceof WebPlugin) {
                    downloadManager.start(mPlugin.getUsedDownloadUrl(), mPlugin.getUsedMd5(), FwPluginManager.getInstance(mContext).getDownloadPluginSaveDir(mPlugin),
                            mPlugin.name + ".zip", mDownloadListener);
                } else if (mPlugin instanceof InnerPlugin) {
                    downloadManager.start(mPlugin.getUsedDownloadUrl(), mPlugin.getUsedMd5(), FwPluginManager.getInstance(mContext).getDownloadPluginSaveDir(mPlugin),
                            mPlugin.name + ".jar", mDownloadListener);
                }
            }
        }
    }

    /**
     * This one listener is passed to every start call. Its callbacks ignore the url argument and
     * report against mPlugin.
     */
    private DownloadListener mDownloadListener = new DownloadListener() {
        @Override
        public void onFailed(String url, int errorCode) {
            CMBCLog.d(TAG, "download " + mPlugin.name + " onFailed ");
            // handleDownload runs before the listeners are cleared. It only calls handleState and
            // does not notify them.
            handleDownload(false);
            if (mListeners != null) {
                mListeners.clear();
            }
        }

        @Override
        public void onPaused(String url) {
            CMBCLog.d(TAG, "download " + mPlugin.name + " onPaused ");
        }

        @Override
        public void onMultipled(String url) {
            CMBCLog.d(TAG, "download " + mPlugin.name + " onMultipled ");
        }

        @Override
        public void onProgress(String url, int progress) {
            if (mListeners != null) {
                for (FwPluginDownloadListener downloadListener : mListeners) {
                    downloadListener.onProgress(mPlugin.name, progress);
                }
            }
            // 更新后台任务界面的下载progress
            FwPluginManager.getInstance(mContext).updateDownloadListeners(mPlugin.name, progress);
        }

        @Override
        public void onSuccess(String url, String fileNameWithPath, Headers headers) {
            CMBCLog.d(TAG, "download " + mPlugin.name + " onSuccess ");
            handleDownload(true);
            if (mListeners != null) {
                mListeners.clear();
            }
        }
    };

    /**
     * Maps the outcome to a status, then hands control back through handleState. For example,
     * success with updateType 0 gives INSTALL_FROM_DOWNLOAD, success with updateType 3 and a
     * working patch gives the same, and any failure gives INVALID.
     */
    private void handleDownload(boolean isSucc){
        if (mPlugin != null) {
            if (isSucc) {
                // updateType 3: the download is a patch to apply onto the cached plugin
                if (3 == mPlugin.updateType) {
                    try {
                        // path is the previously downloaded plugin file in the cache, and newPath
                        // is the directory the patch was just downloaded into.
                        String path = FwPluginManager.getInstance(mContext).getDownloadPluginPathInCache(mPlugin);
                        String newPath = FwPluginManager.getInstance(mContext).getDownloadPluginSaveDir(mPlugin);
                        CMBCLog.d(TAG, "oldDownloadPluginPath " + path);
                        CMBCLog.d(TAG, "newDownloadPluginDir " + newPath);
                        boolean patchStaus = false;
                        if (mPlugin instanceof WebPlugin) {
                            // The cached path is passed as both of the first two arguments. The
                            // freshly downloaded file under newPath is the third.
                            patchStaus = PatchClient.applyPatch(path, path, newPath  + File.separator + mPlugin.name + ".zip");
                        } else if (mPlugin instanceof InnerPlugin) {
                            patchStaus = PatchClient.applyPatch(path, path, newPath  + File.separator + mPlugin.name + ".jar");
                        }
                        CMBCLog.d(TAG, "patch status is " + patchStaus);
                        if (!patchStaus) {
                            // A failed patch removes the cached file, so the INVALID plugin has no
                            // stale copy left behind.
                            FileUtil.deleteFile(path);
                            mPlugin.status = FwPluginStatus.INVALID;
                        } else {
                            mPlugin.status = FwPluginStatus.INSTALL_FROM_DOWNLOAD;
                        }

                        // The download directory is removed whether the patch worked or not.
                        // Resetting updateType keeps a later handleDownload from taking the patch
                        // branch again.
                        FileUtil.deleteFile(newPath);
                        mPlugin.updateType = 0;

                    } catch (IOException e) {
                        // On IOException the status is left as it was, and handleState below still
                        // runs.
                        CMBCLog.e(TAG, e.getMessage(), e);
                    }
                } else {
                    mPlugin.status = FwPluginStatus.INSTALL_FROM_DOWNLOAD;
                }
            } else {
                mPlugin.status = FwPluginStatus.INVALID;
            }
            mPlugin.handleState(mContext);
        }
    }

    /**
     * Null is ignored. Duplicates are not checked, so a listener added twice is notified twice per
     * progress event.
     */
    public void addDownloadListener(FwPluginDownloadListener listener) {
        if (listener != null) {
            if (mListeners == null) {
                mListeners = new ArrayList<FwPluginDownloadListener>();
            }
            mListeners.add(listener);
        }
    }
}
