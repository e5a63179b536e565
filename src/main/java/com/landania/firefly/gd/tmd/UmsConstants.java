package com.landania.firefly.gd.tmd;

/**
 * 行为统计常量
 */
public class UmsConstants {
    /** 统计服务器地址前缀（UmsAgent.init(ctx, url) 或 BehavioralStatistics.setDebug 设置） */
    public static String urlPrefix = null;

    static final String META_APPKEY = "CMBC_APPKEY";
    /**
     * Each request path starts with "/" and is appended to urlPrefix, which stays null until set.
     */
    static final String CLIENT_DATA_URL = "/ums/postClientData";
    static final String ONLINE_CONFIG_URL = "/ums/getOnlineConfiguration";
    static final String ERROR_URL = "/ums/postErrorLog";
    static final String EVENT_URL = "/ums/postEvent";
    static final String ACTIVITY_URL = "/ums/postActivityLog";
    static final String WEB_PAGE_URL = "/ums/postWebPage";
}
