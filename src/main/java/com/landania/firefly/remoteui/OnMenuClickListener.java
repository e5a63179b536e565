/*
 * Callback that receives the RemoteMenu a user clicked.
 */
package com.landania.firefly.remoteui;

/**
 * 菜单点击事件回调接口
 */
public interface OnMenuClickListener {
    void onMenuClick(RemoteMenu remoteMenu);
}
