/*
 * Hands the plugin to the app WorkManager's "plugin_delete" worker in a Bundle under the key
 * "plugins", so the deletion runs outside this call.
 */
package com.landania.firefly.plugin;

import android.content.Context;
import android.os.Bundle;

import com.landania.firefly.work.WorkManager;

/**
 * 插件删除状态
 */
class FwPluginDeleteState extends FwPluginParentState {

    private static final String TAG = "FwPluginDeleteState";

    public FwPluginDeleteState(Context context) {
        super(context);
    }

    @Override
    public void handle(FwPlugin fwPlugin) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("plugins", fwPlugin);
        WorkManager.getInstance(mContext).startWorker("plugin_delete", bundle);
    }
}
