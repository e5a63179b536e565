/*
 * Base for plugin state handlers: each subclass gets the shared Context and acts on one plugin in
 * handle.
 */
package com.landania.firefly.plugin;

import android.content.Context;

abstract class FwPluginParentState {

    protected Context mContext;

    public FwPluginParentState(Context context) {
        this.mContext = context;
    }

    public abstract void handle(FwPlugin plugin);
}
