// The firefly example (README "Firefly example"): does the caller's part of the firefly framework in its host,
// Robolectric: starts the stand-in servers, configures the framework in configure(), runs one call and prints its
// result. Not part of the normal test run; run it with: mvn -B -q test -Dtest=FireflyExample
// The bank part (bank(): login, an encrypted trans-id, HTTPS with a pinned certificate, a download, logout) runs
// alone with -Dtest=FireflyExample#bank (-DloginName=.. -Dpassword=.. to log in as someone else); the feature jobs
// (features(): web plugin, whitelist, splash images, both app updaters, banners) with -Dtest=FireflyExample#features;
// the remote UI (remoteUi(): tabs and menus from the assets and the bank, a sub-menu screen) with #remoteUi.
// The web part (web(): a bank page in WebviewActivity, its ajax through the JS bridge, a link off the whitelist)
// runs alone with -Dtest=FireflyExample#web (-Dtitle=.. -Dtext=.. change the page's title and the ajax text).
package start;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.landania.firefly.AppConfigManager;
import com.landania.firefly.AppManager;
import com.landania.firefly.FwConstants;
import com.landania.firefly.ThreadPoolManager;
import com.landania.firefly.plugin.whitelist.FfWhiteListStrategy;
import com.landania.firefly.webview.CmbcAjaxEntry;
import com.landania.firefly.webview.CmbcAjaxRunnable;
import com.landania.firefly.webview.WebviewActivity;
import com.landania.firefly.webview.engine.WebViewInterface;
import com.landania.firefly.analysis.BehavioralStatistics;
import com.landania.firefly.network.FfDefaultNetClientStrategy;
import com.landania.firefly.network.NetClient;
import com.landania.firefly.network.NetError;
import com.landania.firefly.network.NetworkConfig;
import com.landania.firefly.network.TeslaResponseWithJson;
import com.landania.firefly.download.DownloadListener;
import com.landania.firefly.download.DownloadManager;
import com.landania.firefly.login.LoginManager;
import com.landania.firefly.plugin.FwPluginManager;

import android.os.Looper;

import com.landania.firefly.remoteui.RemoteUiManager;

import java.nio.charset.StandardCharsets;

import host.bank.BankServer;
import host.bank.RemoteUiArea;
import host.bank.WebArea;
import host.firefly.ShadowWebViewEngine;
import host.firefly.StatisticsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FireflyExample {
    private StatisticsServer statistics;
    private BankServer bank;

    /** The caller's part: configure firefly before its first use, with its URLs pointed at the stand-ins. */
    public static void configure(Application app, StatisticsServer statistics) {
        AppManager.getInstance(app); // from the Application: follows its activities and services (auto-exit)
        AppConfigManager.sDBName = "firefly.db";
        AppConfigManager.sDBVersion = 1;
        AppConfigManager.sNetworkType = NetworkConfig.NET_TYPE_INTERNATIONAL;
        AppConfigManager.sIsPrintLog = Boolean.getBoolean("fireflyLog");
        NetClient.setNetClientStrategy(new FfDefaultNetClientStrategy());
        BehavioralStatistics.init(app, statistics.url());
    }

    /** The caller's part for the bank: its trans-ids sent encrypted (the bank's URL goes with each call). */
    public static void configureBank() {
        AppConfigManager.sEncryptTransIdSet.add("userInfo");
    }

    /**
     * The caller's part for the remote UI: its asset JSON and icons (first run), the bank's remote-UI trans-id, the
     * icons' base URL, and its native screens by template name.
     */
    public static void initRemoteUi(Application app, String bankUrl, RemoteUiManager.RemoteUiListener listener) {
        java.util.HashMap<String, String> templates = new java.util.HashMap<>();
        templates.put("balance", "com.obnoza.client.work.function.FunctionActivity");
        RemoteUiManager.getInstance(app).init(bankUrl + "/tesla", RemoteUiArea.TRANS_ID, "remoteui/remote_ui.json",
                bankUrl + "/files", new String[]{"remoteui/images"}, templates, listener, null, "1.0.0", null);
    }

    /**
     * The caller's part for web pages: the bank's page host (relative page URLs are joined to it), the whitelist of the
     * bank's pages, and the JS bridge classes named by the app's manifest meta-data (FF_INTERACT_JS_COMM here).
     */
    public static void configureWeb(Application app, String bankUrl) {
        FwConstants.sHostUrl = bankUrl + "/files";
        FwPluginManager.getInstance(app).setWhiteListStrategy(new FfWhiteListStrategy(app));
        FwPluginManager.getInstance(app).addWhiteList("http", "127.0.0.1", String.valueOf(Uri.parse(bankUrl).getPort()),
                "/files/*", "*", "*", "*", "*");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putString("FF_INTERACT_JS_COMM", CommBridge.class.getName());
    }

    /** The caller's JS bridge window.InteractJsForComm: ajax(json) runs firefly's AJAX proxy off the UI thread. */
    public static class CommBridge {
        private final Activity activity;
        private final WebView webView;

        public CommBridge(Activity activity, WebView webView, WebViewInterface webViewInterface) {
            this.activity = activity;
            this.webView = webView;
        }

        @JavascriptInterface
        public void ajax(String json) {
            ThreadPoolManager.getInstance().execute(new CmbcAjaxRunnable(activity, webView, CmbcAjaxEntry.parse(json)));
        }
    }

    /** The caller's part for the plugin manager: catalogue and whitelist from the bank, the bank's HTTPS signs page. */
    public static void configureFeatures(Application app, String bankUrl) {
        FwPluginManager.getInstance(app).setMainUrl(bankUrl + "/tesla").setHttpsSignUrl(bankUrl + "/files/sign.html")
                .setAppVersion(com.landania.firefly.utils.AndroidUtil.getAppVersion(app));
    }

    /** The device in the host: SD card mounted, on Wi-Fi (firefly downloads splash images on Wi-Fi only). */
    public static void device(Application app) {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        statistics = new StatisticsServer(0);
        configure(app, statistics);

        BehavioralStatistics.onError(app, System.getProperty("error", "example error"));
        String received = statistics.await("/ums/postErrorLog", 5000);
        System.out.println("statistics server " + statistics.url() + " received /ums/postErrorLog: " + received);
    }

    @Test
    public void bank() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        statistics = new StatisticsServer(0);
        bank = new BankServer(0);
        bank.addUser("alice", "alice-pass", "Alice Example");
        byte[] sample = new byte[64 * 1024];
        new java.util.Random(1).nextBytes(sample);
        bank.putFile("sample.bin", sample);
        configure(app, statistics);
        configureBank();
        String tesla = bank.url() + "/tesla";

        java.util.concurrent.atomic.AtomicReference<TeslaResponseWithJson> login = new java.util.concurrent.atomic.AtomicReference<>();
        String params = new org.json.JSONObject().put("loginName", System.getProperty("loginName", "alice"))
                .put("password", System.getProperty("password", "alice-pass")).toString();
        LoginManager.getInstance(app).login(tesla, "getRandom", "login", params, login::set);
        while (login.get() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        System.out.println("login at " + tesla + ": " + reply(login.get()) + ", WebView cookie "
                + android.webkit.CookieManager.getInstance().getCookie(bank.url()));
        System.out.println("userInfo (encrypted): " + reply(NetClient.doPost(app, tesla, "userInfo", "{}")));

        String https = bank.startHttps(0) + "/tesla";
        System.out.println("echo over HTTPS, no pinned sign: " + reply(NetClient.doPost(app, https, "echo", "hi")));
        FwPluginManager.getInstance(app).addSigns(java.util.Collections.singletonList(
                BankServer.hex(bank.certificate().getSignature())));
        System.out.println("echo over HTTPS, certificate pinned: " + reply(NetClient.doPost(app, https, "echo", "hi")));

        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        DownloadManager.getInstance(app).start(bank.url() + "/files/sample.bin", new DownloadListener() {
            public void onSuccess(String url, String path, okhttp3.Headers headers) {
                System.out.println("downloaded " + url + " to " + path + ", Content-MD5 " + headers.get("Content-MD5")
                        + ", file MD5 " + cn.com.landania.mbank.security.MD5Utils.getFileMD5(path));
                done.countDown();
            }

            public void onFailed(String url, int code) {
                System.out.println("download failed: " + code + " " + NetError.getErrorMsg(app, code));
                done.countDown();
            }

            public void onPaused(String url) {
            }

            public void onProgress(String url, int progress) {
            }

            public void onMultipled(String url) {
            }
        });
        done.await(20, java.util.concurrent.TimeUnit.SECONDS);

        LoginManager.getInstance(app).logout();
        System.out.println("userInfo after logout: " + reply(NetClient.doPost(app, tesla, "userInfo", "{}")));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void remoteUi() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        statistics = new StatisticsServer(0);
        RemoteUiArea area = new RemoteUiArea();
        bank = new BankServer(0, area);
        area.put("menus", new org.json.JSONObject().put("menuId", "loans").put("menuStus", 1).put("menuSort", 3)
                .put("menuName", "{\"zh_CN\":\"贷款\",\"en_US\":\"Loans\"}").put("menuParent", "accounts")
                .put("imgName", "loans.png").put("urlType", 2).put("menuUrl", "https://bank.example/m/loans.html"));
        java.io.ByteArrayOutputStream icon = new java.io.ByteArrayOutputStream();
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 40, java.awt.image.BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillOval(4, 4, 32, 32);
        javax.imageio.ImageIO.write(image, "png", icon);
        bank.putFile("loans.png", icon.toByteArray());
        configure(app, statistics);

        java.util.List<String> events = new java.util.ArrayList<>();
        initRemoteUi(app, bank.url(), new RemoteUiManager.RemoteUiListener() {
            public void update() {
                events.add("update");
            }

            public void onFinish() {
                events.add("onFinish");
            }

            public void error(int errCode, String desc) {
                events.add("error " + errCode);
            }

            public void onLoadLocalSuc() {
                events.add("onLoadLocalSuc");
            }

            public void onLoadLocalErr(int errorcode) {
                events.add("onLoadLocalErr " + errorcode);
            }

            public void onLoadLocalFinish() {
                events.add("onLoadLocalFinish");
            }
        });
        await(() -> events.contains("onFinish") || events.stream().anyMatch(e -> e.startsWith("error")));
        RemoteUiManager manager = RemoteUiManager.getInstance(app);
        if (System.getProperty("language") != null) {
            manager.switchLanguage(System.getProperty("language"));
        }
        java.util.List<String> tabs = new java.util.ArrayList<>();
        for (com.landania.firefly.remoteui.RemoteTab tab : manager.getAllTabs()) {
            tabs.add(tab.name + " " + manager.getMenuList(tab.menus));
        }
        System.out.println("remote UI from " + bank.url() + "/tesla: " + events + ", tabs " + tabs
                + ", banners " + manager.getAllBanners().keySet());

        com.landania.firefly.remoteui.RemoteUiJump.jump(app, manager.getMenu("accounts"));
        Screen screen = Screen.of(shadowOf(app).getNextStartedActivity());
        android.widget.ListView list = (android.widget.ListView) screen.view("lv_remotemenu");
        screen.until(() -> list.getChildCount() == 3 && ((android.widget.ImageView) list.getChildAt(2)
                .findViewById(com.landania.firefly.R.id.item_image)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        screen.print();
        System.out.println("PNG: " + screen.png(new java.io.File("target/start/firefly-remote-menus.png")).getAbsolutePath());
        list.performItemClick(list.getChildAt(2), 2, 2);
        android.content.Intent web = shadowOf(screen.activity()).getNextStartedActivity();
        System.out.println("tap on the third row opens " + web.getComponent().getShortClassName() + " for "
                + web.<com.landania.firefly.data.JumpWebData>getParcelableExtra("jump_web_data").url);
    }

    @Test
    public void web() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        statistics = new StatisticsServer(0);
        bank = new BankServer(0, new WebArea());
        bank.putFile("home.html", ("<html><head><title>" + System.getProperty("title", "Bank home")
                + "</title></head><body><a href=\"/echo\">echo</a></body></html>").getBytes(StandardCharsets.UTF_8));
        configure(app, statistics);
        configureWeb(app, bank.url());

        WebviewActivity.startWebviewActivity(app, bank.url() + "/files/home.html");
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("page " + page.mWebView.getUrl() + ": title \"" + page.getTitleBar().getTitleName() + "\"");
        ShadowWebViewEngine engine = ShadowWebViewEngine.of(page.mWebView);
        ((CommBridge) engine.getJavascriptInterface("InteractJsForComm")).ajax(new org.json.JSONObject()
                .put("url", bank.url() + "/tesla").put("transId", "echo").put("success", "shown").put("fail", "failed")
                .put("data", new org.json.JSONObject().put("text", System.getProperty("text", "hello"))).toString());
        while (engine.getLastEvaluatedJavascript() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        System.out.println("page ajax answered: " + engine.getLastEvaluatedJavascript());
        engine.clickLink(bank.url() + "/echo");
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("link off the whitelist opened " + page.mWebView.getUrl() + ": title \""
                + page.getTitleBar().getTitleName() + "\"");
    }

    /** The feature jobs against the bank's sample content: plugin, whitelist, splash, both app updaters, banners. */
    @Test
    public void features() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        statistics = new StatisticsServer(0);
        host.bank.PluginArea plugins = new host.bank.PluginArea();
        host.bank.ContentArea content = new host.bank.ContentArea();
        bank = new BankServer(0, plugins, content);
        plugins.samples();
        content.samples();
        byte[] installed = java.nio.file.Files.readAllBytes(new java.io.File(app.getApplicationInfo().sourceDir).toPath());
        content.publishApp("1.0.0", installed, "1.1.0", host.bank.ContentArea.release(installed, "1.1.0"), "new cards", false);
        configure(app, statistics);
        configureFeatures(app, bank.url());
        device(app);
        String tesla = bank.url() + "/tesla";

        FwPluginManager plugin = FwPluginManager.getInstance(app);
        plugin.init();
        String page = bank.url() + "/home/index.html";
        await(() -> plugin.getAllWebPluginInfo().containsKey("home") && plugin.checkWhiteList(page)); // plugin and whitelist both in
        android.webkit.WebResourceResponse local = plugin.transferWebResource(page);
        System.out.println("plugin home " + plugin.getWebPluginMap().get("home").version + " installed; " + page + " served locally: "
                + new String(local.getData().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        System.out.println("whitelist: " + page + " " + plugin.checkWhiteList(page) + " (" + plugin.getWhiteListUrlExtra(page)
                + "), " + bank.url() + "/admin " + plugin.checkWhiteList(bank.url() + "/admin"));

        com.landania.firefly.splash.SplashImageManager splash = com.landania.firefly.splash.SplashImageManager.getInstance(app);
        splash.init(tesla, "splashImages");
        await(() -> !splash.getReadyImages().isEmpty());
        for (com.landania.firefly.splash.SplashImage image : splash.getReadyImages()) {
            System.out.println("splash image ready at server time " + splash.getCurrentTime() + ": " + image.imgId + " "
                    + image.path + " MD5 " + cn.com.landania.mbank.security.MD5Utils.getFileMD5(image.path));
        }

        java.util.List<String> done = new java.util.concurrent.CopyOnWriteArrayList<>();
        com.landania.firefly.updateapp.UpdateAppManager.getInstance(app).init(tesla, "appUpdate",
                (type, desc) -> done.add("app update (updateapp): type " + type + ", " + desc));
        com.landania.firefly.paas.updateapp.UpdateAppManager paas = com.landania.firefly.paas.updateapp.UpdateAppManager.Companion.getInstance();
        paas.init(app, tesla, (type, version, desc) -> done.add("app update (paas): type " + type + ", " + version + ", " + desc));
        await(() -> done.size() == 2);
        paas.startUpdateApp(app);
        android.content.Intent[] install = new android.content.Intent[1];
        await(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
        done.add("delta merged, install started: " + install[0].getAction() + " " + install[0].getData());

        com.landania.firefly.paas.marketing.FfMarketingManager.getInstance().addMarketingDataCallback("home",
                new com.landania.firefly.paas.marketing.MarketingDataCallback() {
                    public void onSuccess(String type, java.util.List<com.landania.firefly.paas.marketing.MarketingDataBean> data) {
                        for (com.landania.firefly.paas.marketing.MarketingDataBean b : data) {
                            done.add("banner (" + type + "): " + b.getMkId() + " " + b.getTitle() + " -> " + b.getJumpData());
                        }
                    }

                    public void onError(Throwable e) {
                        done.add("banners failed: " + e);
                    }
                });
        com.landania.firefly.paas.marketing.FfMarketingManager.getInstance().init(app, java.util.Collections.singletonList("home"), tesla);
        await(() -> done.size() == 5);
        done.forEach(System.out::println);
    }

    /** Runs the main looper until done (firefly hands its results to the main thread). */
    public static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private static String reply(TeslaResponseWithJson r) {
        return r.isSuccess() ? "success " + r.getOutput()
                : "failed [" + r.getErrorCode() + (r.getErrorCodeStr() == null ? "" : " " + r.getErrorCodeStr()) + "] " + r.getErrorMsg();
    }

    /** Each run is a new start of the program: firefly's process-wide singletons begin anew. */
    @Before
    public void newProcess() throws Exception {
        com.landania.firefly.FireflyTestSupport.resetSingletons();
    }

    @After
    public void close() {
        if (bank != null) {
            bank.stop();
        }
        if (statistics != null) {
            statistics.stop();
        }
    }
}
