package com.landania.firefly.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.landania.firefly.config.GlobalConfig;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.UUID;

/**
 * 应用、设备与网络信息。需要权限的信息在无权限时返回空值（"" 或 -1）。
 */
public class AndroidUtil {
    private static final String TAG = AndroidUtil.class.getSimpleName();
    private static final String KEY_UUID = "device_uuid";

    /**
     * Throws if the package cannot be found; callers catch the exception and return an empty
     * value.
     */
    private static PackageInfo getPackageInfo(Context context) throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    public static String getAppVersion(Context context) {
        try {
            return getPackageInfo(context).versionName;
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            return "";
        }
    }

    public static int getAppVersionCode(Context context) {
        try {
            // Returns 0 on failure.
            return getPackageInfo(context).versionCode;
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            return 0;
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /** 版本号按“.”分段逐段比较：current 高于 saved 时返回 true */
    public static boolean compareVersion(String current, String saved) {
        // An empty current version is never newer. An empty saved version is older than any
        // non-empty current one.
        if (TextUtils.isEmpty(current)) {
            return false;
        }
        if (TextUtils.isEmpty(saved)) {
            return true;
        }
        String[] cur = current.split("\\.");
        String[] old = saved.split("\\.");
        // Missing segments count as 0, so 1.2 and 1.2.0 are equal. Segments compare as numbers, so
        // 1.10 against 1.9 compares 10 > 9 and returns true.
        for (int i = 0; i < Math.max(cur.length, old.length); i++) {
            long c = i < cur.length ? parse(cur[i]) : 0;
            long o = i < old.length ? parse(old[i]) : 0;
            if (c != o) {
                return c > o;
            }
        }
        // Equal versions return false.
        return false;
    }

    private static long parse(String s) {
        try {
            // Keeps only the leading digits, so "3beta" gives 3. A segment with no leading digit,
            // such as "rc1" or "-1", gives 0, and so does one too long for a long.
            return Long.parseLong(s.trim().replaceAll("\\D.*$", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    /** 本机 IPv4 地址（非回环） */
    public static String getIp(Context context) {
        try {
            // Returns the first non-loopback IPv4 address in enumeration order. Returns "" when
            // there is none or on any error.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        }
        return "";
    }

    /** 当前网络类型名（WIFI / MOBILE …），无网络时为空 */
    public static String getNetworkTypeName(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // Type name as the platform reports it, or "" when there is no active network.
            return info == null ? "" : info.getTypeName();
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            return "";
        }
    }

    private static TelephonyManager getTelephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** 运营商名称 */
    public static String getOperateName(Context context) {
        try {
            TelephonyManager tm = getTelephony(context);
            return tm == null || tm.getNetworkOperatorName() == null ? "" : tm.getNetworkOperatorName();
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            return "";
        }
    }

    private static WifiInfo getWifiInfo(Context context) {
        // Uses the application context to get the Wi-Fi service.
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm == null ? null : wm.getConnectionInfo();
    }

    public static String getSSID(Context context) {
        try {
            WifiInfo info = getWifiInfo(context);
            return info == null || info.getSSID() == null ? "" : info.getSSID();
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            return "";
        }
    }

    public static String getMAC(Context context) {
        try {
            WifiInfo info = getWifiInfo(context);
            return info == null || info.getMacAddress() == null ? "" : info.getMacAddress();
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            return "";
        }
    }

    private static GsmCellLocation getCellLocation(Context context) {
        TelephonyManager tm = getTelephony(context);
        // Only GSM cell locations are used. Any other type gives null here, so getLac and getCid
        // return -1.
        if (tm != null && tm.getCellLocation() instanceof GsmCellLocation) {
            return (GsmCellLocation) tm.getCellLocation();
        }
        return null;
    }

    public static int getLac(Context context) {
        try {
            GsmCellLocation location = getCellLocation(context);
            return location == null ? -1 : location.getLac();
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            return -1;
        }
    }

    public static int getCid(Context context) {
        try {
            GsmCellLocation location = getCellLocation(context);
            return location == null ? -1 : location.getCid();
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            return -1;
        }
    }

    /** 本应用在本设备上的标识：首次使用时生成并保存 */
    public static synchronized String getUUID(Context context) {
        GlobalConfig config = GlobalConfig.getInstance(context);
        String uuid = config.getString(KEY_UUID, "");
        // Stored in GlobalConfig under device_uuid; a new value is made only while the stored one
        // is empty.
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            config.putString(KEY_UUID, uuid);
        }
        return uuid;
    }

    /** 设备标识（ANDROID_ID） */
    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Returns "" rather than null so callers can always use the result as text.
            return id == null ? "" : id;
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            return "";
        }
    }

    /**
     * Returns "" when the serial is null or reading it throws.
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getSimSerialNumber(Context context) {
        try {
            TelephonyManager tm = getTelephony(context);
            String serial = tm == null ? null : tm.getSimSerialNumber();
            return serial == null ? "" : serial;
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            return "";
        }
    }
}
