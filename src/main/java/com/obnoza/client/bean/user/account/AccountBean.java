package com.obnoza.client.bean.user.account;

/**
 * 账户信息（/uaa/api/account）
 */
public class AccountBean {

    private String name;
    private String mobile;

    /**
     * Getters only: callers cannot set name or mobile.
     */
    public String getName() {
        return name;
    }

    public String getMobile() {
        return mobile;
    }
}
