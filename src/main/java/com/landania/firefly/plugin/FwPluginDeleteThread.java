/*
 * Thread that removes a web plugin's extracted files, its downloaded file and its database row,
 * then reports the result to the host through WorkManager under the "plugin_delete" tag.
 */
package com.landania.firefly.plugin;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.landania.firefly.utils.FileUtil;
import com.landania.firefly.work.WorkManager;

/**
 * 插件删除线程
 */
class FwPluginDeleteThread extends Thread {

    private Context mContext;
    private FwPlugin mPlugin;

    public FwPluginDeleteThread(Context context, FwPlugin fwPlugin) {
        mContext = context;
        mPlugin = fwPlugin;
    }

    @Override
    public void run() {

        // 3: 失败, 1: 成功
        int msgWhat = 3;
        // msg_what stays 3 (failure) for a null plugin, an empty name or a plugin that is not a
        // WebPlugin. It becomes 1 only when the database row is deleted, whatever happened to the
        // files.
        if (null != mPlugin && !TextUtils.isEmpty(mPlugin.name)) {
            //当前webPlugin生命周期结束 将解压文件及下载的文件删除
            if (mPlugin instanceof WebPlugin){
                String pluginPathInCache = FwPluginManager.getInstance(mContext).getPluginPathInCache(mPlugin);
                String downloadPluginPathInCache = FwPluginManager.getInstance(mContext).getDownloadPluginPathInCache(mPlugin);
                FileUtil.deleteFile(pluginPathInCache);
                FileUtil.deleteFile(downloadPluginPathInCache);
                WebPluginDbHandler webPluginDbHandler = new WebPluginDbHandler(mContext);
                boolean isSuccess = webPluginDbHandler.delete(mPlugin.name);
                if (isSuccess){
                    msgWhat = 1;
                }
            }
        }

        sendMessage(msgWhat);
    }

    private void sendMessage(int msgWhat) {
        Bundle bundle = new Bundle();
        // The plugin is attached only when present, so the receiver may get msg_what alone.
        if (null != mPlugin) {
            bundle.putParcelable("plugins", mPlugin);
        }
        bundle.putInt("msg_what", msgWhat);
        WorkManager.getInstance(mContext).sendMessageToHost("plugin_delete", bundle);
    }
}
