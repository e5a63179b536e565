/*
 * Holds one process-wide manager for web and inner plugins, the HTTPS signature list and the URL
 * whitelist. Callers first configure it with chained setters, then call init(). init() registers
 * WorkerListeners with WorkManager and starts the init_plugin and load_whitelist workers. Each
 * listener's onStart queues a loader thread on a five-thread pool. Its onMessage merges the
 * results into the concurrent plugin maps, the signature list and the whitelist strategy. URL
 * rewriting and the whitelist and SSL checks are delegated to the current strategies. Every change
 * to the web plugin map is posted on EventBus, and the maps are written to the database by exit()
 * or once all pending installs have reported.
 */
package com.landania.firefly.plugin;

import android.content.Context;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import com.landania.firefly.ThreadPoolManager;
import com.landania.firefly.network.HttpsSignInfo;
import com.landania.firefly.plugin.whitelist.FfWhiteListStrategy;
import com.landania.firefly.plugin.whitelist.IWhiteListStrategy;
import com.landania.firefly.plugin.whitelist.WhiteListItem;
import com.landania.firefly.plugin.whitelist.WhiteListThread;
import com.landania.firefly.utils.AndroidUtil;
import com.landania.firefly.utils.CMBCLog;
import com.landania.firefly.work.WorkManager;
import com.landania.firefly.work.WorkerListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

/**
 * 插件管理
 * 白名单信息、插件信息管理
 */
public class FwPluginManager {
    public static final String TAG = "FwPluginManager";
    /**
     * volatile is needed by the double-checked locking in getInstance, so that a thread that reads
     * a non-null value also sees a fully built instance.
     */
    private static volatile FwPluginManager sInstance;
    public static final String LOCAL_URL_PREFIX = "file://";
    public static final String SECURITY_PAGE_URL_WEBACTIVITY = "file:///android_asset/page/web_security.html";
    public static final String ERROR404_PAGE_URL_WEBACTIVITY = "file:///android_asset/page/web_404.html";
    //默认签名下载地址
    private static final String DEFAULT_HTTPS_SIGNS_URL = "https://www.sign.example/m/page/sign.html";
    /**
     * Default whitelist config name handed to WhiteListThread; setWhiteListConfigPath replaces the
     * value held in mWhiteListConfigPath.
     */
    private static final String WHITELIST_CONFIG_NAME = "whitelist.json";
    public static final String PLUGIN_AVAILABLE = "1";
    /**
     * Codes 1 to 5 arrive under the "msg_what" bundle key. MSG_FINISH and MSG_FAILED end a load
     * and unregister its listener. Codes 4 and 5 only fire the signature callbacks.
     */
    public static final int MSG_FINISH = 1;
    public static final int MSG_UPDATE = 2;
    public static final int MSG_FAILED = 3;
    public static final int MSG_HTTPS_SIGN_FINISH = 4;
    public static final int MSG_HTTPS_SIGN_DB_FINISH = 5;
    /**
     * The application context is stored, never the one passed in, so the singleton does not keep
     * an activity alive.
     */
    private Context mContext;
    /**
     * Both trans ids are passed to the loader threads; their setters ignore empty values, so these
     * defaults stay in that case.
     */
    private String mPluginTransId = "pluginInfo";
    private String mWhiteListTransId = "getWhiteList";
    //assets路径部分
    private String mAssetPath = "plugins";
    private String mWhiteListConfigPath = WHITELIST_CONFIG_NAME;
    //初始化插件
    static final String BUNDLE_PLUGINS = "plugins";
    //插件信息
    static final String BUNDLE_WEB_PLUGIN_INFO = "web_plugin_info";
    //插件初始化工作
    static final String WORKER_INIT_PLUGIN = "init_plugin";
    /**
     * Bundle key for the load type; when the bundle or the key is absent, the listeners fall back
     * to LOAD_TYPE_INIT.
     */
    private static final String EXTRA_LOAD_TYPE = "load_type";
    //插件安装工作线程
    static final String WORKER_PLUGIN_INSTALL = "plugin_install";
    static final String WORKER_PLUGIN_UNINSTALL = "plugin_uninstall";
    //插件删除工作线程
    static final String WORKER_PLUGIN_DELETE = "plugin_delete";
    public static final String BUNDLE_PLUGIN_NAME = "plugin_name";
    /**
     * 加载白名单
     */
    public static final String WORKER_LOAD_WHITELIST = "load_whitelist";
    public static final String BUNDLE_WHITELIST = "whitelist";
    /**
     * 签名
     */
    public static final String BUNDLE_SIGNNATURE = "signs";
    //web插件相对路径
    private static final String WEB_PLUGIN_RELATIVE_PATH = "/webplugin";
    //innerplugin root
    private static final String INNER_PLUGIN_RELATIVE_PATH = "/innerplugin";
    private static final String LOAD_PLUGIN_RELATIVE_PATH = "/loadplugin";
    //patch缓存相对路径
    private static final String PLUGIN_PATCH_CACHE_RELATIVE_PATH = "/cache";
    private static final String PLUGIN_CONGFIG_NAME = "plugins.json";
    public static final String PLUGIN_SET_REQUEST_BY_NATIVE = "1";
    public static final int LOAD_TYPE_INIT = 1;
    public static final int LOAD_TYPE_UPDATE = 2;
    /**
     * Non-null while a plugin load is running, so a second onStart does not start another. It is
     * reset to null when MSG_FINISH or MSG_FAILED arrives.
     */
    private FwPluginInitThread mPluginInitThread;
    //保存最新一份插件信息
    private ConcurrentHashMap<String,WebPlugin> mWebPluginMap;
    private ConcurrentHashMap<String,InnerPlugin> mInnerPluginMap;
    /**
     * Non-null while a whitelist load runs; cleared on finish or failure and by clearWhiteLists.
     */
    private WhiteListThread mWhiteListThread;
    /**
     * Null until initWhitelist or setWhiteListStrategy sets it, and nulled again by
     * clearWhiteLists. While it is null, the check methods return false and getWhiteListUrlExtra
     * returns "".
     */
    private IWhiteListStrategy mWhiteListStrategy;
    //web插件加载路径
    private String mWebPluginPath;
    private String mInnerPluginPath;
    private String mLoadPluginPath;
    /**
     * Appended to by addSigns, setSigns and the whitelist listener, and emptied by
     * clearWhiteLists. getSigns returns this same list object.
     */
    private List<HttpsSignInfo> mSigns;
    /**
     * Fixed pool of five threads that runs the init, whitelist, install, delete and database-save
     * tasks. Any further tasks wait in the pool's queue.
     */
    private ExecutorService mExecutorService;
    private String mMainUrl;
    //当前App版本
    private String mAppVersion;
    private IWebPluginStrategy mWebPluginStrategy;

    /**
     * When empty at whitelist start, this field is set to mMainUrl.
     */
    private String mWhiteListUrl;
    /**
     * When empty at whitelist start, this field is set to DEFAULT_HTTPS_SIGNS_URL.
     */
    private String mHttpsSignsUrl;
    //插件参数
    private String mPluginParams;

    /**
     * Both callbacks are optional. Without mWhiteListCallback, WhiteListThread is built through
     * the constructor that takes no callback.
     */
    private WhiteListThread.HttpsSignCallback mHttpsSignCallback;
    private WhiteListThread.WhiteListCallback mWhiteListCallback;
    //下载插件监听器列表，用于下载插件时的进度回调
    private Set<FwPluginDownloadListener> mListeners;

    /**
     * Both maps, the signature list, the pool and the listener set are created here, so the later
     * null checks on them only matter if a field is reassigned.
     */
    private FwPluginManager(Context context) {
        mWebPluginMap = new ConcurrentHashMap<>();
        mInnerPluginMap = new ConcurrentHashMap<>();
        mSigns = new ArrayList<>();
        mContext = context.getApplicationContext();
        mExecutorService = Executors.newFixedThreadPool(5);
        mListeners = Collections.synchronizedSet(new HashSet<FwPluginDownloadListener>());
    }

    /**
     * Returns null for a null context. The first non-null context builds the instance; contexts
     * passed later are ignored.
     */
    public static FwPluginManager getInstance(Context context){
        if (context == null) {
            return null;
        }
        if (sInstance == null) {
            synchronized (FwPluginManager.class) {
                if (sInstance == null) {
                    sInstance = new FwPluginManager(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * 设置web插件策略
     * @param webPluginStrategy web插件策略，必须实现IWebPluginStrategy接口 用于处理web插件
     */
    public FwPluginManager setWebPluginStrategy(IWebPluginStrategy webPluginStrategy) {
        if (webPluginStrategy == null) {
            throw new RuntimeException("web插件策略不能为null!");
        }
        mWebPluginStrategy = webPluginStrategy;
        return this;
    }

    public FwPluginManager setPluginInfoTransId(String transId) {
        if (!TextUtils.isEmpty(transId)) {
            mPluginTransId = transId;
        }
        return this;
    }

    public FwPluginManager setPluginParams(String jsongStr) {
        if (!TextUtils.isEmpty(jsongStr)){
            mPluginParams = jsongStr;
        }
        return this;
    }

    public FwPluginManager setWhitelistTransId(String transId) {
        if (!TextUtils.isEmpty(transId)) {
            mWhiteListTransId = transId;
        }
        return this;
    }

    public FwPluginManager setHttpsSignCallback(WhiteListThread.HttpsSignCallback httpsSignCallback) {
        if (httpsSignCallback != null) {
            mHttpsSignCallback = httpsSignCallback;
        }
        return this;
    }

    public FwPluginManager setWhiteListCallback(WhiteListThread.WhiteListCallback whiteListCallback) {
        if (whiteListCallback != null) {
            mWhiteListCallback = whiteListCallback;
        }
        return this;
    }

    /**
     * An empty value falls back to the installed app version read through AndroidUtil.
     */
    public FwPluginManager setAppVersion(String appVersion) {
        if (!TextUtils.isEmpty(appVersion)) {
            mAppVersion = appVersion;
        } else {
            mAppVersion = AndroidUtil.getAppVersion(mContext);
        }
        return this;
    }

    public FwPluginManager setMainUrl(String mainUrl) {
        if (!TextUtils.isEmpty(mainUrl)) {
            mMainUrl = mainUrl;
        }
        return this;
    }

    /**
     * Stores the value as given, including null or empty, unlike the neighbouring setters.
     */
    public FwPluginManager setWhiteListConfigPath(String whiteListConfigPath) {
        mWhiteListConfigPath = whiteListConfigPath;
        return this;
    }

    /**
     * Synchronized on the manager, like remove and dispatch, so the set does not change while
     * updateDownloadListeners walks it. The set is rebuilt only if it is null.
     */
    public synchronized FwPluginManager setDownloadListener(FwPluginDownloadListener listener) {
        if (listener != null) {
            if (mListeners == null) {
                mListeners = Collections.synchronizedSet(new HashSet<FwPluginDownloadListener>());
            }
            mListeners.add(listener);
        }
        return this;
    }

    public synchronized void removeDownloadListener(FwPluginDownloadListener listener) {
        if (listener != null && mListeners != null) {
            mListeners.remove(listener);
        }
    }

    /**
     * Calls onProgress on each registered listener in turn while holding the manager's lock.
     */
    public synchronized void updateDownloadListeners(String name, int progress) {
        if (mListeners != null) {
            Iterator<FwPluginDownloadListener> iterator = mListeners.iterator();
            while (iterator.hasNext()) {
                FwPluginDownloadListener listener = iterator.next();
                listener.onProgress(name, progress);
            }
        }
    }

    /**
     * Returns the live set, not a copy.
     */
    Set<FwPluginDownloadListener> getDownloadListeners() {
        return mListeners;
    }

    public FwPluginManager setWhitelistUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            mWhiteListUrl = url;
        }
        return this;
    }

    public FwPluginManager setHttpsSignUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            mHttpsSignsUrl = url;
        }
        return this;
    }

    /**
     * New entries get sequential string ids that start after the current size. For example, with 2
     * signs already present, two new ones get ids "3" and "4". All new entries are active, and no
     * duplicate check is made.
     */
    public void addSigns(List<String> signs) {
        if (signs != null && signs.size() > 0) {
            int i = mSigns.size() + 1;
            for (String tempSign : signs) {
                HttpsSignInfo httpsSignInfo = new HttpsSignInfo();
                httpsSignInfo.id = "" + i;
                httpsSignInfo.isActive = true;
                httpsSignInfo.sign = tempSign;
                mSigns.add(httpsSignInfo);
                i++;
            }
        }
    }

    /**
     * Active entries are appended without a duplicate check. An inactive entry removes every
     * existing entry whose sign string is equal to its own, so an inactive "abc" deletes all
     * stored "abc" entries.
     */
    public void setSigns(List<HttpsSignInfo> signs) {
        if (signs != null && signs.size() > 0) {
            for (HttpsSignInfo sign : signs) {
                if (sign.isActive) {
                    mSigns.add(sign);
                } else {
                    for (Iterator<HttpsSignInfo> iterator = mSigns.iterator(); iterator.hasNext(); ) {
                        HttpsSignInfo tmpSign = iterator.next();
                        if (tmpSign.sign.equals(sign.sign)) {
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * Silently does nothing while no whitelist strategy exists, for example before initWhitelist.
     */
    public void addWhiteList(String scheme, String host, String port, String path, String issuedBy_CName, String issuedBy_OName
                                , String issuedTo_CName, String issuedTo_OName) {
        if (mWhiteListStrategy != null) {
            mWhiteListStrategy.addWhiteList(scheme, host, port, path, issuedBy_CName, issuedBy_OName, issuedTo_CName, issuedTo_OName);
        }
    }

    public void addWhiteLists(List<WhiteListItem> whiteListItems) {
        if (mWhiteListStrategy != null) {
            mWhiteListStrategy.addWhiteLists(whiteListItems);
        }
    }

    public List<HttpsSignInfo> getSigns() {
        return mSigns;
    }

    /**
     * 框架初始化入口
     */
    public void init() {
        initPlugin();
        initWhitelist();
    }

    /**
     * 框架初始化入口
     * @params hostUrl 主域名
     * @params mainUrl 插件、白名单等请求服务地址
     */
    public void init(String hostUrl,String mainUrl) {
        // Overwrites mMainUrl even with null or empty, unlike setMainUrl.
        mMainUrl = mainUrl;
        initPlugin();
        initWhitelist();
    }

    /**
     * 框架初始化，加载可更新插件
     */
    public void initPlugin() {
        // Directory setup runs asynchronously, so the worker start below does not wait for the
        // plugin paths to exist.
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                initPluginPath();
            }
        });
        if (mContext != null){
            if (mWebPluginStrategy == null) {
                // A default FfWebPluginStrategy is created only when none was set, which keeps a
                // strategy supplied through setWebPluginStrategy.
                mWebPluginStrategy = new FfWebPluginStrategy(mContext);
            }
            WorkManager.getInstance(mContext).registerWorkListener(WORKER_INIT_PLUGIN,mPluginInitWorkListener);
            WorkManager.getInstance(mContext).registerWorkListener(WORKER_PLUGIN_INSTALL,mPluginInstallWorkListener);
            WorkManager.getInstance(mContext).registerWorkListener(WORKER_PLUGIN_DELETE,mPluginDeleteWorkListener);
            // The null bundle makes the init listener use LOAD_TYPE_INIT.
            WorkManager.getInstance(mContext).startWorker(WORKER_INIT_PLUGIN, null);
        }
    }

    /**
     * 初始化白名单
     */
    public void initWhitelist() {
        // The strategy is created before the context check, so it exists even though mContext is
        // always set by the constructor.
        if(mWhiteListStrategy == null){
            mWhiteListStrategy = new FfWhiteListStrategy(mContext);
        }
        if (mContext != null) {
            WorkManager.getInstance(mContext).registerWorkListener(WORKER_LOAD_WHITELIST, mWhiteListWorkListener);
            WorkManager.getInstance(mContext).startWorker(WORKER_LOAD_WHITELIST, null);
        }
    }

    public void update() {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_LOAD_TYPE,LOAD_TYPE_UPDATE);
        // The listener is registered again because onMessage unregisters it after the previous
        // load finishes or fails. If a load is still running, onStart does nothing.
        WorkManager.getInstance(mContext).registerWorkListener(WORKER_INIT_PLUGIN,mPluginInitWorkListener);
        WorkManager.getInstance(mContext).startWorker(WORKER_INIT_PLUGIN,bundle);
    }

    public void updateWhiteList(){
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_LOAD_TYPE, LOAD_TYPE_UPDATE);
        // Re-registers for the same reason as update(), since the whitelist listener unregisters
        // itself when a load ends.
        WorkManager.getInstance(mContext).registerWorkListener(WORKER_LOAD_WHITELIST, mWhiteListWorkListener);
        WorkManager.getInstance(mContext).startWorker(WORKER_LOAD_WHITELIST,bundle);
    }

    private void insertDb() {
        // Hands the two live maps to FwPluginSaveDbThread on the pool; the save then runs
        // asynchronously.
        mExecutorService.execute(new FwPluginSaveDbThread(mContext,
                mWebPluginMap, mInnerPluginMap));
    }

    /**
     * 处理网络请求
     * 拦截url请求替换本地插件化资源
     */
    public WebResourceResponse transferWebResource(String url) {
        if (mWebPluginStrategy != null) {
            // Returns null when no web strategy is set; otherwise the strategy resolves the URL
            // against mWebPluginPath.
            return mWebPluginStrategy.transferWebResource(url, mWebPluginPath);
        }
        return null;
    }

    public String transferUrl(String url) {
        if (mWebPluginStrategy != null) {
            // Without a web strategy, the URL is returned unchanged.
            return mWebPluginStrategy.transferUrl(url, mWebPluginPath);
        }
        return url;
    }

    /**
     * 检查是否再白名单中
     */
    public boolean checkWhiteList(String url) {
        if (mWhiteListStrategy != null){
            return mWhiteListStrategy.checkWhiteList(url);
        } else {
            CMBCLog.d(TAG, "检查白名单：策略为空");
            return false;
        }
    }

    /**
     * 检查SSL证书
     */
    public boolean checkSSLCertificate(String url, SslCertificate certificate) {
        if (mWhiteListStrategy != null) {
            return mWhiteListStrategy.checkSSLCertificate(url, certificate);
        } else {
            CMBCLog.d(TAG, "检查SSL证书：策略为空");
            return false;
        }
    }

    /**
     * Each path is set and its directory created only while the field is empty, so repeated calls
     * do no extra work. Each path is the app files dir plus its relative part, such as
     * <filesDir>/webplugin.
     */
    private void initPluginPath() {
        if (TextUtils.isEmpty(mWebPluginPath)) {
            mWebPluginPath = mContext.getFilesDir().getAbsolutePath() + WEB_PLUGIN_RELATIVE_PATH;
            File file = new File(mWebPluginPath);
            if (!file.exists()){
                file.mkdirs();
            }
        }
        if (TextUtils.isEmpty(mInnerPluginPath)) {
            mInnerPluginPath = mContext.getFilesDir().getAbsolutePath() + INNER_PLUGIN_RELATIVE_PATH;
            File file = new File(mInnerPluginPath);
            if (!file.exists()){
                file.mkdirs();
            }
        }
        if (TextUtils.isEmpty(mLoadPluginPath)) {
            mLoadPluginPath = mContext.getFilesDir().getAbsolutePath() + LOAD_PLUGIN_RELATIVE_PATH;
            File file = new File(mLoadPluginPath);
            if (!file.exists()){
                file.mkdirs();
            }
        }
    }

    /**
     * 获取白名单的扩展字段
     */
    public String getWhiteListUrlExtra(String url){
        // Returns "" rather than null when no strategy is set.
        if (mWhiteListStrategy != null) {
            return mWhiteListStrategy.getWhiteListUrlExtra(url);
        } else {
            CMBCLog.d(TAG, "获取白名单拓展信息：策略为空");
            return "";
        }
    }

    /**
     * 删除插件
     */
    public void deletePlugin(String pluginName) {
        // Unknown or empty names are ignored. The plugin is marked DELETING and its info is
        // dropped from the web strategy. handleState then acts on the new status. The map entry is
        // removed later, when the delete listener receives MSG_FINISH.
        if (!TextUtils.isEmpty(pluginName)){
            WebPlugin webPlugin = mWebPluginMap.get(pluginName);
            if (webPlugin != null) {
                webPlugin.status = FwPluginStatus.DELETING;
                if (mWebPluginStrategy != null) {
                    mWebPluginStrategy.removeWebPluginInfo(pluginName);
                }
                webPlugin.handleState(mContext);
            }
        }
    }

    /**
     * 获取对应插件在asset中路径
     */
    public String getPluginPathInAsset(FwPlugin plugin){
        // Web plugins map to a zip and inner plugins to a jar under the asset root. Any other
        // subtype, or a missing name, gives null.
        if (plugin == null || TextUtils.isEmpty(plugin.name)) {
            return null;
        } else if (plugin instanceof WebPlugin){
            return mAssetPath + WEB_PLUGIN_RELATIVE_PATH + File.separator + plugin.name + ".zip";
        } else if (plugin instanceof InnerPlugin) {
            return mAssetPath + INNER_PLUGIN_RELATIVE_PATH + File.separator + plugin.name + ".jar";
        } else {
            return null;
        }
    }

    /**
     * 获取缓存路径下对应插件的全路径
     */
    public String getPluginPathInCache(FwPlugin plugin){
        if (plugin == null || TextUtils.isEmpty(plugin.name)) {
            return null;
        } else if (plugin instanceof WebPlugin){
            // With urlPrefix "app", the result is the absolute path of <webplugin>/app. Without a
            // prefix, it is the web plugin root followed by a separator.
            if (!TextUtils.isEmpty(plugin.urlPrefix)) {
                File file = new File(mWebPluginPath,plugin.urlPrefix);
                return file.getAbsolutePath();
            }
            return mWebPluginPath + File.separator;
        } else if (plugin instanceof InnerPlugin) {
            return mInnerPluginPath + File.separator + plugin.name + ".jar";
        } else {
            return null;
        }
    }


    /**
     * 获取下载插件的存放全路径
     */
    String getDownloadPluginSaveDir(FwPlugin fwPlugin){
        // Unlike the other path helpers, this one does not check the name. An updateType of 3
        // (patch) selects a cache subfolder, which is created on demand; every other type uses the
        // plugin root.
        if (fwPlugin == null) {
            return null;
        } else if (fwPlugin instanceof WebPlugin){
            //patch方式更新时存放到cache目录
            if (3 == fwPlugin.updateType) {
                File cacheFile = new File(mWebPluginPath,PLUGIN_PATCH_CACHE_RELATIVE_PATH);
                if (!cacheFile.exists()) {
                    cacheFile.mkdirs();
                }
                return cacheFile.getAbsolutePath();
            }
            return mWebPluginPath;
        } else if (fwPlugin instanceof InnerPlugin) {
            //patch方式更新时存放到cache目录
            if (3 == fwPlugin.updateType) {
                File cacheFile = new File(mInnerPluginPath,PLUGIN_PATCH_CACHE_RELATIVE_PATH);
                if (!cacheFile.exists()) {
                    cacheFile.mkdirs();
                }
                return cacheFile.getAbsolutePath();
            }
            return mInnerPluginPath;
        } else {
            return null;
        }
    }


    /**
     * 获取下载缓存路径下对应插件的全路径
     */
    public String getDownloadPluginPathInCache(FwPlugin plugin){
        if (plugin == null || TextUtils.isEmpty(plugin.name)) {
            return null;
        } else if (plugin instanceof WebPlugin){
            // For example, web plugin "home" gives <webplugin>/home.zip and inner plugin "core"
            // gives <innerplugin>/core.jar.
            return mWebPluginPath + File.separator + plugin.name + ".zip";
        } else if (plugin instanceof InnerPlugin) {
            return mInnerPluginPath + File.separator + plugin.name + ".jar";
        } else {
            return null;
        }
    }

    /**
     * 框架退出
     * 对缓存到内存中的表信息进行持久化存储
     */
    public void exit() {
        // Only queues the database save; the pool and the registered listeners are left as they
        // are.
        insertDb();
    }

    public HashMap<String,WebPlugin> getWebPluginMap() {
        if (mWebPluginMap == null) {
            return null;
        }
        // Returns a HashMap copy, so callers can change the result without touching the live map.
        HashMap<String,WebPlugin> webPlugins = new HashMap<>();
        webPlugins.putAll(mWebPluginMap);
        return webPlugins;
    }


    /**
     * 按名称单独下载Web插件
     * @param pluginName 插件名称
     */
    public void downloadWebPlugin(String pluginName){
        downloadWebPlugin(pluginName,null);
    }

    /**
     * 单独下载Web插件
     * @param plugin 插件
     */
    public void downloadWebPlugin(WebPlugin plugin){
        downloadWebPlugin(plugin,null);
    }

    /**
     * Names that are not in the map are ignored, so only known plugins can be downloaded by name.
     */
    public void downloadWebPlugin(String pluginName,FwPluginDownloadListener listener){
        if (!TextUtils.isEmpty(pluginName)){
            WebPlugin webPlugin = mWebPluginMap.get(pluginName);
            if (webPlugin != null) {
                downloadWebPlugin(webPlugin,listener);
            }
        }
    }

    public void downloadWebPlugin(WebPlugin plugin,FwPluginDownloadListener listener){
        // When a download is already running, the listener is only added to the existing
        // FwPluginDownloadState. Otherwise the status is set and the plugin's web info is dropped
        // from the strategy. A new download state then starts. In both branches the plugin is put
        // in the map and an update is posted.
        if (plugin != null && !TextUtils.isEmpty(plugin.name)) {
            //正在下载时只追加监听器
            if (plugin.status == FwPluginStatus.DOWNLOAD){
                // This cast requires a plugin in DOWNLOAD status to hold a FwPluginDownloadState
                // as its state.
                FwPluginDownloadState pluginState = (FwPluginDownloadState)(plugin.state);
                pluginState.addDownloadListener(listener);
            } else {
                plugin.status = FwPluginStatus.DOWNLOAD;
                if (mWebPluginStrategy != null) {
                    mWebPluginStrategy.removeWebPluginInfo(plugin.name);
                }
                FwPluginDownloadState downloadState = new FwPluginDownloadState(mContext);
                downloadState.addDownloadListener(listener);
                downloadState.handle(plugin);
            }
            mWebPluginMap.put(plugin.name,plugin);
            sendWebPluginUpdate();
        }
    }

    void sendWebPluginUpdate(){
        // Posts the live ConcurrentHashMap itself, not a copy, so subscribers see later changes
        // too.
        EventBus.getDefault().post(mWebPluginMap);
    }

    /**
     * 获取web插件的路径
     */
    public String getWebPluginPath(){
        return mWebPluginPath;
    }

    private WorkerListener mPluginInitWorkListener = new WorkerListener() {

        @Override
        public void onStart(Bundle bundle) {
            // A second start is ignored while mPluginInitThread is set. Whether plugin params are
            // present decides which FwPluginInitThread constructor is used.
            if (mPluginInitThread == null){
                int loadType = LOAD_TYPE_INIT;
                if (bundle != null) {
                    loadType = bundle.getInt(EXTRA_LOAD_TYPE,LOAD_TYPE_INIT);
                }
                if (TextUtils.isEmpty(mPluginParams)){
                    mPluginInitThread = new FwPluginInitThread(mContext, mMainUrl,
                                                                mPluginTransId, mAssetPath+File.separator+PLUGIN_CONGFIG_NAME,loadType);
                } else {
                    mPluginInitThread = new FwPluginInitThread(mContext, mMainUrl,
                                                                mPluginTransId,mAssetPath+File.separator+PLUGIN_CONGFIG_NAME,loadType,mPluginParams);
                }
                mExecutorService.execute(mPluginInitThread);
            }
        }

        @Override
        public void onMessage(Bundle bundle) {
            // Each incoming plugin runs handleState before it is stored under its name. Only the
            // web list triggers an EventBus update. Web plugin infos are then registered with the
            // web strategy.
            if (bundle != null) {
                FwPluginDataSet data = bundle.getParcelable(BUNDLE_PLUGINS);
                if (data != null) {
                    if (data.webPluginList != null) {
                        for (WebPlugin webPlugin : data.webPluginList) {
                            webPlugin.handleState(mContext);
                            mWebPluginMap.put(webPlugin.name,webPlugin);
                        }
                        sendWebPluginUpdate();
                    }
                    if (data.innerPluginList != null) {
                        for (InnerPlugin innerPlugin : data.innerPluginList) {
                            innerPlugin.handleState(mContext);
                            mInnerPluginMap.put(innerPlugin.name,innerPlugin);
                        }
                    }
                }
                ArrayList<WebPluginInfo> webPluginInfos = bundle.getParcelableArrayList(BUNDLE_WEB_PLUGIN_INFO);
                if (webPluginInfos != null){
                    webPluginInfos = bundle.getParcelableArrayList(BUNDLE_WEB_PLUGIN_INFO);
                    if (webPluginInfos != null) {
                        for (WebPluginInfo tmp : webPluginInfos) {
                            if (mWebPluginStrategy != null) {
                                mWebPluginStrategy.addWebPluginInfo(tmp.name, tmp);
                            }
                        }
                    }
                }

                int msgWhat = bundle.getInt("msg_what",-1);
                // A finished or failed load clears the thread and unregisters this listener;
                // update() must register it again for the next load.
                if (msgWhat == MSG_FINISH || msgWhat == MSG_FAILED){
                    mPluginInitThread = null;
                    WorkManager.getInstance(mContext).unregisterWorkerListener(WORKER_INIT_PLUGIN);
                }
            }
        }
    };

    private WorkerListener mPluginInstallWorkListener = new WorkerListener() {
        // Names of installs still in flight. A plugin whose name is already here is not queued
        // again until its install reports back.
        private HashSet<String> mInstallNameSet = new HashSet<String>();
        @Override
        public void onStart(Bundle bundle) {
            // A null bundle makes getParcelable throw; the exception is caught and logged, so no
            // install starts.
            try {
                FwPlugin plugin = bundle.getParcelable(BUNDLE_PLUGINS);
                if (plugin != null && !TextUtils.isEmpty(plugin.name)
                        && !mInstallNameSet.contains(plugin.name)) {
                    mInstallNameSet.add(plugin.name);
                    mExecutorService.execute(new FwPluginInstallThread(mContext,plugin));
                }
            } catch (Exception e) {
                CMBCLog.e(TAG,e.getMessage(),e);
            }
        }

        @Override
        public void onMessage(Bundle bundle) {
            if (bundle != null) {
                FwPlugin temp = (FwPlugin)bundle.getParcelable(BUNDLE_PLUGINS);
                // The name is removed from the pending set. A web plugin's info is registered only
                // when its status is READY, but the plugin is stored in the map whatever its
                // status.
                if (temp != null && ! TextUtils.isEmpty(temp.name)) {
                    //个数减1,如果为0，则启动入库操作
                    mInstallNameSet.remove(temp.name);
                    CMBCLog.d(TAG, "plugin is " + temp.name + " status is " + temp.status);
                    if (temp instanceof WebPlugin) {
                        WebPlugin webPlugin = (WebPlugin) temp;
                        if (webPlugin.status == FwPluginStatus.READY) {
                            WebPluginInfo webPluginInfo = (WebPluginInfo) bundle.getParcelable(BUNDLE_WEB_PLUGIN_INFO);
                            if (webPluginInfo != null && !TextUtils.isEmpty(webPluginInfo.name) && mWebPluginStrategy != null) {
                                mWebPluginStrategy.addWebPluginInfo(webPluginInfo.name, webPluginInfo);
                            }
                        }
                        mWebPluginMap.put(webPlugin.name, webPlugin);
                    } else if (temp instanceof InnerPlugin) {
                        mInnerPluginMap.put(temp.name, (InnerPlugin) temp);
                    }

                    //安装失败时重新处理插件状态
                    int msgWhat = bundle.getInt("msg_what",-1);
                    // On failure, handleState runs again so the plugin's state decides its next
                    // step.
                    if (msgWhat == MSG_FAILED) {
                        temp.handleState(mContext);
                    }
                    //发送更新通知
                    sendWebPluginUpdate();
                }

                // Once no installs are pending, the maps are saved. This also happens for messages
                // that carry no plugin.
                if (mInstallNameSet.size() == 0) {
                    insertDb();
                }
            }
        }
    };



    private WorkerListener mWhiteListWorkListener = new WorkerListener() {
        @Override
        public void onStart(Bundle bundle) {
            // Runs only when no whitelist load is active. The URL fallbacks below are written back
            // into the fields, so they stay for later loads.
            if (mWhiteListThread == null) {
                int loadType = LOAD_TYPE_INIT;
                if (bundle != null) {
                    loadType = bundle.getInt(EXTRA_LOAD_TYPE,LOAD_TYPE_INIT);
                }
                if (TextUtils.isEmpty(mWhiteListUrl)) {
                    mWhiteListUrl = mMainUrl;
                }
                if (TextUtils.isEmpty(mHttpsSignsUrl)){
                    mHttpsSignsUrl = DEFAULT_HTTPS_SIGNS_URL;
                }
                if (mWhiteListCallback != null) {
                    mWhiteListThread = new WhiteListThread(mContext, mWhiteListUrl, mWhiteListTransId,
                            mWhiteListConfigPath, mAppVersion, loadType, mWhiteListCallback);
                } else {
                    mWhiteListThread = new WhiteListThread(mContext, mWhiteListUrl, mWhiteListTransId,
                            mWhiteListConfigPath, mAppVersion, loadType);
                }
                mWhiteListThread.setHttpsSignsUrl(mHttpsSignsUrl);
                mExecutorService.execute(mWhiteListThread);
            }
        }

        @Override
        public void onMessage(Bundle bundle) {
            if (bundle != null){
                List<HttpsSignInfo> signs = null;
                if (bundle.getStringArrayList(BUNDLE_SIGNNATURE) != null) {
                    signs = bundle.getParcelableArrayList(BUNDLE_SIGNNATURE);
                    if (signs != null) {
                        CMBCLog.d(TAG, "onMessage_signs_size : " + signs.size());
                        // Active signs are added unless the list already contains an equal one;
                        // inactive signs are removed using HttpsSignInfo equality.
                        for (HttpsSignInfo sign : signs) {
                            if (sign.isActive) {
                                if (!mSigns.contains(sign)) { //添加
                                    mSigns.add(sign);
                                }
                            } else { //移除
                                CMBCLog.d(TAG, "remove : " + sign.sign);
                                mSigns.remove(sign);
                            }
                        }
                    }
                }
                CMBCLog.d(TAG, "dest_sign size : " + mSigns.size());
                int msgWhat = bundle.getInt("msg_what",-1);

                //签名入库，回调接口
                if (MSG_HTTPS_SIGN_DB_FINISH == msgWhat) {
                    if (mHttpsSignCallback != null) {
                        mHttpsSignCallback.onDBFinish();
                    }
                }

                // When the bundle carries whitelist items, they are passed to the strategy's
                // updateWhiteLists.
                if (bundle.getParcelableArrayList(BUNDLE_WHITELIST) != null) {
                    ArrayList<WhiteListItem> whiteListItems = bundle.getParcelableArrayList(BUNDLE_WHITELIST);
                    if (mWhiteListStrategy != null) {
                        mWhiteListStrategy.updateWhiteLists(whiteListItems);
                    }
                }
                switch (msgWhat) {
                    // MSG_FINISH reports success and then falls through, so finish and failure
                    // both clear the thread and unregister the listener. MSG_HTTPS_SIGN_FINISH
                    // leaves the load running.
                    case MSG_FINISH:
                        if (mWhiteListCallback != null) {
                            mWhiteListCallback.onSuccess();
                        }
                        // fall through: 完成与失败都结束本次加载
                    case MSG_FAILED:
                        mWhiteListThread = null;
                        WorkManager.getInstance(mContext).unregisterWorkerListener(WORKER_LOAD_WHITELIST);
                        break;
                    case MSG_HTTPS_SIGN_FINISH: //签名下载完成回调
                        if (mHttpsSignCallback != null) {
                            mHttpsSignCallback.onResult();
                        }
                        break;
                }


            } else { //bundle为空
               // A null message is reported to the whitelist callback as error 100001.
               if (mWhiteListCallback != null) {
                   mWhiteListCallback.onError(100001,"msg is null");
               }
            }
        }
    };


    private WorkerListener mPluginDeleteWorkListener = new WorkerListener() {
        @Override
        public void onStart(Bundle bundle) {
            try {
                // Unlike installs, deletes are not de-duplicated, so repeated starts for one
                // plugin queue repeated delete tasks.
                FwPlugin plugin = (FwPlugin) bundle.getParcelable(BUNDLE_PLUGINS);
                if (plugin != null && !TextUtils.isEmpty(plugin.name)){
                    mExecutorService.execute(new FwPluginDeleteThread(mContext,plugin));
                }
            } catch (Exception e) {
                CMBCLog.e(TAG,e.getMessage(),e);
            }
        }

        @Override
        public void onMessage(Bundle bundle) {
            if (bundle != null) {
                // Only a finished delete of a WebPlugin removes it from the map and posts an
                // update; inner plugins stay in mInnerPluginMap.
                if (MSG_FINISH == bundle.getInt("msg_what",-1)) {
                    FwPlugin plugin = (FwPlugin) bundle.getParcelable(BUNDLE_PLUGINS);
                    if (plugin != null) {
                        String pluginName = plugin.name;
                        if (!TextUtils.isEmpty(pluginName)
                                && plugin instanceof WebPlugin) {
                            mWebPluginMap.remove(pluginName);
                            sendWebPluginUpdate();
                        }
                    }
                }
            }
        }
    };


    public FwPluginManager setWhiteListStrategy(IWhiteListStrategy whiteListStrategy) {
        if (whiteListStrategy != null) {
            mWhiteListStrategy = whiteListStrategy;
        }
        return this;
    }


    /**
     * 清除白名单和ssl证书
     * @param whiteListStoreCleared 是否移除白名单存储
     * @param cacheCleared 是否移除白名单缓存(SSL证书)
     */
    public void clearWhiteLists(boolean whiteListStoreCleared,boolean cacheCleared){
        // Clears the stored whitelist through WhiteListThread and, when asked, the signature list.
        // Nulling the strategy makes the checks return false until initWhitelist builds a new
        // FfWhiteListStrategy. Nulling the thread lets the next onStart begin a new load.
        WhiteListThread.clear(mContext,whiteListStoreCleared);
        if (cacheCleared) {
            mSigns.clear();
        }
        mWhiteListThread = null;
        mWhiteListStrategy = null;
    }


    /**
     * 获取所有插件信息
     */
    public Map<String, WebPluginInfo> getAllWebPluginInfo(){
        // Returns null when no web strategy is set.
        if (mWebPluginStrategy != null) {
            return mWebPluginStrategy.getAllWebPluginInfo();
        }
        return null;
    }


    private ISslStrategy mSslStrategy;

    /**
     * 设置ssl证书逻辑类
     */
    public FwPluginManager setScapStrategy(ISslStrategy sslStrategy){
        // Stores the value as given, including null; getSslStrategy returns whatever was last set.
        mSslStrategy = sslStrategy;
        return this;
    }

    /**
     * 获取ssl证书处理类
     */
    public ISslStrategy getSslStrategy() {
        return mSslStrategy;
    }
}
