/*
 * Derives the SQLCipher password for the database. By default it takes characters 8 to 15 of the
 * 32-character MD5 hex of a constant joined with a stored install time, which is written to
 * GlobalConfig on the first call. If hashing fails or the is_use_default flag is set, the constant
 * itself is used.
 */
package com.landania.firefly.db;

import android.content.Context;
import android.text.TextUtils;

import cn.com.landania.mbank.security.MD5Utils;

import com.landania.firefly.config.GlobalConfig;
import com.landania.firefly.utils.CMBCLog;

public class DBHelperUtil {
    private final static String TAG = DBHelperUtil.class.getSimpleName();
    private static final String DEFAULT = "DEFAULT_DB_KEY_PLACEHOLDER";
    private static final String INSTALL_TIME = "install_time";
    public static final String IS_USE_DEFAULT = "is_use_default";

    public static String getDatabasePwd(Context context) {
        String password = DEFAULT;
        if (context == null) {
            return password;
        }
        try {
            boolean isUseDefault = GlobalConfig.getInstance(context).getBoolean(IS_USE_DEFAULT, false);
            if (isUseDefault) {
                password = DEFAULT;
            } else {
                String installTime = GlobalConfig.getInstance(context).getString(INSTALL_TIME, "");
                if (TextUtils.isEmpty(installTime)) {
                    // The first call fixes the install time, so later calls derive the same
                    // password as long as the stored value is kept.
                    installTime = Long.toString(System.currentTimeMillis());
                    GlobalConfig.getInstance(context).putString(INSTALL_TIME, installTime);
                }
                String key = DEFAULT + installTime;
                String keyMD5 = MD5Utils.getMD5(key);
                if (!TextUtils.isEmpty(keyMD5) && keyMD5.length() == 32) {
                    password = keyMD5.substring(8, 16);
                } else {
                    // Setting the flag makes every later call return the constant, which keeps the
                    // password stable after a failure.
                    GlobalConfig.getInstance(context).putBoolean(IS_USE_DEFAULT, true);
                }
            }
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            GlobalConfig.getInstance(context).putBoolean(IS_USE_DEFAULT, true);
        }
        return password;
    }
}
