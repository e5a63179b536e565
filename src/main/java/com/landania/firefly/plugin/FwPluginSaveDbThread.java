/*
 * Persists the plugin registry on a background thread, each part through its own DB handler. It
 * writes the given web plugin map, then every WebPluginInfo currently held by FwPluginManager,
 * then the given inner plugin map. Nothing is written when the context is null.
 */
package com.landania.firefly.plugin;

import android.content.Context;

import java.util.Map;

class FwPluginSaveDbThread extends Thread {

	private static final String TAG = "FwPluginSaveDbThread";

	private Context mContext;
	private Map<String, WebPlugin> mWebPluginMap;
	private Map<String, InnerPlugin> mInnerPluginMap;

	public FwPluginSaveDbThread(Context context, Map<String, WebPlugin> webPlugins,
			Map<String, InnerPlugin> innerPlugins) {
		this.mContext = context;
		this.mWebPluginMap = webPlugins;
		this.mInnerPluginMap = innerPlugins;
	}

	@Override
	public void run() {
		if (mContext != null) {
			// 保存webPlugin的相关信息到数据库
			WebPluginDbHandler wdh = new WebPluginDbHandler(mContext);
			wdh.insert(mWebPluginMap);

			WebPluginInfoDbHandler wpidh = new WebPluginInfoDbHandler(mContext);
			wpidh.insert(FwPluginManager.getInstance(mContext).getAllWebPluginInfo());

			// 保存innerPlugin的相关信息到数据库
			InnerPluginDbHandler idh = new InnerPluginDbHandler(mContext);
			idh.insert(mInnerPluginMap);
		}
	}
}
