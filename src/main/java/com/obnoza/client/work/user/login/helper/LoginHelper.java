/*
 * Shared helper that builds and reads the argument Bundle for login screens. initFgtBundle writes
 * the login-timeout flag under one key and isFromLoginTimeOut reads it back under the same key, so
 * both sides must stay in step.
 */
package com.obnoza.client.work.user.login.helper;

import android.os.Bundle;

public class LoginHelper {

    private static LoginHelper mInstance;
    private final String KEY_IS_FROM_LOGIN_TIME_OUT = "KEY_IS_FROM_LOGIN_TIME_OUT";

    public LoginHelper() {
    }

    /**
     * Lazily creates one shared instance; the second null check inside the lock stops two threads
     * from each creating one.
     */
    public static LoginHelper getIns() {
        if (mInstance == null) {
            synchronized (LoginHelper.class) {
                if (mInstance == null) {
                    mInstance = new LoginHelper();
                }
            }
        }
        return mInstance;
    }

    /**
     * 传递给Fragment的Bundle
     *
     * @param isFromLoginTimeOut 是否来自登录超时
     */
    public Bundle initFgtBundle(boolean isFromLoginTimeOut) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_IS_FROM_LOGIN_TIME_OUT, isFromLoginTimeOut);
        return bundle;
    }

    /**
     * 是否来自登录超时
     */
    public boolean isFromLoginTimeOut(Bundle bundle) {
        // A Bundle made without initFgtBundle has no such key, so this yields false.
        return bundle.getBoolean(KEY_IS_FROM_LOGIN_TIME_OUT, false);
    }
}
