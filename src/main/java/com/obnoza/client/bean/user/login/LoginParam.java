/*
 * Holds the username and password sent with a login request.
 */
package com.obnoza.client.bean.user.login;

public class LoginParam {

    public String username;
    public String password;
}
