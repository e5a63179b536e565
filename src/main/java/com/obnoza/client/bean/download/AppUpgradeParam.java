/*
 * Request body for the app upgrade check; appCode and os come preset, so callers only set version.
 */
package com.obnoza.client.bean.download;

public class AppUpgradeParam {

    //应用编码
    public String appCode = "msjz";

    //当前版本号
    public String version;

    //操作系统
    public String os = "android";
}
