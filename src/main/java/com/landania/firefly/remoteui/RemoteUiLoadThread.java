/*
 * Loads the remote UI configuration of tabs, menus, white menus, banners and widgets on its own
 * thread and posts each outcome to the host through WorkManager under "load_remote_ui". In public
 * mode, run first shows local data, either reseeded from a bundled asset file or read from the
 * database handlers, then asks the server for changes since the stored timestamps, merges them and
 * saves them. Private mode sends one encrypted request, merges the reply with the database rows
 * and only reports it. Every step replaces the shared list fields, which sendMessage filters and
 * insertDb persists, so the lists must be set before either is called.
 */
package com.landania.firefly.remoteui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.landania.firefly.config.GlobalConfig;
import com.landania.firefly.network.NetClient;
import com.landania.firefly.network.TeslaResponseWithJson;
import com.landania.firefly.utils.AndroidUtil;
import com.landania.firefly.utils.CMBCLog;
import com.landania.firefly.utils.FileUtil;
import com.landania.firefly.utils.images.ImageLoader;
import com.landania.firefly.work.WorkManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The database handler fields are assigned only inside run, so insertDataFromAsset and every other
 * step rely on run having created them first.
 */
class RemoteUiLoadThread extends Thread {

    private static final String TAG = RemoteUiLoadThread.class.getSimpleName();

    /**
     * Used both as a request key and as the key read inside the response's widgets object.
     */
    private static final String JSON_WIDGET_UPDATE_TIME = "widgetUpdateTime";

    /**
     * Written into menuMark3 of each parsed white menu; queryFromDb treats any menu with a
     * non-empty menuMark3 as a white menu, and insertDb deletes stored rows whose menuMark3 is not
     * null before saving white menus.
     */
    private static final String WHITE_MENU_FLAG = "white_menu";

    private String mLanguage = "zh_CN";

    private String mServerUrl;

    private String mAssetName = "";
    /**
     * Chooses the path in run: true sends only the encrypted request, false runs the
     * local-then-server sequence.
     */
    private boolean mIsPrivate;

    private RemoteBannerDbHandler mBannerDb;

    private RemoteMenuDbHandler mMenuDb;

    private RemoteTabDbHandler mTabDb;

    private WidgetDbHandler mWidgetDbHandler;

    private String mTransId;

    private Context mContext;

    private String mParams;

    /**
     * Shared result state: each load step replaces or fills these lists, sendMessage copies them
     * into the host bundle and insertDb writes the non-empty ones to the database.
     */
    private ArrayList<RemoteTab> mTabList = new ArrayList<>();
    private ArrayList<RemoteMenu> mMenuList = new ArrayList<>();
    private ArrayList<RemoteBanner> mBannerList = new ArrayList<>();
    private ArrayList<RemoteMenu> mWhiteMenuList = new ArrayList<>();
    private ArrayList<WidgetData> mWidgetList = new ArrayList<>();

    /**
     * Copied through ImageLoader when reseeding; null or empty leads to a single copy call with a
     * null name.
     */
    private String[] mAssetImages;

    private String mAppVersion;

    public RemoteUiLoadThread(Context context, String url, String transId, String assetName, String[] assetImages, String language, String appVersion, boolean isPrivate) {
        this(context, url, transId, assetName, assetImages, language, appVersion, isPrivate, null);
    }

    public RemoteUiLoadThread(Context context, String url, String transId, String assetName, String[] assetImages, String language, String appVersion, boolean isPrivate, String params) {
        mContext = context.getApplicationContext();
        mServerUrl = url;
        mTransId = transId;
        if (!TextUtils.isEmpty(assetName)) {
            mAssetName = assetName;
        }
        mAssetImages = assetImages;
        mParams = params;
        if (!TextUtils.isEmpty(language)) {
            mLanguage = language;
        }
        mAppVersion = appVersion;
        mIsPrivate = isPrivate;
    }

    public void run() {
        // Tabs, menus and banners are scoped to mLanguage; widgets are not.
        mTabDb = new RemoteTabDbHandler(mContext, mLanguage);
        mMenuDb = new RemoteMenuDbHandler(mContext, mLanguage);
        mBannerDb = new RemoteBannerDbHandler(mContext, mLanguage);
        mWidgetDbHandler = new WidgetDbHandler(mContext);

        if (mMenuDb == null || mTabDb == null || mBannerDb == null || mWidgetDbHandler == null) {
            // load failed, db open error, load type db
            sendMessage(3, 100029, 1);
            return;
        }
        // Local data is reported first with load type 1, and the server result follows with load
        // type 2.
        if (!mIsPrivate) {
            String dbAppVersion = "1.0.0";
            // If reading the stored version throws, the key is removed and the 1.0.0 default is
            // compared instead.
            try {
                dbAppVersion = GlobalConfig.getInstance(mContext).getString("remote_ui_version", "1.0.0");
            } catch (Exception cce) {
                GlobalConfig.getInstance(mContext).remove("remote_ui_version");
            }
            // When AndroidUtil.compareVersion returns true for the app version against the
            // recorded one, the tables are wiped and reseeded from the asset; otherwise the stored
            // rows are used.
            if (AndroidUtil.compareVersion(mAppVersion, dbAppVersion)) {
                CMBCLog.d(TAG, "insertDataFromAsset");
                this.insertDataFromAsset();
            } else {
                CMBCLog.d(TAG, "queryFromDb");
                this.queryFromDb();
            }
            // Runs even after a local error message, starting from whatever lists and timestamps
            // the local step left.
            this.queryFromServer();
        } else {
            this.queryFromServerPrivate();
        }

    }

    public void quit() {
    }

    private void sendMessage(int what, int loadType) {
        sendMessage(what, 0, null, loadType);
    }

    private void sendMessage(int what, int errorCode, int loadType) {
        sendMessage(what, errorCode, null, loadType);
    }

    /**
     * what 3 is the error message: its bundle holds only the error code and an optional text. Any
     * other what gets filtered copies of the lists, keeping only menus, white menus, banners and
     * tabs whose status is true, so 5 menus with 2 disabled yield a "menus" entry of 3. A null or
     * empty list adds no key. load_type and msg_what are added in every case.
     */
    private void sendMessage(int what, int errorCode, String errorMsg, int loadType) {
        Bundle bundle = new Bundle();
        if (what == 3) {
            bundle.putInt("msg_error_code", errorCode);
            if (!TextUtils.isEmpty(errorMsg)) {
                bundle.putString("msg_error_msg", errorMsg);
            }
        } else {
            if (mMenuList != null && mMenuList.size() > 0) {
                CMBCLog.d(TAG, "menus size is " + mMenuList.size());
                int i;
                RemoteMenu mtr;
                // A new list keeps the filter from changing mMenuList, which insertDb later saves
                // with disabled entries included.
                ArrayList<RemoteMenu> tmpMenuList = new ArrayList<>();
                for (i = 0; i < mMenuList.size(); i++) {
                    mtr = mMenuList.get(i);
                    if (mtr.getMenuStus()) {
                        tmpMenuList.add(mtr);
                    }
                }
                CMBCLog.d(TAG, "process menus size is " + tmpMenuList.size());
                bundle.putParcelableArrayList("menus", tmpMenuList);
            }
            if (mWhiteMenuList != null && mWhiteMenuList.size() > 0) {
                CMBCLog.d(TAG, "whiteMenus size is " + mWhiteMenuList.size());
                int i;
                RemoteMenu mtr;
                ArrayList<RemoteMenu> tmpWhiteMenuList = new ArrayList<>();
                for (i = 0; i < mWhiteMenuList.size(); i++) {
                    mtr = mWhiteMenuList.get(i);
                    if (mtr.getMenuStus()) {
                        tmpWhiteMenuList.add(mtr);
                    }
                }
                CMBCLog.d(TAG, "process whiteMenus size is " + tmpWhiteMenuList.size());
                bundle.putParcelableArrayList("white_menus", tmpWhiteMenuList);
            }
            if (mBannerList != null && mBannerList.size() > 0) {
                CMBCLog.d(TAG, "banners size is " + mBannerList.size());
                int i;
                RemoteBanner rbr;
                ArrayList<RemoteBanner> tmpBannerList = new ArrayList<>();
                for (i = 0; i < mBannerList.size(); i++) {
                    rbr = mBannerList.get(i);
                    if (rbr.status) {
                        tmpBannerList.add(rbr);
                    }
                }
                CMBCLog.d(TAG, "process banners size is " + tmpBannerList.size());
                bundle.putParcelableArrayList("banners", tmpBannerList);
            }
            if (mTabList != null && mTabList.size() > 0) {
                CMBCLog.d(TAG, "tabs size is " + mTabList.size() + " msg is " + what);
                int i;
                RemoteTab rtr;
                ArrayList<RemoteTab> tmpTabList = new ArrayList<>();
                for (i = 0; i < mTabList.size(); i++) {
                    rtr = mTabList.get(i);
                    if (rtr.status) {
                        tmpTabList.add(rtr);
                    }
                }
                CMBCLog.d(TAG, "process tabs size is " + tmpTabList.size() + " msg is " + what);
                bundle.putParcelableArrayList("tabs", tmpTabList);
            }

            // Widgets have no status check; every entry is copied.
            if (mWidgetList != null && mWidgetList.size() > 0) {
                CMBCLog.d(TAG, "widget size is " + mWidgetList.size() + " msg is " + what);
                int i;
                WidgetData rtr;
                ArrayList<WidgetData> tmpWidgetList = new ArrayList<>();
                for (i = 0; i < mWidgetList.size(); i++) {
                    rtr = mWidgetList.get(i);
                    tmpWidgetList.add(rtr);
                }
                CMBCLog.d(TAG, "process widget size is " + tmpWidgetList.size() + " msg is " + what);
                bundle.putParcelableArrayList("widgets", tmpWidgetList);
            }
        }
        bundle.putInt("load_type", loadType);
        bundle.putInt("msg_what", what);
        WorkManager.getInstance(mContext).sendMessageToHost("load_remote_ui", bundle);
    }

    /**
     * The stored value becomes loadTime in the next public server request.
     */
    private void setTimeStamp(String t) {
        GlobalConfig.getInstance(mContext).putString("remote_ui_time_stamp", t);
    }

    /**
     * The stored value becomes widgetUpdateTime in the next public server request.
     */
    private void setWidgetUpdateTime(String t) {
        GlobalConfig.getInstance(mContext).putString("widget_update_time", t);
    }

    /**
     * Reseeds from the bundled asset: all four tables are emptied, the asset is parsed with no
     * previous data and permission 1, images are copied, version and timestamps are recorded, the
     * host is told and the lists are saved. The lists keep their earlier contents when parsing
     * returns null, and white menus are not filled here, so insertDb clears stored white menus.
     */
    public void insertDataFromAsset() {
        clearDb();
        String menuBannerJsonStr = FileUtil.readAssetsFile(mContext, mAssetName);
        RemoteData data = this.parse(menuBannerJsonStr, null, 1, false);

        if (data != null) {
            mMenuList = data.menus;
            mBannerList = data.banners;
            mTabList = data.tabs;
            mWidgetList = data.widgetList;
        }

        if (ImageLoader.getInstance() != null) {
            if (mAssetImages != null && mAssetImages.length > 0) {
                for (String imageName : mAssetImages) {
                    CMBCLog.d(TAG, "复制assets图片：" + imageName);
                    ImageLoader.getInstance().copy(mContext, imageName);
                }
            } else {
                ImageLoader.getInstance().copy(mContext, null);
            }
        }

        // Recorded even when the asset parse failed, so run's next version comparison uses this
        // app version.
        GlobalConfig.getInstance(mContext).putString("remote_ui_version", mAppVersion);

        if (data != null && !TextUtils.isEmpty(data.timeStamp)) {
            CMBCLog.d(TAG, "默认数据时间戳：" + data.timeStamp);
            setTimeStamp(data.timeStamp);
        } else {
            setTimeStamp("00000000000000");
        }

        if (data != null) {
            // The host is notified before insertDb runs, so it can receive the data before it is
            // saved.
            sendMessage(2, 1);
        } else {
            CMBCLog.e(TAG, "assets中获取数据为null...");
            sendMessage(3, 1);
        }
        // Reset on every reseed, so the next server request sends the all-zero widget stamp.
        setWidgetUpdateTime("00000000000000");
        this.insertDb();
    }

    private void clearDb() {
        mTabDb.deleteAll();
        mMenuDb.deleteAll();
        mBannerDb.deleteAll();
        mWidgetDbHandler.deleteAll();
    }

    /**
     * Splits stored menus by menuMark3 into white and normal lists, then loads banners, tabs and
     * widgets. Any exception, including one thrown by the reseed below, becomes error 100029 with
     * the exception text and load type 1.
     */
    private void queryFromDb() {
        List<RemoteMenu> tmpMenuList;
        try {
            tmpMenuList = mMenuDb.query();
            if (tmpMenuList != null && tmpMenuList.size() > 0) {
                for (RemoteMenu tmpMenu : tmpMenuList) {
                    if (!TextUtils.isEmpty(tmpMenu.getMenuMark3())) {
                        mWhiteMenuList.add(tmpMenu);
                    } else {
                        mMenuList.add(tmpMenu);
                    }
                }
            }

            mBannerList = mBannerDb.query();
            mTabList = mTabDb.query();

            mWidgetList = mWidgetDbHandler.query();

            // Widgets and white menus are not counted: a database holding only those still
            // triggers a reseed.
            if (mMenuList.size() <= 0 && mBannerList.size() <= 0 && mTabList.size() <= 0) {
                this.insertDataFromAsset();
            } else {
                sendMessage(2, 1);
            }
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            sendMessage(3, 100029, e.getMessage(), 1);
        }
    }

    /**
     * Posts one encrypted request through SecurityManager and merges the reply into the current
     * database rows with permission 2. Returns with no message when the URL is empty. The merged
     * lists are reported but not saved, and white menus and widgets are never filled on this path,
     * so the bundle carries neither.
     */
    private void queryFromServerPrivate() {
        if (TextUtils.isEmpty(mServerUrl)) {
            return;
        }

        JSONObject jsonRequest = null;
        try {
            // mParams, when given, is the JSON request body; loadTime is then set to "0".
            if (TextUtils.isEmpty(mParams)) {
                jsonRequest = new JSONObject();
            } else {
                jsonRequest = new JSONObject(mParams);
            }
            jsonRequest.put("loadTime", "0");
        } catch (JSONException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        }

        TeslaResponseWithJson response = com.landania.firefly.login.SecurityManager.getInstance(mContext).doEncryptPost(mServerUrl, mTransId, jsonRequest);
        if (response == null) {
            sendMessage(3, 100001, 2);
            return;
        }

        if (response.isSuccess()) {
            String response_info = response.getOutput();
            RemoteData data = new RemoteData();
            // Database rows are the merge base here, since this path never loads the in-memory
            // lists.
            data.banners = mBannerDb.query();
            data.menus = mMenuDb.query();
            data.tabs = mTabDb.query();

            RemoteData tmpData = this.parse(response_info
                    , data
                    , 2
                    , false);

            // All three lists are replaced together; a null parse becomes error 100011.
            if (tmpData != null) {
                mBannerList = tmpData.banners;
                mMenuList = tmpData.menus;
                mTabList = tmpData.tabs;
                sendMessage(1, 2);
            } else {
                sendMessage(3, 100011, 2);
            }
        } else {
            sendMessage(3, response.getErrorCode(), 2);
        }
    }

    /**
     * Asks the server for changes since the stored timestamps, merges the reply into the locally
     * loaded lists with permission 1 and server menu parsing on, reports the result and saves it.
     * Returns with no message when the URL is empty.
     */
    private void queryFromServer() {
        if (TextUtils.isEmpty(mServerUrl)) {
            return;
        }
        String timeStamp = GlobalConfig.getInstance(mContext).getString("remote_ui_time_stamp", "00000000000000");
        String widgetUpdateTime = GlobalConfig.getInstance(mContext).getString("widget_update_time", "00000000000000");
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("loadTime", timeStamp);
            jsonRequest.put(JSON_WIDGET_UPDATE_TIME, widgetUpdateTime);
            // Extra params are put after the two stamps, so an entry named loadTime or
            // widgetUpdateTime replaces them.
            Map<String, Object> map = RemoteUiManager.getInstance(mContext).getExtraParams();
            if (map != null && map.size() > 0) {
                Set<Map.Entry<String, Object>> entrySet = map.entrySet();
                for (Map.Entry<String, Object> entry : entrySet) {
                    jsonRequest.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (JSONException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        }
        TeslaResponseWithJson response = NetClient.doPost(mContext, mServerUrl, mTransId, jsonRequest);
        if (response == null) {
            sendMessage(3, 100001, 2);
            return;
        }

        if (response.isSuccess()) {
            String response_info = response.getOutput();
            RemoteData data = new RemoteData();
            data.banners = mBannerList;
            data.menus = mMenuList;
            data.tabs = mTabList;
            RemoteData tmpData = this.parse(response_info
                    , data
                    , 1
                    , true);

                    // A null parse, from an empty body or invalid JSON, is reported as 100011 and
                    // nothing is saved.
                    if (tmpData == null) {
                sendMessage(3, 100011, 2);
                        return;
            }
            boolean dbOperator = false;
            // Each list is replaced only when the reply produced it; a null field keeps the local
            // list.
            if (tmpData.banners != null) {
                dbOperator = true;
                mBannerList = tmpData.banners;
            }
            if (tmpData.menus != null) {
                        dbOperator = true;
                mMenuList = tmpData.menus;
            }

            if (tmpData.tabs != null) {
                dbOperator = true;
                mTabList = tmpData.tabs;
            }
            // An absent whiteMenus section empties the white menu list, so insertDb then removes
            // stored white menus.
            if (tmpData.whiteMenus != null) {
                dbOperator = true;
                mWhiteMenuList = tmpData.whiteMenus;
            } else {
                mWhiteMenuList.clear();
                dbOperator = true;
            }
            if (tmpData.widgetList != null) {
                dbOperator = true;
                mWidgetList = tmpData.widgetList;
            }

            // Set on every successful reply; without a widgets object the count is 0.
            RemoteUiManager.getInstance(mContext).setWidgetNewCount(tmpData.widgetNewCount);

            // Stamps advance only when the reply carries them; otherwise the next request repeats
            // the previous ones.
            if (!TextUtils.isEmpty(tmpData.timeStamp)) {
                setTimeStamp(tmpData.timeStamp);
            }
            if (!TextUtils.isEmpty(tmpData.widgetUpdateTime)) {
                setWidgetUpdateTime(tmpData.widgetUpdateTime);
            }

            sendMessage(1, 2);
                    if (dbOperator) {
                this.insertDb();
                    }

        } else {
            sendMessage(3, response.getErrorCode(), 2);
        }
    }

    /**
     * Builds a new RemoteData from a JSON string, or returns null for empty input or a JSON error.
     * tmpData supplies the previous menus, banners and tabs that each section parser gets with the
     * new array. White menus get no previous list and are tagged with WHITE_MENU_FLAG.
     */
    private RemoteData parse(String data, RemoteData tmpData, int permission, boolean needParseServerMenu) {
        if (!TextUtils.isEmpty(data)) {
            if (tmpData == null) {
                tmpData = new RemoteData();
            }
            RemoteData result = new RemoteData();
            try {
                // Round-trips the text through UTF-8 bytes; this is the statement that declares
                // UnsupportedEncodingException.
                String jsonStr = new String(data.getBytes("UTF-8"), "UTF-8");
                JSONObject objRoot = new JSONObject(jsonStr);
                result.timeStamp = objRoot.optString("timestamp");
                JSONArray arrMenu = objRoot.optJSONArray("menus");
                result.menus = RemoteMenuCollection.parse(arrMenu, tmpData.menus, mLanguage, permission, needParseServerMenu);
                JSONArray arrWhiteMenu = objRoot.optJSONArray("whiteMenus");
                result.whiteMenus = RemoteMenuCollection.parse(arrWhiteMenu, null, mLanguage, permission, false);
                if (result.whiteMenus != null && result.whiteMenus.size() > 0) {
                    for (int i = 0; i < result.whiteMenus.size(); i++) {
                        result.whiteMenus.get(i).setMenuMark3(WHITE_MENU_FLAG);
                    }
                }
                JSONArray arrBanner = objRoot.optJSONArray("banners");
                result.banners = RemoteBanner.parse(arrBanner, tmpData.banners, mLanguage, permission);
                ArrayList<RemoteTab> tmpTabList = null;
                // Old tabs are passed only when getTabUpdateType is true, matching insertDb, which
                // wipes the tab table first only when it is false.
                if (RemoteUiManager.getInstance(mContext).getTabUpdateType()) {
                    tmpTabList = tmpData.tabs;
                }
                JSONArray arrTab = objRoot.optJSONArray("tabs");
                result.tabs = RemoteTab.parse(arrTab, tmpTabList, mLanguage, permission);

                // Without a widgets object, widgetList and widgetUpdateTime stay null and
                // widgetNewCount stays 0.
                JSONObject widgetsJson = objRoot.optJSONObject("widgets");
                if (widgetsJson != null) {
                    result.widgetList = WidgetData.parse(widgetsJson.optJSONArray("widgetData"));
                    result.widgetNewCount = widgetsJson.optInt("widgetNewCount");
                    result.widgetUpdateTime = widgetsJson.optString(JSON_WIDGET_UPDATE_TIME);
                }

            } catch (UnsupportedEncodingException e) {
                CMBCLog.e(TAG, e.getMessage(), e);
                return null;
            } catch (JSONException je) {
                CMBCLog.e(TAG, je.getMessage(), je);
                return null;
            }
            return result;
        } else {
            return null;
        }
    }

    /**
     * Writes each non-empty list through its handler; menus and banners are inserted with no prior
     * delete. White menus replace rows whose menuMark3 is not null, or are cleared when the list
     * is empty. An empty widget list leaves stored widgets as they are.
     */
    private void insertDb() {
        if (mMenuList != null && mMenuList.size() > 0) {
            mMenuDb.insert(mMenuList);
        }

        if (mWhiteMenuList != null && mWhiteMenuList.size() > 0) {
            mMenuDb.delete("menuMark3 is not null", null);
            mMenuDb.insert(mWhiteMenuList);
        } else {
            mMenuDb.clearWhiteMenus();
        }

        if (mBannerList != null && mBannerList.size() > 0) {
            mBannerDb.insert(mBannerList);
        }

        if (mTabList != null && mTabList.size() > 0) {
            if (RemoteUiManager.getInstance(mContext) != null && !RemoteUiManager.getInstance(mContext).getTabUpdateType()) {
                mTabDb.deleteAll();
            }
            mTabDb.insert(mTabList);
        }

        if (mWidgetList != null && mWidgetList.size() > 0) {
            if (mWidgetDbHandler != null) {
                mWidgetDbHandler.deleteAll();
                mWidgetDbHandler.insert(mWidgetList);
            }
        }
    }

    /**
     * Result of one parse; a null list means the section produced nothing, which queryFromServer
     * uses to keep its current list.
     */
    private class RemoteData {
        ArrayList<RemoteMenu> menus;
        ArrayList<RemoteTab> tabs;
        ArrayList<RemoteBanner> banners;
        ArrayList<RemoteMenu> whiteMenus;
        ArrayList<WidgetData> widgetList;
        int widgetNewCount;
        String widgetUpdateTime;
        String timeStamp;
    }
}
