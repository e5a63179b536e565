/*
 * Uninstall state handler that does no work itself. It hands the plugin, in a Bundle under the
 * "plugins" key, to the WorkManager worker registered as "plugin_uninstall".
 */
package com.landania.firefly.plugin;

import android.content.Context;
import android.os.Bundle;

import com.landania.firefly.work.WorkManager;

public class FwPluginUninstallState extends FwPluginParentState {

    private static final String TAG = FwPluginUninstallState.class.getSimpleName();

    public FwPluginUninstallState(Context context) {
        super(context);
    }

    @Override
    public void handle(FwPlugin plugin) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("plugins",plugin);
        WorkManager.getInstance(mContext).startWorker("plugin_uninstall",bundle);
    }
}
