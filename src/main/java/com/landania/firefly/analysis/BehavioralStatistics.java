/*
 * Forwards analytics events (errors, web page visits, resume and pause, user binding) to UmsAgent,
 * but only for an app whose manifest carries a non-empty CMBC_APPKEY meta-data entry. init checks
 * that entry, then updates online config and initialises UmsAgent with the application context,
 * against a custom server URL when one is given. Every event method first returns silently unless
 * an earlier init found the key, then calls init again if mInited is still false. The debug
 * setters change UmsAgent settings directly and do not depend on init.
 */
package com.landania.firefly.analysis;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.landania.firefly.gd.tmd.UmsAgent;
import com.landania.firefly.gd.tmd.UmsConstants;
import com.landania.firefly.utils.AndroidUtil;
import com.landania.firefly.utils.CMBCLog;
import com.landania.firefly.utils.StringUtil;

public class BehavioralStatistics {

    public static final String DEBUG_URL = "http://203.0.113.12:7001";

    private static final String META_DATA_KEY = "CMBC_APPKEY";
    private static final String TAG = BehavioralStatistics.class.getSimpleName();
    /**
     * Set to true only after UmsAgent has been initialised; event methods consult it before
     * forwarding.
     */
    static boolean mInited = false;

    /**
     * Written only by init and false until then, so any event reported before a successful init is
     * dropped without error.
     */
    public static boolean sIsMetaDataExists = false;

    public static void init(Context context) {
        init(context, null);
    }

    /**
     * 行为统计初始化函数
     */
    public static void init(Context context, String serverUrl) {
        if (context != null) {
            // Re-evaluated on every init call, so a later call whose app lacks the key switches
            // reporting off again.
            sIsMetaDataExists = isMetaDataExists(context);
            if (!sIsMetaDataExists) {
                return;
            }

            // Online config is refreshed before UmsAgent.init, and both receive the application
            // context rather than the caller's context.
            UmsAgent.updateOnlineConfig(context.getApplicationContext());
            // A null or empty serverUrl falls back to UmsAgent's own default initialisation.
            if (!TextUtils.isEmpty(serverUrl)) {
                UmsAgent.init(context.getApplicationContext(), serverUrl);
            } else {
                UmsAgent.init(context.getApplicationContext());
            }
            mInited = true;
        }
    }

    public static void onError(Context context, String errorMsg) {
        if (!sIsMetaDataExists) {
            return;
        }
        if (!mInited) {
            init(context);
        }
        // The fixed prefix is prepended, so uploadErrorMessage text ends up carrying two exception
        // prefixes.
        UmsAgent.onError(context,"userException.Exception：" + errorMsg);
    }

    public static void postWebPage(Context context, String url) {
        postWebPage(context,url,null);
    }

    public static void postWebPage(Context context, String url,String appType) {
        // Unlike the other event methods, any exception here is logged and swallowed instead of
        // reaching the caller.
        try{
            if (!sIsMetaDataExists) {
                return;
            }
            if (!mInited) {
                init(context);
            }
            UmsAgent.postWebPage(url, appType);
        }catch (Exception e){
            CMBCLog.e(TAG,e.getMessage(), e);
        }
    }

    public static void onResume(Context context) {
        if (!sIsMetaDataExists) {
            return;
        }
        if (!mInited) {
            init(context);
        }
        UmsAgent.onResume(context);
    }

    public static void onPause(Context context) {
        if (!sIsMetaDataExists) {
            return;
        }
        if (!mInited) {
            init(context);
        }
        UmsAgent.onPause(context);
    }

    public static void initUserIdentifier(Context context, String userIdentifier) {
        if (!sIsMetaDataExists) {
            return;
        }
        if (!mInited) {
            init(context);
        }
        UmsAgent.bindUserIdentifier(context, userIdentifier);
    }

    /**
     * Returns true only when the meta-data bundle holds a non-empty string under META_DATA_KEY; a
     * missing bundle, a missing key or NameNotFoundException all yield false.
     */
    private static boolean isMetaDataExists(Context context) {
        try {
            Application application = (Application) context.getApplicationContext();
            if (application != null) {
                ApplicationInfo appInfo = application.getPackageManager()
                        .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = appInfo.metaData;
                if (bundle != null) {
                    String appKey = bundle.getString(BehavioralStatistics.META_DATA_KEY);
                    if (!TextUtils.isEmpty(appKey)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void setDebug(boolean isDebug) {
        // Passing false does nothing, so an earlier debug prefix and debug flag stay in effect.
        if (isDebug) {
            UmsConstants.urlPrefix = BehavioralStatistics.DEBUG_URL;
            UmsAgent.setDebugEnabled(isDebug);
        }
    }

    public static void setContainedModeDebug(Boolean isDebug) {
        // Auto-unboxing means a null argument throws NullPointerException.
        if (isDebug) {
            UmsAgent.setContainedModeEnabled(isDebug);
        }
    }

    /**
     * Builds a newline-separated report and sends it through onError. For a class com.x.Foo and
     * messages "a" and "b" it reads "userException.Exception: at com.x.Foo", then the device and
     * OS lines, then "a", "b", and finally the stack trace when ex is not null. A null varargs
     * array adds no message lines.
     */
    public static void uploadErrorMessage(Context context, Class<?> clz,
                                          Throwable ex, String... errorMsgs) {
        final StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("userException.Exception: at "
                + clz.getCanonicalName() + "\n");
        sBuilder.append("device--->"
                + AndroidUtil.getDeviceModel() + "\n");
        sBuilder.append("osVersion--->"
                + AndroidUtil.getOsVersion() + "\n");
        if (errorMsgs != null) {
            for (String errorMsg : errorMsgs) {
                sBuilder.append(errorMsg + "\n");
            }
        }

        if (ex != null) {
            sBuilder.append("Exception Stack Trace--->"
                    + StringUtil.getStackTraceString(ex) + "\n");
        }
        BehavioralStatistics.onError(context,
                sBuilder.toString());
    }

}
