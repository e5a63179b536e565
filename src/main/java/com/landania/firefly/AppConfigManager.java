package com.landania.firefly;

import com.landania.firefly.network.NetworkConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 框架全局配置：由宿主应用在首次使用框架前设置
 */
public class AppConfigManager {

    /** 数据库文件名 */
    public static String sDBName = "firefly.db";

    /** 数据库版本（实际打开版本为 sDBVersion + 2） */
    public static int sDBVersion = 1;

    /** 数据库表处理类（DBHandler 子类全名），默认为框架自身的表 */
    public static List<String> sDBList = new ArrayList<String>(Arrays.asList(
            "com.landania.firefly.paas.marketing.MarketingDBHandler",
            "com.landania.firefly.splash.SplashImageDbHandler",
            "com.landania.firefly.resource.FileCacheDbHandler",
            "com.landania.firefly.network.HttpsSignDBHandler",
            "com.landania.firefly.plugin.WebPluginDbHandler",
            "com.landania.firefly.plugin.whitelist.WhiteListDbHandler",
            "com.landania.firefly.plugin.InnerPluginDbHandler",
            "com.landania.firefly.plugin.WebPluginInfoDbHandler",
            "com.landania.firefly.plugin.WebPluginShaDbHandler",
            "com.landania.firefly.remoteui.RemoteTabDbHandler",
            "com.landania.firefly.remoteui.RemoteBannerDbHandler",
            "com.landania.firefly.remoteui.WidgetDbHandler",
            "com.landania.firefly.remoteui.RemoteMenuDbHandler",
            "com.landania.firefly.download.DownloadDBHandler"));

    /** 10：AES-128（原版）；其他：AES-256 */
    public static int sAESType = 0;

    /** 请求头 device.osType */
    public static String sOsType = "android";

    /** 网络类型：NetworkConfig.NET_TYPE_SM / NET_TYPE_INTERNATIONAL */
    @NetworkConfig.Config
    public static int sNetworkType = NetworkConfig.NET_TYPE_INTERNATIONAL;

    /** 不校验证书的地址（完整 URL） */
    public static Set<String> sNoVerifyUrlSet = new HashSet<String>();

    /** 需要加密传输的交易码 */
    public static Set<String> sEncryptTransIdSet = new HashSet<String>();

    /**
     * These are plain static fields with no synchronization. Set them during startup, before other
     * threads read them.
     */
    public static boolean sIsUseNewCookieSyncStrategy = false;
    public static boolean sIsPrintSyncCookieLog = false;
    public static boolean sIsPrintLog = false;
    public static boolean sIsWebViewDebuggable = false;
    public static boolean sIsUseLocalWeb = false;
    public static boolean sIsComponentUseLocalWeb = true;

    /**
     * Any value other than NET_TYPE_SM counts as not SM mode.
     */
    public static boolean isNetworkSmMode() {
        return sNetworkType == NetworkConfig.NET_TYPE_SM;
    }

    /**
     * A null transId, or a set replaced with null, gives false instead of throwing. The lookup is
     * exact and case-sensitive.
     */
    public static boolean isTransIdEncrypt(String transId) {
        return transId != null && sEncryptTransIdSet != null && sEncryptTransIdSet.contains(transId);
    }
}
