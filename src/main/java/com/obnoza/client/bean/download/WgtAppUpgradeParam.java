/*
 * Request body for the wgt upgrade check; appCode is preset, and callers fill in wgtCode and
 * version.
 */
package com.obnoza.client.bean.download;

public class WgtAppUpgradeParam {

    //应用编码
    public String appCode = "msjz";

    //小程序代码
    public String wgtCode;

    //当前版本号
    public String version;
}
