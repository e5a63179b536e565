/*
 * Login fields for a username plus verification code, with rememberMe defaulting to true.
 */
package com.obnoza.client.bean.user.login;

public  class LoginByPhoneVerifyCodeParam {

    public String username;
    public String code;
    public boolean rememberMe = true;

}
