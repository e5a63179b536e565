/*
 * Handler for the invalid state; its handle method takes no action on the plugin it receives.
 */
package com.landania.firefly.plugin;

import android.content.Context;

/**
 * FwPlugin无效状态类
 */
class FwFwPluginInvalidState extends FwPluginParentState {

    public FwFwPluginInvalidState(Context context) {
        super(context);
    }

    @Override
    public void handle(FwPlugin fwPlugin) {
        if (fwPlugin instanceof WebPlugin) {
            WebPlugin webPlugin =  (WebPlugin) fwPlugin;
        }

    }
}
