package com.landania.firefly.plugin;

import static start.FireflyExample.await;
import static com.landania.firefly.FeatureTestSupport.bank;
import static com.landania.firefly.FeatureTestSupport.plugins;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.http.SslCertificate;
import android.webkit.WebResourceResponse;

import com.landania.firefly.FeatureTestSupport;
import com.landania.firefly.network.HttpsSignInfo;
import com.landania.firefly.network.NetClient;
import com.landania.firefly.plugin.whitelist.WhiteListThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import start.FireflyExample;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    private Application app;

    /**
     * Arguments come in path, text pairs; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, byte[]> files(String... pathAndText) {
        Map<String, byte[]> files = new LinkedHashMap<>();
        for (int i = 0; i < pathAndText.length; i += 2) {
            files.put(pathAndText[i], pathAndText[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        return files;
    }

    private WebPlugin plugin(String name) {
        return FwPluginManager.getInstance(app).getWebPluginMap().get(name);
    }

    /**
     * Ready only when the loaded plugin and its stored info agree on status and version.
     */
    private boolean ready(String name, String version) {
        WebPlugin p = plugin(name);
        WebPluginInfo info = FwPluginManager.getInstance(app).getAllWebPluginInfo().get(name);
        return p != null && p.status == FwPluginStatus.READY && version.equals(p.version) && info != null
                && info.version == Integer.parseInt(version);
    }

    /** The page as the WebView gets it from the local plugins (null: it goes to the network). */
    private String page(String url) throws Exception {
        WebResourceResponse r = FwPluginManager.getInstance(app).transferWebResource(url);
        return r == null || r.getData() == null ? null : new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Drops the manager singleton and sets it up and inits it again, as an app start does, so it
     * reads what exit() saved.
     */
    private void restart() throws Exception {
        FeatureTestSupport.restart("plugin.FwPluginManager");
        FireflyExample.configureFeatures(app, bank.url());
        FwPluginManager.getInstance(app).init();
    }

    private static SslCertificate certificate(String issuedBy) {
        // Only the issuer's CN varies; the checks below match it against the rule's "Bank CA".
        // Validity dates are left null.
        return new SslCertificate("CN=pay.example, O=Pay", issuedBy + ", O=Bank", (java.util.Date) null, null);
    }

    @Test
    public void pluginsInstallUpdateServeAndDelete() throws Exception {
        app = FeatureTestSupport.setUp();
        String host = bank.url().substring("http://".length());
        // The same server under another host name, so help is kept apart from news by host.
        String other = host.replace("127.0.0.1", "localhost");
        plugins.publishPlugin("P-news", "news", host, "1", true, 0, files("news/index.html", "News v1", "news/old.js", "v1"));
        plugins.publishPlugin("P-help", "help", other, "1", false, 0, files("help/faq.html", "FAQ"));
        FwPluginManager.getInstance(app).init();
        await(() -> ready("news", "1") && plugin("help") != null);
        // help was published with false and stays UNDOWNLOAD until downloadWebPlugin is called.
        assertEquals(FwPluginStatus.UNDOWNLOAD, plugin("help").status);
        assertEquals("News v1", page("http://" + host + "/news/index.html"));
        // Not downloaded, so nothing is served locally.
        assertNull(page("http://" + other + "/help/faq.html"));

        List<Integer> progress = new CopyOnWriteArrayList<>();
        FwPluginManager.getInstance(app).downloadWebPlugin("help", (name, p) -> progress.add(p));
        await(() -> ready("help", "1"));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertEquals("FAQ", page("http://" + other + "/help/faq.html"));
        // a page changed on the device fails its SHA-1 check and is not served
        File index = new File(FwPluginManager.getInstance(app).getWebPluginPath(), host + "/news/index.html");
        Files.write(index.toPath(), "Hack v1".getBytes(StandardCharsets.UTF_8));
        assertNull(page("http://" + host + "/news/index.html"));

        // saved at exit; the next start reports them: news v2 comes as a patch, the withdrawn help is deleted
        FwPluginManager.getInstance(app).exit();
        // Waits until the database shows both plugins READY, so the restart below reads the saved
        // state.
        await(() -> new WebPluginDbHandler(app).query().stream().filter(p -> p.status == FwPluginStatus.READY).count() == 2);
        plugins.publishPlugin("P-news", "news", host, "2", true, 3, files("news/index.html", "News v2", "news/logo.txt", "L"));
        plugins.withdrawPlugin("help");
        restart();
        await(() -> ready("news", "2") && plugin("help") == null);
        assertEquals("News v2", page("http://" + host + "/news/index.html"));
        // old.js, absent from v2, is removed.
        assertFalse(new File(index.getParentFile(), "old.js").exists());
        assertNull(page("http://" + other + "/help/faq.html"));

        // v3 as the changed files only, with the removed one in info.json's deleteList
        plugins.publishPlugin("P-news", "news", host, "3", true, 1, files("news/index.html", "News v3"));
        restart();
        await(() -> ready("news", "3"));
        assertEquals("News v3", page("http://" + host + "/news/index.html"));
        assertFalse(new File(index.getParentFile(), "logo.txt").exists());

        FwPluginManager.getInstance(app).deletePlugin("news");
        await(() -> plugin("news") == null);
        // Deleting a plugin removes its files from disk.
        assertFalse(index.exists());
        // a plugin published later arrives with update()
        plugins.publishPlugin("P-promo", "promo", "promo.bank.example", "1", true, 0, files("promo/a.html", "Promo"));
        FwPluginManager.getInstance(app).update();
        await(() -> ready("promo", "1"));
        // Served from the plugin files, so this host name is never fetched over the network.
        assertEquals("Promo", page("http://promo.bank.example/promo/a.html"));
    }

    @Test
    public void whitelistAndSigns() throws Exception {
        app = FeatureTestSupport.setUp();
        // Port "*" allows any port; only paths under /news/ pass.
        plugins.whitelist(true, "http", "127.0.0.1", "*", "/news/*", "news pages");
        // Empty port allows only the default port, so :8443 is refused. "*.bank.example" also
        // covers bank.example but not evilbank.example.
        plugins.whitelist(true, "https", "*.bank.example", "", "*", "");
        String https = bank.startHttps(0) + "/tesla";
        // The hex of the HTTPS certificate's signature becomes the pinned sign.
        String pinned = host.bank.BankServer.hex(bank.certificate().getSignature());
        plugins.sign(pinned, true);
        AtomicInteger loads = new AtomicInteger();
        FwPluginManager manager = FwPluginManager.getInstance(app);
        manager.setWhiteListCallback(new WhiteListThread.WhiteListCallback() {
            public void onSuccess() {
                loads.incrementAndGet();
            }

            public void onError(int errorCode, String errorMsg) {
            }
        });
        manager.initWhitelist();
        // The first whitelist load must finish before checking.
        await(() -> loads.get() == 1);
        assertTrue(manager.checkWhiteList("http://127.0.0.1:8080/news/a/b.html"));
        assertEquals("news pages", manager.getWhiteListUrlExtra("http://127.0.0.1:1/news/x"));
        assertTrue(manager.checkWhiteList("https://m.bank.example/home"));
        assertTrue(manager.checkWhiteList("https://bank.example/"));
        assertTrue(manager.checkWhiteList("file:///android_asset/page/web_404.html"));
        // refused: other path, scheme, host, port
        assertFalse(manager.checkWhiteList("http://127.0.0.1:8080/admin/"));
        assertFalse(manager.checkWhiteList("ftp://127.0.0.1/news/a"));
        assertFalse(manager.checkWhiteList("https://evilbank.example/"));
        assertFalse(manager.checkWhiteList("https://m.bank.example:8443/home"));
        assertFalse(manager.checkWhiteList("file:///sdcard/x.html"));
        manager.addWhiteList("https", "pay.example", "", "/*", "Bank CA", "*", "*", "*");
        assertTrue(manager.checkWhiteList("https://pay.example/order"));
        assertTrue(manager.checkSSLCertificate("https://pay.example/order", certificate("CN=Bank CA")));
        assertFalse(manager.checkSSLCertificate("https://pay.example/order", certificate("CN=Other CA")));
        // the bank's sign list feeds the certificate pinning
        assertTrue(manager.getSigns().stream().anyMatch(s -> pinned.equals(s.sign)));
        // The HTTPS call succeeds while the bank's certificate is in the sign list.
        assertTrue(NetClient.doPost(app, https, "echo", "hi").isSuccess());

        // withdrawn rule and revoked sign reach the client with updateWhiteList()
        plugins.whitelist(false, "http", "127.0.0.1", "*", "/news/*", "");
        plugins.sign(pinned, false);
        manager.updateWhiteList();
        // The second callback marks the update as loaded.
        await(() -> loads.get() == 2);
        assertFalse(manager.checkWhiteList("http://127.0.0.1:8080/news/a/b.html"));
        // The rule that was not withdrawn still applies.
        assertTrue(manager.checkWhiteList("https://m.bank.example/home"));
        for (HttpsSignInfo s : manager.getSigns()) {
            assertFalse(pinned.equals(s.sign));
        }
    }
}
