package com.landania.firefly.remoteui;

/**
 * 跳转的类型定义
 */
public class JumpType {
    //跳转类型错误
    public static final int TYPE_ERROR = -1;
    //打开子菜单
    public static final int SUB_MENU = 1;
    //打开web页面
    public static final int WEB = 2;
    //打开本地界面
    public static final int NATIVE = 3;
    //打开H5微应用
    public static final int WEB_PLUGIN = 4;
}
