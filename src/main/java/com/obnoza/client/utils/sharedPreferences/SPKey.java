/*
 * String constants used as keys for SharedPreferences entries, so that all callers use the same
 * key names.
 */
package com.obnoza.client.utils.sharedPreferences;

/**
 * desc: 存放 SP 的key
 */
public class SPKey {

    public static final String IS_LOGIN = "IS_LOGIN";
    public static final String FINGERPRINT = "_FINGERPRINT";

    public static final String USERNAME = "username";
    public static final String PASSWORD = "PASSWORD";
}
