package com.obnoza.client.bean.user.login;

/**
 * Public fields with no defaults: any field left unset stays null.
 */
public class LoginByPhoneVerifyCodeParam2 {

    public String username;
    public String password;
}
