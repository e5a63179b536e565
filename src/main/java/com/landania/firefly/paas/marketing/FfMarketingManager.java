/*
 * Loads marketing banner data for each banner type and hands it to callbacks registered per type,
 * through one shared singleton. init stores the types, URL and transaction ID, then
 * loadMarketingData emits the locally stored data first and then the server's answer, each tagged
 * with its source. Each result is kept in mDataMap by source, so a callback added later gets the
 * server data at once, or the cached data if no server result exists yet. The server path also
 * replaces each type's stored rows and saves the returned load time for the next request.
 */
package com.landania.firefly.paas.marketing;

import android.content.Context;
import android.text.TextUtils;

import com.landania.firefly.AppManager;
import com.landania.firefly.config.GlobalConfig;
import com.landania.firefly.network.NetClient;
import com.landania.firefly.network.TeslaResponseWithJson;
import com.landania.firefly.utils.CMBCLog;
import com.landania.firefly.utils.GsonUtil;
import com.landania.firefly.utils.RxUtil;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FfMarketingManager {

    public static final String LOAD_TYPE_CACHE = "cache";
    public static final String LOAD_TYPE_SERVER = "server";

    private static final String SP_MARKETING_LOAD_TIME = "sp_marketing_load_time";
    /**
     * Sent as the load time until a server response has saved one.
     */
    private static final String DEFAULT_LOAD_TIME = "00000000000000";

    private static final String TAG = FfMarketingManager.class.getSimpleName();

    /**
     * It is volatile so that the double-checked locking in getInstance publishes a fully built
     * instance.
     */
    private static volatile FfMarketingManager sInstance;

    private String mServerUrl;

    private String mTransId;

    /**
     * This order sets the order of the DB queries, the request's bannerTypes array and callback
     * notification.
     */
    private List<String> mBannerTypes = new ArrayList<>();

    /**
     * One callback per type; adding another callback for the same type replaces the earlier one.
     */
    private Map<String, MarketingDataCallback> mCallbackMap = new HashMap<>();

    /**
     * The outer key is LOAD_TYPE_CACHE or LOAD_TYPE_SERVER and the inner key is a banner type;
     * each load replaces the whole inner map for its source.
     */
    private Map<String, Map<String, List<MarketingDataBean>>> mDataMap = new HashMap<>();

    private FfMarketingManager() {

    }

    public static FfMarketingManager getInstance() {
        if (sInstance == null) {
            synchronized (FfMarketingManager.class) {
                if (sInstance == null) {
                    sInstance = new FfMarketingManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 初始化，传入配置参数
     * @param context
     * @param bannerTypes 营销区类型
     * @param serverUrl 获取营销区数据服务url
     */
    public void init(Context context, List<String> bannerTypes, String serverUrl) {
        // The transaction ID defaults to "banner".
        init(context, bannerTypes, serverUrl, "banner");
    }

    /**
     * 初始化，传入配置参数
     * @param context
     * @param bannerTypes 营销区类型
     * @param serverUrl 获取营销区数据服务url
     * @param transId 上送交易ID
     */
    public void init(Context context, List<String> bannerTypes, String serverUrl, String transId) {
        if (bannerTypes == null) {
            CMBCLog.e(TAG, "营销区加载，init出错，bannerTypes为空");
            // It returns before touching any state, so a null list keeps the previous types.
            return;
        }
        // The types are replaced even if the URL check below fails, in which case no load starts
        // and mServerUrl keeps its old value.
        mBannerTypes.clear();
        mBannerTypes.addAll(bannerTypes);
        if (TextUtils.isEmpty(serverUrl)) {
            CMBCLog.e(TAG, "营销区加载，init出错，serverUrl为空");
            return;
        }
        mServerUrl = serverUrl;
        mTransId = transId;
        // Starts an asynchronous load right away.
        loadMarketingData(context);
    }

    /**
     * 添加营销区数据回调
     * @param type 营销区类型
     * @param callback
     */
    public void addMarketingDataCallback(String type, MarketingDataCallback callback) {
        if (mCallbackMap != null) {
            mCallbackMap.put(type, callback);

            // Nothing is replayed before a load has stored a result; until then the callback only
            // hears from later loads.
            if (mDataMap == null || mDataMap.size() <= 0) {
                return;
            }
            // Once any server result exists, cached data is never replayed, even if that server
            // result has no entry for this type.
            if (mDataMap.containsKey(LOAD_TYPE_SERVER)) { // 服务器数据优先
                if (mDataMap.get(LOAD_TYPE_SERVER) == null
                        || mDataMap.get(LOAD_TYPE_SERVER).get(type) == null) {
                    return;
                }

                // Unlike onNext, this replay does not skip an empty list.
                callback.onSuccess(LOAD_TYPE_SERVER, mDataMap.get(LOAD_TYPE_SERVER).get(type));
            } else if (mDataMap.containsKey(LOAD_TYPE_CACHE)) {
                if (mDataMap.get(LOAD_TYPE_CACHE) == null
                        || mDataMap.get(LOAD_TYPE_CACHE).get(type) == null) {
                    return;
                }

                callback.onSuccess(LOAD_TYPE_CACHE, mDataMap.get(LOAD_TYPE_CACHE).get(type));
            }
        }
    }

    /**
     * 删除指定营销区数据回调
     * @param type 营销区类型
     */
    public void removeMarketingDataCallback(String type) {
        if (mCallbackMap != null) {
            mCallbackMap.remove(type);
        }
    }

    /**
     * 删除所有营销区数据回调
     */
    public void removeAllMarketingDataCallback() {
        if (mCallbackMap != null) {
            mCallbackMap.clear();
        }
    }

    /**
     * 获取所有营销区数据，并通知已设置的回调
     * @param context
     */
    public void loadMarketingData(final Context context) {
        Observable.create(new ObservableOnSubscribe<MarketingDataSet>() {
            @Override
            public void subscribe(ObservableEmitter<MarketingDataSet> observableEmitter) throws Exception {
                // 查询本地
                Map<String, List<MarketingDataBean>> localDataMap = queryDataFromDB(context);
                // The cache result is emitted before the server query starts, so observers see it
                // first.
                observableEmitter.onNext(new MarketingDataSet(LOAD_TYPE_CACHE, localDataMap));

                // If the DB query above throws, this line is not reached and onError runs. If this
                // query throws, the cache result has already been delivered.
                Map<String, List<MarketingDataBean>> serverDataMap = queryDataFromServer(context);
                observableEmitter.onNext(new MarketingDataSet(LOAD_TYPE_SERVER, serverDataMap));

                observableEmitter.onComplete();
            }
        }).compose(RxUtil.applySchedulers()).subscribe(new Observer<MarketingDataSet>() {
            @Override
            public void onSubscribe(Disposable disposable) {

            }

            @Override
            public void onNext(MarketingDataSet marketingDataSet) {
                if (marketingDataSet == null) {
                    return;
                }

                // The result is stored even when no callback is registered, so
                // addMarketingDataCallback can replay it later.
                mDataMap.put(marketingDataSet.loadType, marketingDataSet.dataMap);

                // 通知
                if (mCallbackMap != null) {
                    Map<String, List<MarketingDataBean>> dataMap = marketingDataSet.dataMap;
                    // Callbacks for types not in mBannerTypes are never notified here, and they
                    // get no replay either, since the stored maps hold only listed types.
                    for (String bannerType : mBannerTypes) {
                        MarketingDataCallback callback = mCallbackMap.get(bannerType);
                        if (callback != null) {
                            List<MarketingDataBean> dataList = dataMap.get(bannerType);
                            // Empty or missing lists are skipped. A type the server returned
                            // nothing for gets no server notification, even though its stored rows
                            // were just deleted.
                            if (dataList != null && dataList.size() > 0) {
                                callback.onSuccess(marketingDataSet.loadType, dataList);
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable throwable) {
                // Each registered callback of a listed type gets the same error.
                if (mCallbackMap != null) {
                    for (String bannerType : mBannerTypes) {
                        MarketingDataCallback callback = mCallbackMap.get(bannerType);
                        if (callback != null) {
                            callback.onError(throwable);
                        }
                    }
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Returns one entry per banner type, holding whatever the handler returns for that type.
     */
    private Map<String, List<MarketingDataBean>> queryDataFromDB(Context context) throws Exception {
        MarketingDBHandler dbHandler = new MarketingDBHandler(context);
        Map<String, List<MarketingDataBean>> marketingDataMap = new HashMap<>();
        // 查询所有营销区数据
        if (mBannerTypes != null && mBannerTypes.size() > 0) {
            for (String funcType : mBannerTypes) {
                List<MarketingDataBean> bannerDataList = dbHandler.queryByAppIdAndFuncType(funcType);
                marketingDataMap.put(funcType, bannerDataList);
            }
        }
        return marketingDataMap;
    }

    private Map<String, List<MarketingDataBean>> queryDataFromServer(Context context) throws Exception {
        // 请求服务器，获取数据
        Map<String, List<MarketingDataBean>> dataMap = new HashMap<>();

        // With no banner types, no request is sent and an empty map is returned, which still
        // reaches onNext as a server result.
        if (mBannerTypes != null && mBannerTypes.size() > 0) {
            JSONObject params = new JSONObject();
            params.put("deviceType", "0");
            params.put("custId", AppManager.getInstance(context).getCustId());
            // The load time saved by the previous successful response is sent, or
            // DEFAULT_LOAD_TIME on the first run.
            String lastLoadTime = GlobalConfig.getInstance(context)
                    .getString(SP_MARKETING_LOAD_TIME, DEFAULT_LOAD_TIME);
            params.put("loadTime", lastLoadTime);
            params.put("bannerTypes", new JSONArray(mBannerTypes));

            CMBCLog.d(TAG, "营销区请求参数：" + params.toString());

            TeslaResponseWithJson response = NetClient.doPost(context,
                    mServerUrl, mTransId, params);
            if (response != null && response.isSuccess()) {
                String outputStr = response.getOutput();
                if (!TextUtils.isEmpty(outputStr)) {
                    JSONObject json = new JSONObject(outputStr);
                    // The load time is saved before any list is parsed, so it is kept even if
                    // parsing below throws.
                    String loadTime = json.optString("loadTime");
                    // 缓存加载时间
                    GlobalConfig.getInstance(context).putString(SP_MARKETING_LOAD_TIME, loadTime);

                    // Each listed type is refreshed in the DB: a non-empty array replaces its
                    // rows, while an absent or empty one deletes them and passes null to insert.
                    for (String type : mBannerTypes) {
                        JSONArray dataListJsonArray = json.optJSONArray(type);
                        if (dataListJsonArray != null && dataListJsonArray.length() > 0) {
                            List<MarketingDataBean> dataList = GsonUtil.toList(dataListJsonArray.toString(),
                                    MarketingDataBean.class);
                            dataMap.put(type, dataList);
                            updateDB(context, dataList, type);
                        } else {
                            updateDB(context, null, type);
                        }
                    }
                }
            } else {
                // A null response throws nothing and yields an empty map, which onNext handles as
                // a normal server result. A failed response throws, so the stream ends in onError
                // after the cache result.
                if (response != null) {
                    CMBCLog.e(TAG, "获取营销区数据失败：" + response.getErrorMsg()
                            + " CODE：" + response.getErrorCodeStr());
                    throw new Exception("获取营销区数据失败："
                            + response.getErrorMsg()
                            + " CODE：" + response.getErrorCodeStr());
                }
            }
        }
        return dataMap;
    }

    /**
     * Deletes, then inserts, through two handler calls; an empty funcType skips both.
     */
    private void updateDB(Context context, List<MarketingDataBean> marketingDataList, String funcType) {
        if (TextUtils.isEmpty(funcType)) {
            return;
        }
        MarketingDBHandler dbHandler = new MarketingDBHandler(context);
        // 删除旧数据
        dbHandler.deleteByAppIdAndFuncType(funcType);
        // 插入新数据
        dbHandler.insert(marketingDataList, funcType);
    }
}
