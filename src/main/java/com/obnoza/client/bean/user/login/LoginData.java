package com.obnoza.client.bean.user.login;

/**
 * 登录返回的令牌（/auth/login、/auth/login-sms）
 */
public class LoginData {

    public String access_token;
    public String token_type;
    public String refresh_token;
    /**
     * A long, unlike the string fields; unset fields stay null or 0.
     */
    public long expires_in;
    public String scope;

    public String getAccess_token() {
        return access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }
}
