package com.landania.firefly.plugin;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import com.landania.firefly.utils.CMBCLog;
import com.landania.firefly.utils.FileSafeCode;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * FfWeb插件策略
 */
public class FfWebPluginStrategy implements IWebPluginStrategy {

    private static final String LOCAL_URL_SCHEME = "file://";
    private static final String TAG = FfWebPluginStrategy.class.getSimpleName();
    private Context mContext;
    /**
     * Plugin metadata keyed by plugin name. rewriteUrl and getLocalPath scan it, getRemotePath
     * looks names up in it directly, and getAllWebPluginInfo hands out this same map.
     */
    private ConcurrentHashMap<String, WebPluginInfo> mWebPluginInfoMap = new ConcurrentHashMap<>();
    /**
     * Cache from a requested URL to its rewriteUrl result, so the regexes run once per URL. It is
     * emptied whenever a plugin is added or removed, because the rewrite rules may have changed.
     */
    private Map<String ,String> mLocalPathCacheMap = new HashMap<>();
    /**
     * Expected SHA-1 per local file path, merged from every row of the SHA database. getSha1 loads
     * it lazily while it is empty.
     */
    private Map<String, String> mShaMap = new HashMap<>();

    public FfWebPluginStrategy(Context context) {
        super();
        mContext = context;
    }

    /**
     *
     * @param webPluginName webPlugin名称
     * @param webPluginInfo webPlugin元数据
     */
    @Override
    public synchronized void addWebPluginInfo(String webPluginName, WebPluginInfo webPluginInfo) {
        // Adding under an existing name replaces the old metadata for that name.
        mWebPluginInfoMap.put(webPluginName, webPluginInfo);
        // 插件已(重新)安装：下次校验时重新读取sha值
        mShaMap.clear();
        mLocalPathCacheMap.clear();
    }

    /**
     *
     * @param webPluginName webPlugin名称
     */
    public synchronized void removeWebPluginInfo(String webPluginName) {
        mWebPluginInfoMap.remove(webPluginName);
        mLocalPathCacheMap.clear();
    }

    /**
     * @param webPluginName webPlugin名称
     * @return webPlugin元数据
     */
    public WebPluginInfo getInfo(String webPluginName) {
        return mWebPluginInfoMap.get(webPluginName);
    }

    @Override
    public WebResourceResponse transferWebResource(String url, String webPluginPath) {
        String localUrl = null;
        if (!TextUtils.isEmpty(url)) {

            //检测所请求的内容是否为"/favicon.ico"，直接返回空图片即可
            if (url.endsWith("/favicon.ico")){
                try {
                    // Answers favicon requests with an image/png response that has no data stream,
                    // so no plugin lookup happens. If building it throws, the request falls
                    // through to the normal path below.
                    return new WebResourceResponse("image/png", null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            String originalUrl = url;
            //缓存rewrite后的地址，下次直接读取
            if (mLocalPathCacheMap.containsKey(originalUrl)){
                localUrl = mLocalPathCacheMap.get(originalUrl);
            }else {
                // On a miss the result is stored even when it equals the input, so URLs that no
                // rule changes are also answered from the cache next time.
                localUrl = rewriteUrl(url);
                mLocalPathCacheMap.put(originalUrl,localUrl);
            }
            if(localUrl.toLowerCase().startsWith(LOCAL_URL_SCHEME)){
                try {
                    return genWebResourceResponse(localUrl);
                }catch (IOException e){
                    CMBCLog.e(TAG, e.getMessage());
                }
                return null;
            }
            Uri originaluri = Uri.parse(localUrl);
            // A request with no path, or only the root path, gets no local response.
            if (originaluri == null || TextUtils.isEmpty(originaluri.getPath()) || "/".equals(originaluri.getPath())) {
                return null;
            }
            String unLocalUrl;
            if (originaluri.getPort() != -1) {
                unLocalUrl = FwPluginManager.getInstance(mContext).getWebPluginPath() + File.separator + originaluri.getHost() + ":" + originaluri.getPort() + originaluri.getPath();
            } else {
                unLocalUrl = FwPluginManager.getInstance(mContext).getWebPluginPath() + File.separator + originaluri.getHost() + originaluri.getPath();
            }
            String fileLocalUrl = LOCAL_URL_SCHEME + unLocalUrl;
            //运行时校验本地文件的sha值，防篡改
            CMBCLog.d(TAG, "处理前地址--->" + originalUrl + "\n处理后地址--->" + localUrl + "\n本地化地址--->" + unLocalUrl );
            if (!new File(unLocalUrl).exists() ) {
                try {
                    return genWebResourceResponse(unLocalUrl);
                } catch (IOException e) {
                    return null;
                }
            } else {
                try {
                    if (isSafe(unLocalUrl)){//防篡改 保护app安全
                        return genWebResourceResponse(fileLocalUrl);
                    }else{
                        return genWebResourceResponse(unLocalUrl);
                    }
                } catch (IOException e) {
                    CMBCLog.e(TAG, e.getMessage());
                }
                return null;
            }
        } else {
            return null;
        }
    }

    /***
     * 方法名 rewrite:支持js、css、img文件支持修改路径，使得原本从网络加载的数据使用本地资源。
     * @param originalUrl 原请求的原始url
     * @return rewrite 后的路径
     */
    @Override
    public String rewriteUrl(String originalUrl) {
        // The input comes back unchanged when it is null, when no plugin domain is a prefix of it,
        // or when none of the matching plugin's rules match.
        String localUrl = originalUrl;
        if (null == originalUrl) {
            return localUrl;
        }
        try {
            // Only the first plugin in map iteration order whose non-empty domain prefixes the URL
            // is used, because of the break below. ConcurrentHashMap does not define that order,
            // so which plugin wins between overlapping domains is not fixed.
            for (Map.Entry<String, WebPluginInfo> info : mWebPluginInfoMap.entrySet()) {
                WebPluginInfo webPluginInfo = info.getValue();
                if (null != webPluginInfo && !TextUtils.isEmpty(webPluginInfo.domain)) {
                    if (originalUrl.startsWith(webPluginInfo.domain)) {
                        //只处理第一个匹配域名的插件，规则依次叠加
                        List<WebPluginRewriteInfo> webRewriteInfoList = webPluginInfo.rewrite;
                        if (null != webRewriteInfoList && webRewriteInfoList.size() > 0) {
                            for (WebPluginRewriteInfo webPluginRewriteInfo : webRewriteInfoList) {
                                if (localUrl.matches(webPluginRewriteInfo.regex)) {
                                    String tmpUrl = localUrl.replaceAll(webPluginRewriteInfo.regex, webPluginRewriteInfo.replacement);
                                    if("0".equals(webPluginRewriteInfo.matchrule)){
                                        //matchrule为0时直接返回此次重定向结果
                                        return tmpUrl;
                                    }
                                    localUrl = tmpUrl;
                                }
                            }
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // A rule that throws, for example because of an invalid regex, is logged, and the URL
            // as rewritten so far is returned.
            CMBCLog.e(TAG, e.getMessage());
        }
        return localUrl;
    }

    /**
     * 流方式加载
     */
    private WebResourceResponse genWebResourceResponse(String url) throws IOException {
        InputStream inputStream;
        try {
            URL path = new URL(url);
            URLConnection connection = path.openConnection();
            inputStream = connection.getInputStream();
            return new WebResourceResponse(
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url)),
                    "UTF-8",
                    inputStream);
        } catch (IOException e) {
            // IOExceptions, including a malformed URL, go to the caller, which decides between
            // logging and returning null. Any other exception is logged here and gives null.
            throw e;
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage());
            return null;
        }
    }

    /**
     *
     * @return 返回插件信息
     */
    @Override
    public Map<String, WebPluginInfo> getAllWebPluginInfo() {
        // Returns the map itself, so callers see later additions and removals, and their own
        // changes reach this strategy.
        return mWebPluginInfoMap;
    }


    //***********************deprecated***************************

    /***
     * 将h5页面中请求的路径替换为本地的路径,如果本地数据还么更新完成,返回原始的数据
     * @param originalUrl 请求的原始路径
     * @param dataPath 本地文件存放路径
     * @return 本地路径的地址
     */
    @Override
    @Deprecated
    public String transferUrl(String originalUrl, String dataPath) {
        if (TextUtils.isEmpty(originalUrl)) {
            return originalUrl;
        }

        String localUrl;
        Uri uri = Uri.parse(originalUrl);

        String path = uri.getPath();
        if (originalUrl.toLowerCase().startsWith(LOCAL_URL_SCHEME)) {
            if (!originalUrl.startsWith("file:///android_asset") //android_asset
                    && (path == null || !(new File(path).exists()))){//本地资源不存在时查找远程地址
                localUrl = getRemotePath(originalUrl, dataPath);
            } else {
                return originalUrl;
            }
        } else {
            localUrl = getLocalPath(originalUrl, dataPath);
        }

        return localUrl;
    }

    @Deprecated
    private String getRemotePath(String originalUrl, String dataPath) {

        if (TextUtils.isEmpty(originalUrl)) {
            return originalUrl;
        }

        String remoteBaseUrl = "file://" + dataPath; // 本地的基础路径
        //如果不能以本地路径为开头，直接返回原来的路径
        if (!originalUrl.startsWith(remoteBaseUrl)) {
            return originalUrl;
        }

        String tempUrl = originalUrl.substring(remoteBaseUrl.length());
        String file = tempUrl; // 本地文件去掉dataPath后的路径

        Uri uri = Uri.parse(originalUrl);
        String query = uri.getQuery();

        if (!TextUtils.isEmpty(query)) {
            file = tempUrl.substring(0, tempUrl.length() - query.length() - 1);// -1代表‘？’问号
        }

        if (TextUtils.isEmpty(tempUrl)) {
            return originalUrl;
        }
        try {
            // 以/分割
            String[] array = tempUrl.split("/");
            // 第二位是（空串是0）资源
            if (array.length > 1) {
                // When tempUrl starts with '/', the first segment after it is the plugin name. For
                // example, /shop/js/a.js splits into "", shop, js and a.js, so array[1] is shop.
                CMBCLog.d(TAG,"plugin is "+array[1]);
                WebPluginInfo WebPluginInfo = mWebPluginInfoMap.get(array[1]);
                if (null != WebPluginInfo && null != WebPluginInfo.domain) {
                    if (null != WebPluginInfo.mapping) {
                        // If a mapping entry's value equals the local file path, the remote
                        // address is domain + key. Otherwise domain + tempUrl, query included, is
                        // returned.
                        for (Map.Entry<String, String> e : WebPluginInfo.mapping.entrySet()) {
                            if (null != e && file.equals(e.getValue())) {
                                // 原始的
                                return WebPluginInfo.domain + e.getKey();
                            }
                        }
                    }

                    return WebPluginInfo.domain + tempUrl;
                }
            }
        } catch (NullPointerException e) {
            // A null met in the plugin data is logged and the original URL is returned.
            CMBCLog.e(TAG, e.getMessage(), e);
        }
        return originalUrl;
    }

    @Deprecated
    private String getLocalPath(String originalUrl, String dataPath) {
        if (!TextUtils.isEmpty(originalUrl)) {
            //javascript: 请求直接返回
            if (originalUrl.toLowerCase().startsWith("javascript:")) {
                return originalUrl;
            }
            Uri originaluri = Uri.parse(originalUrl);
            if (null != originaluri) {
                String originalHost = originaluri.getHost();
                int originalPort = originaluri.getPort();
                String originalPath = originaluri.getPath();
                //WebPluginInfoBeans
                for (Map.Entry<String, WebPluginInfo> info : mWebPluginInfoMap.entrySet()) {
                    if (null != info) {
                        //WebPluginInfoBean
                        WebPluginInfo webPluginInfo = info.getValue();
                        if (null != webPluginInfo && !TextUtils.isEmpty(webPluginInfo.domain)) {
                            Uri uri = Uri.parse(webPluginInfo.domain);
                            String host = uri.getHost();
                            int port = uri.getPort();
                            if (null != originalHost && originalHost.equals(host) && originalPort == port) {
                                //查询map 务必确保域名、端口号完全相同
                                if (null != webPluginInfo.mapping) {
                                    // The mapping is keyed by URL path without the query. Its
                                    // value is appended directly to dataPath, so the value must
                                    // carry its own leading separator. A listed file that is
                                    // missing on disk gives back the original URL. A path not in
                                    // this plugin's mapping moves the search on to the next
                                    // plugin.
                                    String fileName = webPluginInfo.mapping.get(originalPath);
                                    if (!TextUtils.isEmpty(fileName)) {
                                        String path = dataPath;
                                        path += fileName;

                                        File file = new File(path);
                                        if (!file.exists()) {
                                            return originalUrl;
                                        }

                                        String localPath = "file://";
                                        localPath += path;

                                        return localPath;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return originalUrl;
    }

    private boolean isSafe(String unLocalUrl) {
        String localSha1 = "";
        File localFile = new File(unLocalUrl);
        if (localFile.exists() && localFile.isFile()) {
            localSha1 = FileSafeCode.getSha1(localFile);
        }
        String remoteSha1 = getSha1(unLocalUrl);
        // The comparison ignores case. A path with no stored value makes remoteSha1 null, and
        // equalsIgnoreCase(null) is false, so such a file never counts as matching.
        boolean equal = localSha1.equalsIgnoreCase(remoteSha1);
        return equal;
    }

    private String getSha1(String fileurlSha1) {
        if (TextUtils.isEmpty(fileurlSha1)) return "";

        // Reloads from the database only while the map is empty. After the first load, new rows
        // are seen only once addWebPluginInfo clears the map.
        if(mShaMap == null || mShaMap.size()==0){
            queryShaMap();
        }
        return  mShaMap.get(fileurlSha1);
    }

    private void queryShaMap() {

        WebPluginShaDbHandler shaDbHandler = new WebPluginShaDbHandler(mContext);
        ArrayList<WebPluginSha> webPluginShas = shaDbHandler.query();
        for (WebPluginSha webPluginSha :webPluginShas)
        {
            String shaJson =webPluginSha.shaList;
            // Each row's shaList is a JSON object from path to SHA-1. Rows are merged in query
            // order, and a later row overwrites an earlier one for the same path.
            Map<String, String> beansList = new Gson().fromJson(shaJson, Map.class);
            mShaMap.putAll(beansList);
        }
    }
}
