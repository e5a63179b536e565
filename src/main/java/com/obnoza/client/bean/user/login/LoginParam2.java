package com.obnoza.client.bean.user.login;

public class LoginParam2 {

    public String username;
    public String code;
    /**
     * A String rather than a boolean, and it stays null unless set.
     */
    public String rememberMe;
}
