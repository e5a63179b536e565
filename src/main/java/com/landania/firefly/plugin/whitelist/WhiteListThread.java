/*
 * Background thread that loads a whitelist and a list of HTTPS signature entries, first from a
 * local source and then from a server, and passes each snapshot to the host through WorkManager.
 * When loadType is 1, run picks the local source: the bundled asset JSON if the app version
 * compares as newer than the stored one, otherwise the two databases, with a fallback to the
 * asset. loadFromServer then may fetch a signature array, posts the stored update timestamp to the
 * main server URL and replaces the lists with any non-empty result. The two list fields are the
 * state shared by these steps; sendMessage copies them into a Bundle tagged with a numeric code,
 * and saveToDb persists them with the timestamp.
 */
package com.landania.firefly.plugin.whitelist;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.landania.firefly.config.GlobalConfig;
import com.landania.firefly.network.HttpsSignDBHandler;
import com.landania.firefly.network.HttpsSignInfo;
import com.landania.firefly.network.NetClient;
import com.landania.firefly.network.TeslaResponseWithJson;
import com.landania.firefly.utils.AndroidUtil;
import com.landania.firefly.utils.CMBCLog;
import com.landania.firefly.utils.FileUtil;
import com.landania.firefly.work.WorkManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 白名单线程
 */
public class WhiteListThread extends Thread {
    private static final String TAG = "WhiteListThread";
    private static final String UTF8 = "UTF-8";
    /**
     * Key for the timestamp posted to the server; loadFromAsset writes it directly, the loadFromDb
     * fallback resets it, and saveToDb advances it only after a successful whitelist insert.
     */
    private static final String WHITELIST_UPDATE_TIME = "whitelist_update_time";
    private static final String SP_APP_VERSION = "sp_app_version_for_whitelist";
    private static final String DEFAULT_VERSION = "0.0.0";
    /**
     * Sent when no timestamp is stored, and written by the loadFromDb fallback so the next request
     * carries it instead of the old value.
     */
    private static final String UPDATE_TIME_ZERO = "00000000000000";

    private static final String JSON_WHITELIST = "whiteLists";
    private static final String JSON_UPDATE_TIME = "updateTime";
    private static final String JSON_SIGNS = "signs";

    private Context mContext;
    private String mServerUrl;
    private String mTransId;
    private String mAssetConfigPath;
    private String mAppVersion;
    private String mHttpsSignsUrl;

    /**
     * Shared by every load step and copied by sendMessage; it can become null when a database
     * query or parsed data set yields null, hence the null checks throughout.
     */
    private ArrayList<WhiteListItem> mWhiteItemList = new ArrayList<>();
    private ArrayList<HttpsSignInfo> mSignList = new ArrayList<>();

    /**
     * Only 1 runs the local load stage; any other value goes straight to the server step.
     */
    private int mLoadType = 1;

    private WhiteListCallback mWhiteListCallback;

    /**
     * onError is called only when the server POST returns null, with code 100008 and a null
     * message.
     */
    public interface WhiteListCallback {
        void onSuccess();

        void onError(int errorCode, String errorMsg);
    }

    public interface HttpsSignCallback {
        void onResult();

        void onDBFinish();
    }

    /**
     * Builds the thread without a callback, so a failed server request is reported to no one.
     */
    public WhiteListThread(Context context, String serverUrl, String transId,
                           String assetConfigPath, String appVersion, int loadType) {
        this(context, serverUrl, transId, assetConfigPath, appVersion, loadType, null);
    }

    public WhiteListThread(Context context, String serverUrl, String transId,
                           String assetConfigPath,
                           String appVersion, int loadType,
                           WhiteListCallback whiteListCallback) {
        mContext = context;
        mServerUrl = serverUrl;
        mTransId = transId;
        mAssetConfigPath = assetConfigPath;
        mLoadType = loadType;
        mAppVersion = appVersion;
        mWhiteListCallback = whiteListCallback;
    }

    /**
     * Read by loadFromServer on this thread; set it before start() or the signature fetch is
     * skipped.
     */
    public void setHttpsSignsUrl(String url) {
        mHttpsSignsUrl = url;
    }

    @Override
    public void run() {
        // A null context makes the thread do nothing at all.
        if (mContext != null) {
            if (mLoadType == 1) {
                // loadFromAsset stores mAppVersion under this key, and that is what the next run
                // compares against.
                String spVersion = GlobalConfig.getInstance(mContext).getString(SP_APP_VERSION, DEFAULT_VERSION);
                //比较版本号，当前版本比之前保存的版本高，直接读取assets
                if (AndroidUtil.compareVersion(mAppVersion, spVersion)) {
                    CMBCLog.d(TAG, "loadFromAsset");
                    loadFromAsset();
                } else {
                    CMBCLog.d(TAG, "loadFromDb");
                    loadFromDb();
                }
            }
            // Runs for every load type, after the local stage, so the host gets the local snapshot
            // before the server result.
            loadFromServer();
        }
    }

    /**
     * 从assets取本地白名单，并缓存为之前的时间戳
     */
    private void loadFromAsset() {
        // whiteLists is null if the asset JSON has no whitelist array; the earlier sign list is
        // replaced only when the asset has a non-empty signs array.
        WhiteListDataSet dataSet =  readAsset();
        if (dataSet != null) {
            mWhiteItemList = dataSet.whiteLists;
            if (dataSet.signs != null && dataSet.signs.size() > 0) {
                mSignList = dataSet.signs;
            }
            // Code 5 tells the host the signs are ready; code 2 follows once the whitelist has
            // been saved.
            sendMessage(5);
            if (!TextUtils.isEmpty(dataSet.updateTime)) {
                // Also written again by saveToDb, but only if its insert succeeds.
                GlobalConfig.getInstance(mContext).putString(WHITELIST_UPDATE_TIME, dataSet.updateTime);
                CMBCLog.d(TAG, "保存本地白名单时间戳：" + dataSet.updateTime);
                saveToDb(dataSet.updateTime);
            }
            sendMessage(2);
        }
        // Recorded even when the asset is missing or unparsable, so later runs use the database.
        GlobalConfig.getInstance(mContext).putString(SP_APP_VERSION, mAppVersion);
    }

    /**
     * 读取assets
     */
    private WhiteListDataSet readAsset() {
        // An empty path yields null, which callers treat as having no asset.
        if (!TextUtils.isEmpty(mAssetConfigPath)) {
            String content = FileUtil.readAssetsFile(mContext, mAssetConfigPath);
            return parse(content);
        }
        return null;
    }

    private void loadFromDb() {
        HttpsSignDBHandler httpsDbHandler = new HttpsSignDBHandler(mContext);
        // The cast assumes query returns an ArrayList; a null result is allowed and handled below.
        mSignList = (ArrayList<HttpsSignInfo>) httpsDbHandler.query();
        if (mSignList == null) {
            CMBCLog.d(TAG, "loadFromDb_sign : null");
        } else {
            CMBCLog.d(TAG, "loadFromDb_sign : " + mSignList.size());
        }
        //返回主进程，通知已经获取到SSL正确性Config
        sendMessage(5);

        WhiteListDbHandler dbHandler = new WhiteListDbHandler(mContext);
        mWhiteItemList = (ArrayList<WhiteListItem>) dbHandler.query();
        if (mWhiteItemList == null || mWhiteItemList.size() <= 0) {
            CMBCLog.d(TAG, "loadFromDb_whiteList : null");
        } else {
            CMBCLog.d(TAG, "loadFromDb_whiteList : " + mWhiteItemList.size());
        }
        // The fallback runs only when both lists are empty, and then fills only the empty ones;
        // e.g. signs in the database but no whitelist skips it. Asset data loaded here is not
        // saved until the server step calls saveToDb.
        if ((mWhiteItemList == null || mWhiteItemList.size() <= 0)
                && (mSignList == null || mSignList.size() <= 0)) {
            // 容错，如果时间戳不为空重置为0 重新读取下本地
            CMBCLog.d(TAG, "容错，时间戳清零，重新读取assets");
            GlobalConfig.getInstance(mContext).putString(WHITELIST_UPDATE_TIME, UPDATE_TIME_ZERO);
            WhiteListDataSet dataSet =  readAsset();
            if (dataSet != null) {
                if (mWhiteItemList == null || mWhiteItemList.size() <= 0) {
                    mWhiteItemList = dataSet.whiteLists;
                }
                if (mSignList == null || mSignList.size() <= 0) {
                    mSignList = dataSet.signs;
                }
            }
        }
        // Sent after the fallback so the host receives whatever the asset supplied.
        sendMessage(2);
    }

    /**
     * 从服务器加载数据，首先取本地时间戳，然后和服务端数据比较替换更新
     */
    private void loadFromServer() {
        // An empty server URL skips all network work, saving and codes 1 and 3.
        if (TextUtils.isEmpty(mServerUrl)) {
            return;
        }
        if (!TextUtils.isEmpty(mHttpsSignsUrl)) {
            Request request = new Request.Builder()
                    .url(mHttpsSignsUrl)
                    .build();
            // An empty response sends code 4 without parsing, so the host is told on both paths.
            String response = NetClient.getStringFromWeb(mContext, request);
            if (!TextUtils.isEmpty(response)) {
                parseHttps(response);
            } else {
               sendMessage(4);
            }
            // Signs are saved even if the fetch added none.
            if (mSignList != null && mSignList.size() > 0) {
                saveHttpsSignToDb();
            }
        }
        // Kept as updateString and saved unchanged at the end unless the server returns a new
        // timestamp.
        String updateString = GlobalConfig.getInstance(mContext).getString(WHITELIST_UPDATE_TIME, UPDATE_TIME_ZERO);

        JSONObject req = new JSONObject();
        try {
            req.put(JSON_UPDATE_TIME, updateString);
        } catch (JSONException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        }

        boolean isUpdateData = false;  // 是否需要更新数据
        TeslaResponseWithJson response = NetClient.doPost(mContext, mServerUrl, mTransId, req);
        if (response != null) {
            String output = response.getOutput();
            WhiteListDataSet dataSet = parse(output);
            // isUpdateData is set whenever the output parses as a JSON object, even if both arrays
            // are empty or missing; lists are replaced only when the server sends non-empty ones,
            // so empty arrays keep local data.
            if (dataSet != null) {
                if (dataSet.whiteLists != null && dataSet.whiteLists.size() > 0) {
                    if (mWhiteItemList == null) {
                        mWhiteItemList = new ArrayList<>();
                    } else {
                        // Cleared in place rather than reassigned; sendMessage copies the list, so
                        // Bundles already sent are unaffected.
                        mWhiteItemList.clear();
                    }
                    mWhiteItemList.addAll(dataSet.whiteLists);
                }
                if (dataSet.signs != null && dataSet.signs.size() > 0) {
                    if (mSignList == null) {
                        mSignList = new ArrayList<>();
                    } else {
                        mSignList.clear();
                    }
                    mSignList.addAll(dataSet.signs);
                }
                isUpdateData = true;
                if (!TextUtils.isEmpty(dataSet.updateTime)){
                    updateString = dataSet.updateTime;
                }
            }
        } else {
            if (mWhiteListCallback != null) {
                // 无响应，没有可用的错误信息
                mWhiteListCallback.onError(100008, null);
            }
        }
        // Code 1 after a parsed server result, 3 after a null response or unparsable output.
        if (isUpdateData) {
            sendMessage(1);
        } else {
            sendMessage(3);
        }
        // Runs on failure as well, rewriting the current lists with the old timestamp.
        saveToDb(updateString);
    }

    /**
     * 存数据库
     */
    private void saveToDb(String updateString) {
        WhiteListDbHandler dbHandler = new WhiteListDbHandler(mContext);
        // The timestamp advances only when the insert returns true, so after a failed insert the
        // next request sends the old one again.
        if(dbHandler.insert(mWhiteItemList)){
            GlobalConfig.getInstance(mContext).putString(WHITELIST_UPDATE_TIME, updateString);
        }
        saveHttpsSignToDb();
    }

    /**
     * 保存https证书指纹到数据库
     */
    private void saveHttpsSignToDb() {
        HttpsSignDBHandler httpsDbHandler = new HttpsSignDBHandler(mContext);
        httpsDbHandler.insert(mSignList);
    }

    /**
     * 发送消息主线程
     */
    private void sendMessage(int what) {
        // Copies both lists so the host's snapshot is not changed by later clear/addAll here. The
        // whitelist is sent even when empty; signs only when non-empty.
        Bundle bundle = new Bundle();
        // 进行内存交换,保证线程安全
        if (mWhiteItemList != null) {
            ArrayList<WhiteListItem> tempList = new ArrayList<>();
            tempList.addAll(mWhiteItemList);
            bundle.putParcelableArrayList("whitelist", tempList);
        }
        if (mSignList != null && mSignList.size() > 0) {
            ArrayList<HttpsSignInfo> tempList = new ArrayList<>();
            tempList.addAll(mSignList);
            bundle.putParcelableArrayList("signs", tempList);
        }
        bundle.putInt("msg_what", what);
        WorkManager.getInstance(mContext).sendMessageToHost("load_whitelist", bundle);
    }

    /**
     * 解析白名单数据
     */
    private WhiteListDataSet parse(String srcStr) {
        if (TextUtils.isEmpty(srcStr)) {
            return null;
        }
        // Any encoding or JSON error is logged, and the method returns null.
        JSONObject jsonObject = null;
        try {
            String jsonStr = new String(srcStr.getBytes(UTF8), UTF8);
            jsonObject = new JSONObject(jsonStr);
        } catch (UnsupportedEncodingException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        } catch (JSONException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        }
        if (jsonObject != null) {
            WhiteListDataSet dataSet = new WhiteListDataSet();
            // optString gives an empty string for a missing key, which callers treat as no
            // timestamp.
            dataSet.updateTime = jsonObject.optString(JSON_UPDATE_TIME);
            JSONArray jsonArray = jsonObject.optJSONArray(JSON_WHITELIST);
            if (jsonArray != null) {
                dataSet.whiteLists = new ArrayList<WhiteListItem>();
                int len = jsonArray.length();
                for(int i=0; i<len; i++) {
                    JSONObject jsonItem = jsonArray.optJSONObject(i);
                    if (jsonItem != null) {
                        WhiteListItem item = WhiteListItem.parseJson(jsonItem);
                        if (item != null) {
                            // Duplicates by WhiteListItem.equals keep the later entry at the end:
                            // A, B, A2 with A2 equal to A gives B, A2.
                            if (dataSet.whiteLists.contains(item)) {
                                dataSet.whiteLists.remove(item);
                            }
                            dataSet.whiteLists.add(item);
                        }
                    }
                }
            }
            JSONArray jsonSignArray = jsonObject.optJSONArray(JSON_SIGNS);
            if (jsonSignArray != null) {
                dataSet.signs = new ArrayList<HttpsSignInfo>();
                int len = jsonSignArray.length();
                for (int i = 0; i < len; i++) {
                    JSONObject jsonItem = jsonSignArray.optJSONObject(i);
                    if (jsonItem != null) {
                        HttpsSignInfo item = HttpsSignInfo.parse(jsonItem);
                        // Sign entries with an empty sign are dropped.
                        if (item != null && !TextUtils.isEmpty(item.sign)) {
                            dataSet.signs.add(item);
                        }
                    }
                }
            }
            return dataSet;
        }
        return null;
    }

    /**
     * Appends each new SIGN value from a JSON array of objects as an active entry. Code 4 is sent
     * on every path: success, empty input or a parse error. Entries added before an exception stay
     * in the list.
     */
    private void parseHttps(String httpsSignString) {
        if (!TextUtils.isEmpty(httpsSignString)) {
            try {
                if (mSignList == null) {
                    mSignList = new ArrayList<>();
                }
                boolean isUpdateData = false;
                // A body that is not a JSON array, or an element that is not an object, throws and
                // falls through to the final code 4.
                JSONArray arry = new JSONArray(httpsSignString);
                for (int i = 0; i < arry.length(); i++) {
                    String signString = arry.getJSONObject(i).optString("SIGN");
                    if (!TextUtils.isEmpty(signString)) {
                        // New entries are added as they are found, so repeats inside one response
                        // are also skipped.
                        if (!hasHttps(signString)) {
                            isUpdateData = true;
                            HttpsSignInfo httpsSignInfo = new HttpsSignInfo();
                            httpsSignInfo.sign = signString;
                            httpsSignInfo.isActive = true;
                            mSignList.add(httpsSignInfo);
                        }
                    }
                }
                sendMessage(4);
                // The pause comes after code 4 is sent and before the main whitelist request.
                if (isUpdateData) {
                 // 有新增sign时等待200毫秒
                    SystemClock.sleep(200);
                }
                return;
            } catch (JSONException e) {
                CMBCLog.e(TAG, e.getMessage(), e);
            } catch (Exception e) {
                CMBCLog.e(TAG, e.getMessage(), e);
            }
        }
        sendMessage(4);
    }

    /**
     * Linear scan by exact string match over the current sign list.
     */
    private boolean hasHttps(String sign){
        if (mSignList == null || TextUtils.isEmpty(sign)) {
            return false;
        }
        for (HttpsSignInfo s : mSignList) {
            if(sign.equals(s.sign)){
                return true;
            }
        }
        return false;
    }

    /**
     * Without clearDB only the two keys are removed, so the next loadType 1 run compares against
     * the default version and the server request carries the zero timestamp.
     */
    public static void clear(Context context, boolean clearDB) {
        if (clearDB) {
            WhiteListDbHandler dbHandler = new WhiteListDbHandler(context);
            dbHandler.deleteAll();
            HttpsSignDBHandler httpsDbHandler = new HttpsSignDBHandler(context);
            httpsDbHandler.deleteAll();
        }
        GlobalConfig.getInstance(context).remove(WHITELIST_UPDATE_TIME);
        GlobalConfig.getInstance(context).remove(SP_APP_VERSION);
    }

    /**
     * 数据集
     */
    private class WhiteListDataSet{
        /**
         * updateTime is empty when the key is missing; either list is null when its JSON array is
         * absent.
         */
        String updateTime;
        ArrayList<WhiteListItem> whiteLists;
        ArrayList<HttpsSignInfo> signs;
    }

}
