package com.landania.firefly;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.landania.firefly.data.DownloadNetworkType;
import com.landania.firefly.remoteui.RemoteUiJump;
import com.landania.firefly.remoteui.RemoteUiManager;
import com.landania.firefly.utils.AndroidUtil;
import com.landania.firefly.utils.CMBCLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 应用信息与运行中的页面、服务。
 * 应用标识等取自应用本身（包名、版本、语言、清单 meta-data：FF_APP_ID、FF_DOWNLOAD_NETWORK_TYPE（1 仅 WiFi，2 任意网络）、
 * FF_REMOTE_UI_JUMP（RemoteUiJumpInterface 实现类）、FF_INTERACT_JS_BANK / FF_INTERACT_JS_COMM / FF_INTERACT_JS_UI（JS 接口类名））。
 */
public class AppManager {
    private static final String TAG = AppManager.class.getSimpleName();
    private static volatile AppManager sInstance;

    private final Context mContext;
    private final List<Activity> mActivities = new ArrayList<Activity>();
    private final List<Service> mServices = new ArrayList<Service>();
    private Bundle mMetaData;
    private RemoteUiJump.RemoteUiJumpInterface mRemoteUiJumpInterface;
    private boolean mRemoteUiJumpResolved;

    /**
     * Holding the application context keeps the long-lived singleton from pinning the Activity
     * that first called getInstance.
     */
    private AppManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Pages are tracked only when the context is an Application; otherwise mActivities stays
        // empty and exitApp finishes no pages. Tracking also covers only pages created after the
        // first getInstance call.
        if (mContext instanceof Application) {
            ((Application) mContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    // exitApp and these callbacks share this list, so every access locks it.
                    synchronized (mActivities) {
                        mActivities.add(activity);
                    }
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    synchronized (mActivities) {
                        mActivities.remove(activity);
                    }
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }
            });
        }
    }

    /**
     * This is double-checked locking on a volatile field. Only the first caller's context is used,
     * and later contexts are ignored.
     */
    public static AppManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (AppManager.class) {
                if (sInstance == null) {
                    sInstance = new AppManager(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Meta-data is loaded once. A missing package or absent meta-data stores an empty Bundle, so
     * later lookups return null without loading again.
     */
    private String getMetaString(String key) {
        if (mMetaData == null) {
            try {
                ApplicationInfo info = mContext.getPackageManager()
                        .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
                mMetaData = info.metaData != null ? info.metaData : new Bundle();
            } catch (PackageManager.NameNotFoundException e) {
                CMBCLog.e(TAG, e.getMessage(), e);
                mMetaData = new Bundle();
            }
        }
        Object value = mMetaData.get(key);
        // valueOf is used because a numeric meta-data value such as 2 is stored as an Integer, and
        // getString would return null for it.
        return value == null ? null : String.valueOf(value);
    }

    /** 应用标识：meta-data FF_APP_ID，未配置时为包名 */
    public String getAppId() {
        String appId = getMetaString("FF_APP_ID");
        // An empty FF_APP_ID is treated as unset.
        return TextUtils.isEmpty(appId) ? mContext.getPackageName() : appId;
    }

    public String getAppVersion() {
        return AndroidUtil.getAppVersion(mContext);
    }

    /** 当前客户号（RemoteUiManager.setCustId 设置） */
    public String getCustId() {
        return RemoteUiManager.getInstance(mContext).getCustId();
    }

    public String getLanguage() {
        Locale locale = mContext.getResources().getConfiguration().locale;
        if (locale == null) {
            locale = Locale.getDefault();
        }
        // This gives a value such as "zh_CN", or just "en" when there is no country.
        return TextUtils.isEmpty(locale.getCountry()) ? locale.getLanguage()
                : locale.getLanguage() + "_" + locale.getCountry();
    }

    /** 当前网络是否允许下载（meta-data FF_DOWNLOAD_NETWORK_TYPE） */
    public boolean isDownloadNetworkTypeValid() {
        String type = getMetaString("FF_DOWNLOAD_NETWORK_TYPE");
        // WiFi only is the default when the value is unset or is not a number.
        DownloadNetworkType networkType = DownloadNetworkType.TYPE_WIFI;
        if (!TextUtils.isEmpty(type)) {
            try {
                networkType = DownloadNetworkType.get(Integer.parseInt(type));
            } catch (NumberFormatException e) {
                CMBCLog.e(TAG, e.getMessage(), e);
            }
        }
        if (networkType == DownloadNetworkType.TYPE_ALL) {
            return true;
        }
        // Runtime failures, such as a SecurityException when network-state permission is missing,
        // are logged and the download is refused.
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // Only a connected WiFi network counts; mobile data or no network gives false.
            return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            return false;
        }
    }

    public RemoteUiJump.RemoteUiJumpInterface getRemoteUiJumpInterface() {
        // The lookup happens once, even when it fails. A missing or wrong class, or one without a
        // public no-arg constructor or not implementing the interface, is logged once, and null is
        // returned from then on.
        if (!mRemoteUiJumpResolved) {
            mRemoteUiJumpResolved = true;
            String clzName = getMetaString("FF_REMOTE_UI_JUMP");
            if (!TextUtils.isEmpty(clzName)) {
                try {
                    mRemoteUiJumpInterface = (RemoteUiJump.RemoteUiJumpInterface) Class.forName(clzName).newInstance();
                } catch (Exception e) {
                    CMBCLog.e(TAG, e.getMessage(), e);
                }
            }
        }
        return mRemoteUiJumpInterface;
    }

    public String getInteractJsForBank() {
        return getMetaString("FF_INTERACT_JS_BANK");
    }

    public String getInteractJsForComm() {
        return getMetaString("FF_INTERACT_JS_COMM");
    }

    public String getInteractJsForUI() {
        return getMetaString("FF_INTERACT_JS_UI");
    }

    public void addService(Service service) {
        synchronized (mServices) {
            // A duplicate add is ignored, so a service registered twice is stopped only once.
            if (!mServices.contains(service)) {
                mServices.add(service);
            }
        }
    }

    public void removeService(Service service) {
        synchronized (mServices) {
            mServices.remove(service);
        }
    }

    /** 关闭应用的所有页面和服务 */
    public void exitApp() {
        // The lists are copied under the lock and walked outside it. The lock is then not held
        // across finish() or stopSelf(), and later changes to the lists don't affect the walk.
        List<Activity> activities;
        synchronized (mActivities) {
            activities = new ArrayList<Activity>(mActivities);
        }
        for (Activity activity : activities) {
            // Pages that are already finishing are skipped.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        List<Service> services;
        synchronized (mServices) {
            services = new ArrayList<Service>(mServices);
        }
        for (Service service : services) {
            // stopSelf does not take a service out of mServices; only removeService does that.
            service.stopSelf();
        }
    }
}
