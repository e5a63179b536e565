/*
 * A background thread that builds the plugin list at startup and syncs it with the server. When
 * the load type is 1, run() compares the stored app version code with the current one. After an
 * upgrade it parses and saves the bundled asset config; otherwise it reads plugins from the
 * database. loadFromServer then posts the locally usable web plugins, merges the server's lists
 * into mDataSet by plugin name, saves them and sends message 1 to the host. It sends message 3
 * when no server data is obtained. Before each message, checkValid marks READY plugins whose disk
 * size or MD5 no longer matches as INVALID. mDataSet, mWebPluginInfoList and mIsLoadAsset carry
 * state between these steps, so the local load must come before the server merge.
 */
package com.landania.firefly.plugin;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.com.landania.mbank.security.MD5Utils;

import com.landania.firefly.AppConfigManager;
import com.landania.firefly.FwConstants;
import com.landania.firefly.config.GlobalConfig;
import com.landania.firefly.network.NetClient;
import com.landania.firefly.network.TeslaResponseWithJson;
import com.landania.firefly.utils.AndroidUtil;
import com.landania.firefly.utils.CMBCLog;
import com.landania.firefly.utils.FileUtil;
import com.landania.firefly.work.WorkManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FwPluginInitThread extends Thread {
    private final static String TAG = "FwPluginInitThread";
    /**
     * Fallback for a missing stored version. A first run with any positive app version code
     * therefore loads from the asset.
     */
    private final static int DEFAULT_VERSION = 0;
    private final static String UTF8 = "UTF-8";

    private final static String JSON_AVAILABLE = "available";
    private final static String JSON_REQUEST_BY_NATIVE = "requestByNative";

    private final static String JSON_TIMESTAMP = "timestamp";
    private final static String JSON_VERSION = "version";
    private final static String JSON_PROTOCOL_VERSION = "protocolVersion";
    private final static String JSON_PLUGIN_NAME = "pluginName";
    private final static String JSON_WEB_PLUGINS = "webPlugins";
    private final static String JSON_INNER_PLUGINS = "innerPlugins";

    /**
     * Holds the app version code recorded at the last successful asset load.
     */
    private final static String APP_VERSION = "app_version_for_plugin";
    /**
     * Holds the highest config version received from the server.
     */
    private final static String PLUGIN_VERSION = "plugin_version";

    /**
     * Only 1 triggers the asset or database load; any other value goes straight to the server
     * request.
     */
    private int mLoadType;
    /**
     * Stays true when the load type is not 1. That makes updateServerPluginStatus compare against
     * asset files rather than cached downloads.
     */
    private boolean mIsLoadAsset;
    private Context mContext;
    private String mServerUrl;
    private String mPluginTransId;
    private String mAssetConfigPath;
    private String mPluginParams;
    private FwPluginDataSet mDataSet;
    /**
     * Filled only by loadFromDb. It stays null otherwise, and checkValid then skips the web plugin
     * checks.
     */
    private ArrayList<WebPluginInfo> mWebPluginInfoList;

    public FwPluginInitThread(Context context, String serverUrl, String serverTransId, String assetPath, int initType) {
        this(context, serverUrl, serverTransId, assetPath, initType, null);
    }

    public FwPluginInitThread(Context context, String serverUrl, String serverTransId, String assetPath, int initType, String parmas) {
        this.mLoadType = 1;
        this.mIsLoadAsset = true;

        this.mContext = context;
        this.mServerUrl = serverUrl;
        this.mPluginTransId = serverTransId;
        this.mAssetConfigPath = assetPath;
        this.mLoadType = initType;
        this.mPluginParams = parmas;
    }

    @Override
    public void run() {
        if (mContext != null) {
            if (mLoadType == 1) {
                int record = GlobalConfig.getInstance(mContext).getInt(APP_VERSION, DEFAULT_VERSION);
                int current = AndroidUtil.getAppVersionCode(mContext);
                // For example, record 0 with current 25 loads from the asset, while record 25 with
                // current 25 reads the database.
                mIsLoadAsset = (record < current);
                if (mIsLoadAsset) {
                    loadFromAsset();
                } else {
                    loadFromDb();
                }
            }
            // Runs for every load type, and every path through it ends in a message to the host.
            loadFromServer();
        }
    }

    /**
     * Only creates the set when it is null, so lists already loaded from the asset or database are
     * kept.
     */
    private void initDataSet() {
        if (mDataSet == null) {
            mDataSet = new FwPluginDataSet();
            mDataSet.webPluginList = new ArrayList<WebPlugin>();
            mDataSet.innerPluginList = new ArrayList<InnerPlugin>();
        }
    }

    private void sendMessage(int msgType) {
        // Runs first so the bundle carries the INVALID statuses and the pruned info list.
        checkValid();
        Bundle bundle = new Bundle();
        bundle.putParcelable("plugins", mDataSet);
        if (mWebPluginInfoList != null) {
            bundle.putParcelableArrayList("web_plugin_info", mWebPluginInfoList);
        }
        bundle.putInt("msg_what", msgType);

        WorkManager.getInstance(mContext).sendMessageToHost("init_plugin", bundle);
    }

    private void loadFromDb() {
        initDataSet();
        WebPluginDbHandler dbHandler = new WebPluginDbHandler(mContext);
        mDataSet.webPluginList = dbHandler.query();
        WebPluginInfoDbHandler tempDbHandler = new WebPluginInfoDbHandler(mContext);
        mWebPluginInfoList = (ArrayList<WebPluginInfo>)tempDbHandler.query();
        InnerPluginDbHandler innerPluginDbHandler = new InnerPluginDbHandler(mContext);
        mDataSet.innerPluginList = innerPluginDbHandler.query();
    }

    /**
     * Web check: for each info entry whose named plugin is READY, the server-reported size string
     * must equal the local directory size string; otherwise the files are deleted and the plugin
     * becomes INVALID. Entries whose plugin is in another listed status are dropped from the list
     * without change. Entries with no matching plugin stay. Inner check: a READY plugin's cached
     * file must match fullMd5 when updateType is 0, or patchMd5 when it is 1.
     */
    private void checkValid() {
        if (mWebPluginInfoList != null) {
            ArrayList<WebPlugin> invalidWebPlugins = new ArrayList<WebPlugin>();
            ArrayList<WebPluginInfo> invalidWebPluginInfos = new ArrayList<WebPluginInfo>();
            Iterator<WebPluginInfo> iterator = mWebPluginInfoList.iterator();
            while(iterator.hasNext()) {
                WebPluginInfo tempInfo = iterator.next();
                WebPlugin temp = (WebPlugin)FwPlugin.getPluginByName(mDataSet.webPluginList, tempInfo.name);
                if (temp != null) {
                    switch (temp.status) {
                        case READY:
                            // 校验服务端提供的插件所占磁盘大小是否和实际插件大小相等。
                            String serverPluginSize = tempInfo.size;
                            String pluginPath = FwPluginManager.getInstance(mContext).getPluginPathInCache(temp);
                            String localPluginSize = FileUtil.getDirSizeStr(pluginPath);
                            // Exact string comparison: server "1024" with local "1024" is kept,
                            // while an empty value on either side counts as a mismatch.
                            if (TextUtils.isEmpty(serverPluginSize) || TextUtils.isEmpty(localPluginSize) || !serverPluginSize.equals(localPluginSize)) {
                                FileUtil.deleteFile(pluginPath);
                                temp.status = FwPluginStatus.INVALID;
                                invalidWebPlugins.add(temp);
                                invalidWebPluginInfos.add(tempInfo);
                                // Removing through the iterator keeps the loop valid while the
                                // list shrinks.
                                iterator.remove();
                            }
                            break;
                        case INSTALL_FROM_ASSET:
                        case INSTALL_FROM_DOWNLOAD:
                        case INVALID:
                            iterator.remove();
                            break;
                    }
                }
            }
            // Only the invalidated plugins are written back, so their INVALID status is saved and
            // their info rows are deleted.
            WebPluginDbHandler dbHandler = new WebPluginDbHandler(mContext);
            dbHandler.insert(invalidWebPlugins);
            WebPluginInfoDbHandler infoDbHandler = new WebPluginInfoDbHandler(mContext);
            infoDbHandler.delete(invalidWebPluginInfos);
        }

        if (mDataSet != null && mDataSet.innerPluginList != null) {
            ArrayList<InnerPlugin> invalidInnerPlugins = new ArrayList<InnerPlugin>();
            for (InnerPlugin tempPlugin : mDataSet.innerPluginList) {
                switch (tempPlugin.status) {
                    case READY:
                        String path = FwPluginManager.getInstance(mContext).getPluginPathInCache(tempPlugin);
                        String md5 = null;
                        switch (tempPlugin.updateType) {
                            case 0:
                                md5 = tempPlugin.fullMd5;
                                break;
                            case 1:
                                md5 = tempPlugin.patchMd5;
                                break;
                        }
                        // For any other updateType the md5 stays null and the file is not checked.
                        if (md5 != null && !MD5Utils.checkFileMD5(path, md5)) {
                            FileUtil.deleteFile(path);
                            invalidInnerPlugins.add(tempPlugin);
                            tempPlugin.status = FwPluginStatus.INVALID;
                        }
                        break;
                }
            }
            InnerPluginDbHandler dbHandler = new InnerPluginDbHandler(mContext);
            dbHandler.insert(invalidInnerPlugins);
        }
    }

    /**
     * The app version is recorded only after a successful parse, so a missing or bad asset config
     * is tried again on the next launch.
     */
    private void loadFromAsset() {
        if(!TextUtils.isEmpty(mAssetConfigPath)) {
            String info = FileUtil.readAssetsFile(mContext, mAssetConfigPath);
            mDataSet = parse(info, true);
            if (mDataSet != null) {
                saveToDb();
                GlobalConfig.getInstance(mContext).putInt(APP_VERSION, AndroidUtil.getAppVersionCode(mContext));
            }
        }
    }

    private void loadFromServer() {
        boolean isGetNewData = false;
        if (!TextUtils.isEmpty(mServerUrl)) {
            initDataSet();
            // The request body lists only the local web plugins that are READY or
            // INSTALL_FROM_ASSET, plus any extra params.
            TeslaResponseWithJson json = NetClient.doPost(mContext, mServerUrl, mPluginTransId, genUploadParams(mDataSet.webPluginList));
            if (json != null) {
                String info = json.getOutput();
                FwPluginDataSet serverDataSet = parse(info, false);
                if(serverDataSet != null) {
                    isGetNewData = true;
                    int version = GlobalConfig.getInstance(mContext).getInt(PLUGIN_VERSION, DEFAULT_VERSION);
                    // Any value other than "1" turns local web use off.
                    if ("1".equals(serverDataSet.available)) {
                        AppConfigManager.sIsUseLocalWeb = true;
                    } else {
                        AppConfigManager.sIsUseLocalWeb = false;
                    }
                    if ("1".equals(serverDataSet.requestByNative)) {
                        // Only ever set to true here and never reset to false in this class.
                        FwConstants.sIsSetRequestByNative = true;
                    }
                    // The stored version only moves upward.
                    if (serverDataSet.version > version) {
                        GlobalConfig.getInstance(mContext).putInt(PLUGIN_VERSION, serverDataSet.version);
                    }
                    if (serverDataSet.webPluginList != null) {
                        if (mDataSet.webPluginList == null) {
                            mDataSet.webPluginList = new ArrayList<WebPlugin>();
                        }
                        for (WebPlugin serverPlugin : serverDataSet.webPluginList) {
                            // A server entry replaces the local entry with the same name and is
                            // appended at the end. Local plugins absent from the server list stay
                            // as they are.
                            WebPlugin localPlugin = (WebPlugin)WebPlugin.getPluginByName(mDataSet.webPluginList, serverPlugin.name);
                            if (localPlugin != null) {
                                serverPlugin = (WebPlugin)updateServerPluginStatus(localPlugin, serverPlugin);
                                mDataSet.webPluginList.remove(localPlugin);
                            }
                            mDataSet.webPluginList.add(serverPlugin);
                        }
                    }
                    if (serverDataSet.innerPluginList != null) {
                        if (mDataSet.innerPluginList == null) {
                            mDataSet.innerPluginList = new ArrayList<InnerPlugin>();
                        }
                        for (InnerPlugin serverPlugin : serverDataSet.innerPluginList) {
                            InnerPlugin localPlugin = (InnerPlugin) InnerPlugin.getPluginByName(mDataSet.innerPluginList, serverPlugin.name);
                            if (localPlugin != null) {
                                serverPlugin = (InnerPlugin) updateServerPluginStatus(localPlugin, serverPlugin);
                                mDataSet.innerPluginList.remove(localPlugin);
                            }
                            mDataSet.innerPluginList.add(serverPlugin);
                        }
                    }
                    saveToDb();
                    sendMessage(1);
                }
            }
        }
        // Covers an empty URL, a null response and output that fails to parse.
        if (!isGetNewData) {
            AppConfigManager.sIsUseLocalWeb = false;
            sendMessage(3);
        }
    }

    /**
     * Decides which object represents the plugin after the merge. A server updateType of 2 means
     * DELETING. With equal versions, the server fullMd5 is compared with the MD5 of the asset file
     * or the cached download. On a match the local object is returned with its status; otherwise
     * the status is derived from server rules.
     */
    private FwPlugin updateServerPluginStatus(FwPlugin localPlugin, FwPlugin serverPlugin) {
        if (localPlugin != null && serverPlugin != null) {
            if (serverPlugin.updateType == 2) {
                serverPlugin.status = FwPluginStatus.DELETING;
            } else if (serverPlugin.version.equals(localPlugin.version)) {
                if (mIsLoadAsset) {
                    String assetPluginPath = FwPluginManager.getInstance(mContext).getPluginPathInAsset(localPlugin);
                    if (!TextUtils.isEmpty(serverPlugin.fullMd5)
                            && serverPlugin.fullMd5.equals(MD5Utils.getAssetFileMD5(mContext, assetPluginPath))) {
                        // Returning the local object discards every field the server sent for this
                        // plugin.
                        serverPlugin = localPlugin;
                    } else {
                        pluginStatusFollowServer(localPlugin, serverPlugin);
                    }
                } else {
                    String localPluginZipPath = FwPluginManager.getInstance(mContext).getDownloadPluginPathInCache(localPlugin);
                    if (!TextUtils.isEmpty(serverPlugin.fullMd5) && serverPlugin.fullMd5.equals(MD5Utils.getFileMD5(localPluginZipPath))) {
                        serverPlugin = localPlugin;
                    } else {
                        pluginStatusFollowServer(localPlugin, serverPlugin);
                    }
                }
            } else { // server version different form local version.
                pluginStatusFollowServer(localPlugin, serverPlugin);
            }
        }
        return serverPlugin;
    }

    /**
     * instantDownload forces DOWNLOAD. Otherwise a READY local copy becomes NEED_UPDATE and
     * anything else becomes UNDOWNLOAD.
     */
    private void pluginStatusFollowServer(FwPlugin localPlugin, FwPlugin serverPlugin) {
        if (localPlugin != null && serverPlugin != null) {
            if (serverPlugin.instantDownload) {
                serverPlugin.status = FwPluginStatus.DOWNLOAD;
            } else {
                if (localPlugin.status == FwPluginStatus.READY) {
                    serverPlugin.status = FwPluginStatus.NEED_UPDATE;
                } else {
                    serverPlugin.status = FwPluginStatus.UNDOWNLOAD;
                }
            }
        }
    }

    /**
     * Returns null on empty input or any JSON error. A list stays null when its key is absent, and
     * the merge skips null lists rather than treating them as empty.
     */
    private FwPluginDataSet parse(String srcStr, boolean isAsset) {
        if (TextUtils.isEmpty(srcStr)) {
            return null;
        }
        try {
            FwPluginDataSet dataSet = new FwPluginDataSet();
            String info = new String(srcStr.getBytes(UTF8), UTF8);
            JSONObject jsonObject = new JSONObject(info);
            dataSet.timeStamp = jsonObject.optString(JSON_TIMESTAMP);
            // A missing version becomes 0, which never raises the stored version.
            dataSet.version = jsonObject.optInt(JSON_VERSION);
            dataSet.protocolVersion = jsonObject.optString(JSON_PROTOCOL_VERSION);
            dataSet.available = jsonObject.optString(JSON_AVAILABLE);
            dataSet.requestByNative = jsonObject.optString(JSON_REQUEST_BY_NATIVE);

            // 解析web plugin信息
            JSONArray webArray = jsonObject.optJSONArray(JSON_WEB_PLUGINS);
            if (webArray != null) {
                dataSet.webPluginList = new ArrayList<WebPlugin>();
                for (int i = 0; i < webArray.length(); i++) {
                    // A non-object element throws JSONException, which aborts the whole parse and
                    // returns null.
                    JSONObject objWeb = webArray.getJSONObject(i);
                    WebPlugin web = WebPlugin.parseJson(objWeb);
                    // A nameless entry takes its name from the local plugin with the same
                    // pluginId. During the asset load mDataSet is still null, so nameless entries
                    // are dropped there.
                    if (web != null && TextUtils.isEmpty(web.name) && mDataSet != null) {
                        FwPlugin tmpPlugin = FwPlugin.getPluginById(mDataSet.webPluginList, web.pluginId);
                        if (tmpPlugin != null) {
                            web.name = tmpPlugin.name;
                        }
                    }
                    if(web != null && !TextUtils.isEmpty(web.name)) {
                        initPluginStatus(web, isAsset);
                        dataSet.webPluginList.add(web);
                    }
                }
            }

            // 解析inner plugin信息
            JSONArray innerArray = jsonObject.optJSONArray(JSON_INNER_PLUGINS);
            if (innerArray != null) {
                dataSet.innerPluginList = new ArrayList<InnerPlugin>();
                for (int i = 0; i < innerArray.length(); i++) {
                    JSONObject objWeb = innerArray.getJSONObject(i);
                    InnerPlugin inner = InnerPlugin.parseJson(objWeb);
                    if (inner != null && !TextUtils.isEmpty(inner.name)) {
                        initPluginStatus(inner, isAsset);
                        dataSet.innerPluginList.add(inner);
                    }
                }
            }
            return dataSet;
        } catch (UnsupportedEncodingException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        } catch (JSONException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Asset entries are always INSTALL_FROM_ASSET. A server entry marked instantDownload but
     * without a downloadUrl becomes INVALID rather than DOWNLOAD.
     */
    private void initPluginStatus(FwPlugin plugin, boolean isAsset) {
        if (plugin != null && !TextUtils.isEmpty(plugin.name)) {
            if (isAsset) {
                plugin.status = FwPluginStatus.INSTALL_FROM_ASSET;
            } else {
                if (plugin.instantDownload) {
                    if (TextUtils.isEmpty(plugin.downloadUrl)) {
                        plugin.status = FwPluginStatus.INVALID;
                    } else {
                        plugin.status = FwPluginStatus.DOWNLOAD;
                    }
                } else {
                    plugin.status = FwPluginStatus.UNDOWNLOAD;
                }
            }
        }
    }

    /**
     * Produces e.g. {"webPlugins":[{"pluginId":…,"pluginVersion":…}]}, with each top-level key of
     * mPluginParams copied in. A params key named webPlugins replaces the list.
     */
    private JSONObject genUploadParams(ArrayList<WebPlugin> webplugins) {
        JSONObject out = new JSONObject();
        try {
            if (webplugins != null) {
                JSONArray array = new JSONArray();
                for (WebPlugin webPlugin : webplugins) {
                    // 只上报已就绪或内置的插件
                    if (webPlugin.status == FwPluginStatus.READY || webPlugin.status == FwPluginStatus.INSTALL_FROM_ASSET) {
                        JSONObject pluginJson = new JSONObject();
                        pluginJson.put("pluginId", webPlugin.pluginId);
                        pluginJson.put("pluginVersion", webPlugin.version);
                        array.put(pluginJson);
                    }
                }
                out.put("webPlugins", array);
            }
            // 合并额外的params到顶层
            if (!TextUtils.isEmpty(mPluginParams)) {
                // mPluginParams must be a JSON object string. Otherwise the exception is logged
                // and whatever was built so far is returned.
                JSONObject paramsJson = new JSONObject(mPluginParams);
                Iterator<String> iterator = paramsJson.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Object value = paramsJson.get(key);
                    out.put(key, value);
                }
            }
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        }
        return out;
    }

    /**
     * Writes both lists in full. It is called after a successful asset load and after each server
     * merge.
     */
    private void saveToDb() {
        if (mDataSet != null) {
            if (mDataSet.webPluginList != null) {
                WebPluginDbHandler dbHandler = new WebPluginDbHandler(mContext);
                dbHandler.insert(mDataSet.webPluginList);
            }
            if (mDataSet.innerPluginList != null) {
                InnerPluginDbHandler dbHandler = new InnerPluginDbHandler(mContext);
                dbHandler.insert(mDataSet.innerPluginList);
            }
        }
    }
}
