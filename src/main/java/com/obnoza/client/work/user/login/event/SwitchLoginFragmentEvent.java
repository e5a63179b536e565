/*
 * Event object that carries which login screen to switch to, given as TYPE_TO_VERIFY_LOGIN or
 * TYPE_TO_PASSWORD_LOGIN.
 */
package com.obnoza.client.work.user.login.event;

public class SwitchLoginFragmentEvent {

    public static final int TYPE_TO_VERIFY_LOGIN = 1000;
    public static final int TYPE_TO_PASSWORD_LOGIN = 2000;

    /**
     * 切换Fragment的类型
     * 例如：{@link SwitchLoginFragmentEvent#TYPE_TO_VERIFY_LOGIN} 验证码登录
     */
    public int toFragmentType;

    public SwitchLoginFragmentEvent(int toFragmentType) {
        this.toFragmentType = toFragmentType;
    }
}
