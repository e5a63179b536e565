package com.landania.firefly.gd.tmd;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.landania.firefly.utils.AndroidUtil;
import com.landania.firefly.utils.CMBCLog;
import com.landania.firefly.utils.FileUtil;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 行为统计：把客户端信息、错误、事件、页面停留和网页访问以 JSON POST 到 UmsConstants.urlPrefix 下的接口。
 * init 之前的调用不发送。
 */
public class UmsAgent {
    private static final String TAG = UmsAgent.class.getSimpleName();
    private static final String CONFIG_FILE = "ums_online_config";
    /**
     * A single thread sends reports one at a time, in call order.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    private static Context sContext;
    private static String sAppKey;
    private static String sUserIdentifier;
    private static boolean sDebug;
    private static boolean sContainedMode;
    private static boolean sOnlineConfigPending;
    private static String sPageName;
    private static long sPageStart;

    public static void init(Context context) {
        init(context, UmsConstants.urlPrefix);
    }

    public static void init(Context context, String urlPrefix) {
        // The application context is kept so the static field holds no Activity.
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // An empty prefix keeps the current UmsConstants.urlPrefix.
        if (!TextUtils.isEmpty(urlPrefix)) {
            UmsConstants.urlPrefix = urlPrefix;
        }
        sAppKey = readAppKey(sContext);
        JSONObject data = baseData();
        put(data, "platform", "android");
        put(data, "os_version", AndroidUtil.getOsVersion());
        put(data, "devicename", AndroidUtil.getDeviceModel());
        put(data, "version", AndroidUtil.getAppVersion(sContext));
        put(data, "deviceid", AndroidUtil.getUUID(sContext));
        // This must come after sContext and sAppKey are set. post drops reports while sContext is
        // null, and baseData reads sAppKey.
        post(UmsConstants.CLIENT_DATA_URL, data, false);
        // An online-config request made before init is sent now.
        if (sOnlineConfigPending) {
            updateOnlineConfig(sContext);
        }
    }

    private static String readAppKey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString(UmsConstants.META_APPKEY);
        } catch (Exception e) {
            return null;
        }
    }

    /** 取在线配置并保存（未 init 时在 init 之后进行） */
    public static void updateOnlineConfig(Context context) {
        // Before init the request is only remembered; init sends it.
        if (sContext == null) {
            sOnlineConfigPending = true;
            return;
        }
        sOnlineConfigPending = false;
        post(UmsConstants.ONLINE_CONFIG_URL, baseData(), true);
    }

    public static void onError(Context context, String errorMsg) {
        JSONObject data = baseData();
        put(data, "stacktrace", errorMsg);
        put(data, "os_version", AndroidUtil.getOsVersion());
        // The page is null after onPause, and a null value leaves the key out.
        put(data, "activity", sPageName);
        post(UmsConstants.ERROR_URL, data, false);
    }

    public static void postWebPage(String url, String appType) {
        JSONObject data = baseData();
        put(data, "url", url);
        put(data, "appType", appType);
        post(UmsConstants.WEB_PAGE_URL, data, false);
    }

    public static void onEvent(Context context, String eventId) {
        JSONObject data = baseData();
        put(data, "event_identifier", eventId);
        put(data, "activity", sPageName);
        post(UmsConstants.EVENT_URL, data, false);
    }

    public static void onResume(Context context) {
        // The page name is the Activity class name. A null context gives a null page, so the next
        // onPause sends nothing.
        startPage(context == null ? null : context.getClass().getName());
    }

    public static void onFragmentResume(Context context, String pageName) {
        startPage(pageName);
    }

    /**
     * This is synchronized with onPause so the name and start time are always read as a pair.
     */
    private static synchronized void startPage(String pageName) {
        sPageName = pageName;
        sPageStart = System.currentTimeMillis();
    }

    /** 结束当前页面并上报停留时长 */
    public static void onPause(Context context) {
        String page;
        long start;
        synchronized (UmsAgent.class) {
            page = sPageName;
            start = sPageStart;
            // Clearing the name makes a second onPause without a resume send nothing.
            sPageName = null;
        }
        if (page == null) {
            return;
        }
        long end = System.currentTimeMillis();
        JSONObject data = baseData();
        put(data, "activities", page);
        put(data, "start_millis", start);
        put(data, "end_millis", end);
        // For example, resumed at 1000 ms and paused at 4500 ms gives a duration of 3500 ms.
        put(data, "duration", end - start);
        post(UmsConstants.ACTIVITY_URL, data, false);
    }

    public static void bindUserIdentifier(Context context, String userIdentifier) {
        sUserIdentifier = userIdentifier;
    }

    public static void setDebugEnabled(boolean debug) {
        sDebug = debug;
    }

    public static void setContainedModeEnabled(boolean containedMode) {
        sContainedMode = containedMode;
    }

    private static JSONObject baseData() {
        JSONObject data = new JSONObject();
        // JSONObject.put with a null value removes the key, so a missing appkey or user identifier
        // is left out, not sent as null.
        put(data, "appkey", sAppKey);
        put(data, "time", System.currentTimeMillis());
        put(data, "useridentifier", sUserIdentifier);
        if (sContainedMode) {
            put(data, "containedMode", true);
        }
        return data;
    }

    /**
     * A value put rejects, such as a NaN double, is logged and skipped, so one bad field does not
     * drop the whole report.
     */
    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        }
    }

    private static void post(final String path, final JSONObject data, final boolean saveReply) {
        // The prefix is read now, so a later urlPrefix change does not redirect queued reports.
        // Before init, or with an empty prefix, the report is dropped, not queued.
        final String prefix = UmsConstants.urlPrefix;
        if (sContext == null || TextUtils.isEmpty(prefix)) {
            return;
        }
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(prefix + path).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream out = conn.getOutputStream();
                    out.write(data.toString().getBytes(StandardCharsets.UTF_8));
                    // The body must be complete before getResponseCode sends the request and reads
                    // the reply.
                    out.close();
                    int code = conn.getResponseCode();
                    // getInputStream throws for status 400 and above, so error replies go to the
                    // catch and are logged, never saved.
                    String reply = readReply(conn.getInputStream());
                    if (sDebug) {
                        CMBCLog.d(TAG, path + " -> " + code + " " + reply);
                    }
                    // Only a 200 reply is stored, replacing the previous value under "config".
                    if (saveReply && code == HttpURLConnection.HTTP_OK) {
                        sContext.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
                                .edit().putString("config", reply).apply();
                    }
                } catch (Exception e) {
                    CMBCLog.e(TAG, path + " failed: " + e.getMessage(), e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }

    private static String readReply(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileUtil.copyFile(in, out);
        FileUtil.safeClose(in);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
