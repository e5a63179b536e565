/*
 * Decides whether a WebView may load a URL and whether a server certificate is acceptable, by
 * testing them against an ordered list of URLPattern rules. The constructor seeds rules for plugin
 * files, bundled assets and javascript: URLs. addWhiteList, addWhiteLists and updateWhiteLists
 * edit that same list, using URLPattern.equals to find the rule to replace, so a replaced rule
 * moves to the end. checkWhiteList, checkSSLCertificate and getWhiteListUrlExtra walk the list in
 * order and stop at the first hit, so rule order decides which extra is returned.
 */
package com.landania.firefly.plugin.whitelist;

import android.content.Context;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.text.TextUtils;

import com.landania.firefly.plugin.FwPluginManager;
import com.landania.firefly.utils.AndroidUtil;
import com.landania.firefly.utils.CMBCLog;
import com.landania.firefly.utils.UriUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class FfWhiteListStrategy implements IWhiteListStrategy {
    private final static String TAG = FfWhiteListStrategy.class.getSimpleName();

    /**
     * Kept in insertion order; lookups stop at the first matching rule, so the earliest match
     * wins.
     */
    private List<URLPattern> mURLPatterns = new ArrayList<URLPattern>();

    /**
     * Used to resolve the plugin directory, the package name and the app files directory.
     */
    private Context mContext;

    public FfWhiteListStrategy(Context context) {
        this.mContext = context;
        // Seeding happens here, so any rule added later sits after the three built-in ones.
        initWhitelistPattern();
    }

    private void initWhitelistPattern() {
        if (mURLPatterns == null) {
            mURLPatterns = new ArrayList<URLPattern>();
        }
        /* 初始化插件url地址的白名单 */
        URLPattern pluginUrlPattern = new URLPattern("file", "*", "*", FwPluginManager.getInstance(mContext).getWebPluginPath() + "/*",
                "*", "*", "*", "*");
        // Host, port and certificate fields are "*", so this matches any file: URL under the
        // plugin directory. With a null host it can never accept a certificate.
        mURLPatterns.add(pluginUrlPattern);
        /* 初始化assets本地url地址的白名单  */
        URLPattern assetUrlPattern = new URLPattern("file", "*", "*", "/android_asset/*",
                "*", "*", "*", "*");
        mURLPatterns.add(assetUrlPattern);

        /* 初始化javascript的白名单，允许webView直接调用本地javascript脚本函数 */
        URLPattern javascriptUrlPattern = new URLPattern("javascript", "*", "*", "*",
                "*", "*", "*", "*");
        // Every field but the scheme is a wildcard, so any javascript: URL passes the rule list.
        mURLPatterns.add(javascriptUrlPattern);

    }


    /**
     * 更新白名单
     *
     * @param whiteListItems 新的白名单
     */
    @Override
    public void updateWhiteLists(List<WhiteListItem> whiteListItems) {

        // A null or empty input leaves the list unchanged.
        if (whiteListItems != null && whiteListItems.size() > 0) {
            /* 添加新名单和更新老名单  */
            CMBCLog.d(TAG, "onMessage_whiteList_size : " + whiteListItems.size());
            for (int i = 0; i < whiteListItems.size(); i++) {
                WhiteListItem whiteListItem = whiteListItems.get(i);
                // The item is converted with the same field rules as the string constructor, and
                // its extra is carried over; equals ignores extra.
                URLPattern urlPattern = new URLPattern(whiteListItem);
                /* 添加或更新激活状态的白名单  */
                if (whiteListItem.isActive) {
                    // Because equality ignores extra, this is how an item with a new extra
                    // replaces the old rule. Removing and then adding moves the rule to the end of
                    // the list.
                    if (mURLPatterns.contains(urlPattern)) {
                        mURLPatterns.remove(urlPattern);
                    }
                    mURLPatterns.add(urlPattern);
                } else {
                    /* 删除未激活状态的白名单  */
                    CMBCLog.d(TAG, "remove : " + urlPattern.toString());
                    // remove drops only the first equal rule; removing an absent rule does
                    // nothing.
                    mURLPatterns.remove(urlPattern);
                }
            }
        }
        CMBCLog.d(TAG, "处理后白名单数量：" + mURLPatterns.size());
    }

    /**
     * 检查SSL证书是否符合白名单
     *
     * @param url            需要检查SSL证书的网址
     * @param sslCertificate SSL证书
     * @return true：是安全的白名单SSL证书，false 需要检查
     */
    @Override
    public boolean checkSSLCertificate(String url, SslCertificate sslCertificate) {
        /* 没有证书时返回true  */
        if (!TextUtils.isEmpty(url) && null != sslCertificate) {
            //取得host名称
            String host = UriUtils.getHost(url);
            // Only rules with a non-null host can accept a certificate, so the three seeded rules
            // and any rule with host "*" never do. An empty url with a certificate falls through
            // to false.
            Iterator<URLPattern> iter = mURLPatterns.iterator();
            while (iter.hasNext()) {
                URLPattern item = iter.next();
                if (item.checkSSLCertificate(host, sslCertificate)) {
                    return true;
                }

            }
        } else if (null == sslCertificate) {
            return true;
        }

        return false;

    }

    /**
     * 检查网址是否符合白名单
     *
     * @param url 需要检查的网址
     * @return true：是符合的白名单网址，false：不是安全的网址
     */
    @Override
    public boolean checkWhiteList(String url) {
        CMBCLog.d(TAG, "checkWhiteList : " + url);

        // A null or empty url returns false.
        if (!TextUtils.isEmpty(url)) {

            //白名单判断 特殊类型判断
            if (url.toLowerCase().equals("about:blank") || url.toLowerCase().startsWith("tel:")) {
                // These two forms are accepted outright, ignoring case, before any rule is
                // consulted.
                return true;
            }
            //白名单判断 本地url
            try {
                // For file: URLs the answer comes only from the prefix test below. The rule list,
                // including the seeded plugin-directory rule, is consulted only if this branch
                // throws.
                if (url.toLowerCase().startsWith("file:")) {
                    //对路径进行修正，进行..相对路径的转换
                    String tmpUrl = processFileUrl(url.toLowerCase());
                    String innerFilePathUrl = "file://" + mContext.getFilesDir().getAbsolutePath();
                    CMBCLog.d(TAG, "innerFilePathUrl : " + innerFilePathUrl);
                    // The accepted prefixes are the asset root, the app's directory under
                    // /data/data/<package>/, and the files directory reported by the context.
                    return tmpUrl != null && (tmpUrl.startsWith("file:///android_asset") || tmpUrl.startsWith("file:///data/data/" + AndroidUtil.getPackageName(mContext) + File.separator)) || tmpUrl.startsWith(innerFilePathUrl);

                }
            } catch (Exception e) {
                // The exception is logged, and the URL then goes on to the rule list.
                CMBCLog.e(TAG, e.getMessage(), e);
            }

            Uri tempUri = Uri.parse(url);
            if (tempUri != null) {
                Iterator<URLPattern> iter = mURLPatterns.iterator();
                while (iter.hasNext()) {
                    URLPattern item = iter.next();
                    if (item.matches(tempUri)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private String processFileUrl(String url) {
        try {
            CMBCLog.d(TAG, "处理前的路径：" + url);
            Uri uri = Uri.parse(url);
            if (uri != null && uri.getPath() != null) {
                // Leading and doubled slashes produce empty strings, which are skipped below; "."
                // segments are kept as written.
                String[] arrays = uri.getPath().split("/");
                LinkedList<String> result = new LinkedList<String>();
                for (String item : arrays) {
                    if (item != null) {
                        if ("..".equals(item)) {
                            // A ".." with nothing left to pop is dropped, so the path never rises
                            // above the root.
                            if (result.size() > 0) {
                                result.removeLast();
                            }
                        } else if (!"".equals(item)) {
                            result.add(item);
                        }
                    }
                }
                StringBuilder builder = new StringBuilder();
                builder.append("file:///");

                for (int i = 0; i < result.size(); i++) {
                    if (i != result.size() - 1) {
                        builder.append(result.get(i) + "/");
                    } else {
                        builder.append(result.get(i));
                    }
                }
                CMBCLog.d(TAG, "处理后的路径：" + builder.toString());
                return builder.toString();
            }

        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        }
        // Returns null when the path is null or parsing throws.
        return null;
    }

    /**
     * 增加白名单，相同的白名单会被替换
     * scheme, host, port, path, issuedby_cname, issuedby_oname, issuedto_cname, issuedto_oname
     * 参数为"*"时匹配所有的该类型，参数为空时不匹配任何值
     */
    @Override
    public void addWhiteList(String scheme, String host, String port, String path,
                             String issuedby_cname, String issuedby_oname,
                             String issuedto_cname, String issuedto_oname) {
        if (mURLPatterns == null) {
            mURLPatterns = new ArrayList<URLPattern>();
        }
        URLPattern urlPattern = new URLPattern(scheme, host, port, path,
                issuedby_cname, issuedby_oname,
                issuedto_cname, issuedto_oname);

        /* 删除相同白名单  */
        if (mURLPatterns.contains(urlPattern)) {
            // The equal rule, ignoring extra, is removed so that the new one is appended at the
            // end.
            mURLPatterns.remove(urlPattern);
        }
        /* 添加白名单  */
        mURLPatterns.add(urlPattern);

    }

    /**
     * 批量添加白名单，相同的白名单会被替换
     */
    @Override
    public void addWhiteLists(List<WhiteListItem> whiteListItems) {
        if (mURLPatterns == null) {
            mURLPatterns = new ArrayList<URLPattern>();
        }
        // Uses the same replacement rule as addWhiteList. Unlike updateWhiteLists, isActive is not
        // read, so inactive items are added too.
        if (whiteListItems != null && whiteListItems.size() > 0) {
            for (WhiteListItem whiteListItem : whiteListItems) {
                URLPattern urlPattern = new URLPattern(whiteListItem);
                /* 删除相同白名单  */
                if (mURLPatterns.contains(urlPattern)) {
                    mURLPatterns.remove(urlPattern);
                }
                /* 添加白名单  */
                mURLPatterns.add(urlPattern);
            }
        }
    }

    /**
     * Returns the extra of the first rule that matches the URL. That value is null when the rule
     * came from the string constructor or had an empty extra, and it is "" when no rule matches.
     */
    @Override
    public String getWhiteListUrlExtra(String url) {
        Uri tempUri = Uri.parse(url);
        if (tempUri != null) {
            Iterator<URLPattern> iter = mURLPatterns.iterator();
            while (iter.hasNext()) {
                URLPattern item = iter.next();
                if (item.matches(tempUri)) {
                    return item.extra;
                }
            }
        }
        return "";
    }

}
