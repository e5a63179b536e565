package com.obnoza.client.bean.workPlatform;

/**
 * One work platform entry; wgtBusPath and wgtCode locate its mini-program package.
 */
public class WorkPlatformBean {

    public String businessTitle;
    //业务类型
    public String type;
    public String id;
    public String linkUrl;
    public String name;
    //小程序 代码包 存放路径
    public String wgtBusPath;
    //小程序 代码 编码
    public String wgtCode;

}
