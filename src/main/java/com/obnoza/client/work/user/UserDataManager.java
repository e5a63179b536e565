/*
 * Keeps login and account data in memory in one shared instance and stores credentials through
 * SPUtil. Username and password are stored under the keys "username" and "PASSWORD". The
 * fingerprint flag is kept per user under a key built from the stored username. Logging out
 * empties both stored strings and drops the in-memory login data, so later fingerprint reads fall
 * back to false.
 */
package com.obnoza.client.work.user;

import android.text.TextUtils;

import com.obnoza.client.bean.user.account.AccountBean;
import com.obnoza.client.bean.user.login.LoginData;
import com.obnoza.client.bean.user.login.LoginParam;
import com.obnoza.client.utils.sharedPreferences.SPUtil;

public class UserDataManager {
    private static UserDataManager mInstance;
    /**
     * Lives only in memory, so it is null again after the process restarts until saveLoginData is
     * called.
     */
    private LoginData mLoginData;

    private AccountBean mAccountBean;

    public static UserDataManager getIns() {
        if (mInstance == null) {
            synchronized (UserDataManager.class) {
                if (mInstance == null) {
                    mInstance = new UserDataManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * 保存登陆数据
     */
    public void saveLoginData(LoginData loginData) {
        mLoginData = loginData;
    }

    /**
     * 获取登录数据
     */
    public LoginData getLoginData() {
        return mLoginData;
    }

    /**
     * 保存用户名和密码
     */
    public void saveUserNamePwd(LoginParam loginParam) {
        // Overwrites both keys. savePassword later writes the same "PASSWORD" key.
        SPUtil.putString("username", loginParam.username);
        SPUtil.putString("PASSWORD", loginParam.password);
    }

    /**
     * 保存密码到本地
     */
    public void savePassword(String password) {
       SPUtil.putString("PASSWORD", password);
    }

    /**
     * 获取登录密码
     */
    public String getLoginPassword() {
        return SPUtil.getString("PASSWORD");
    }

    /**
     * 获取登陆参数
     */
    public LoginParam getLoginParam() {
        // Both values come from storage even when no one has logged in.
        String username = SPUtil.getString("username");
        String password = SPUtil.getString("PASSWORD");

        LoginParam loginParam = new LoginParam();
        loginParam.username = username;
        loginParam.password = password;
        return loginParam;
    }

    /**
     * 登出，清除登陆信息
     */
    public void cleanLoginMessage() {
        // The keys are set to empty strings, not removed. mAccountBean is left as it was.
        SPUtil.putString("username", "");
        SPUtil.putString("PASSWORD", "");
        mLoginData = null;
    }

    /**
     * 设置账户信息
     */
    public void setAccountBean(AccountBean accountBean) {
        mAccountBean = accountBean;
    }

    /**
     * 获取账户信息
     */
    public AccountBean getAccountBean() {
        return mAccountBean;
    }

    /**
     * 保存用户的指纹识别状态
     */
    public void saveFingerprintStatus(boolean isOpen) {
        String username = SPUtil.getString("username");
        // Example: stored username "u1" gives the key "u1_FINGERPRINT", so each account keeps its
        // own flag.
        String spFlag = username + "_FINGERPRINT";
        SPUtil.putBoolean(spFlag, isOpen);
    }

    /**
     * 获取用户指纹识别状态
     */
    public boolean getFingerprintStatus() {
        String username = SPUtil.getString("username");

        // An empty username, as after cleanLoginMessage, returns false without reading any flag.
        if (TextUtils.isEmpty(username)) {
            return false;
        }
        String spFlag = username + "_FINGERPRINT";
        boolean fingerprintIsOpen = SPUtil.getBoolean(spFlag, false);
        return fingerprintIsOpen;
    }
}
