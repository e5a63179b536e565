/*
 * Holds the current and new password for a password change request.
 */
package com.obnoza.client.bean.user.changePwd;

public class ChangePwdParam {

    public String currentPassword;
    public String newPassword;
}
