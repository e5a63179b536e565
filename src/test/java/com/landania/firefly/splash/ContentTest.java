package com.landania.firefly.splash;

import static start.FireflyExample.await;
import static com.landania.firefly.FeatureTestSupport.bank;
import static com.landania.firefly.FeatureTestSupport.content;
import static com.landania.firefly.FeatureTestSupport.plugins;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.landania.firefly.FeatureTestSupport;
import com.landania.firefly.download.DownloadManager;
import com.landania.firefly.download.DownloadState;
import com.landania.firefly.paas.marketing.FfMarketingManager;
import com.landania.firefly.paas.marketing.MarketingDataBean;
import com.landania.firefly.paas.marketing.MarketingDataCallback;
import com.landania.firefly.plugin.FwPlugin;
import com.landania.firefly.plugin.FwPluginManager;
import com.landania.firefly.plugin.FwPluginStatus;
import com.landania.firefly.resource.FileCacheManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.com.landania.mbank.security.MD5Utils;
import host.bank.ContentArea;

@RunWith(RobolectricTestRunner.class)
public class ContentTest {
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600_000L;

    /**
     * Seeded random bytes: the same seed gives the same content, and different seeds give
     * different MD5s.
     */
    private static byte[] image(int seed) {
        byte[] b = new byte[2048];
        new java.util.Random(seed).nextBytes(b);
        return b;
    }

    private static String at(long offset) {
        // Offsets are from the local clock; advanceClock moves the server's clock separately.
        return ContentArea.time(System.currentTimeMillis() + offset);
    }

    /**
     * Null while an image is not ready, whether its window has not opened or its download failed.
     */
    private static SplashImage ready(Application app, String id) {
        for (SplashImage s : SplashImageManager.getInstance(app).getReadyImages()) {
            if (id.equals(s.imgId)) {
                return s;
            }
        }
        return null;
    }

    @Test
    public void splashImagesReadyByServerTime() throws Exception {
        Application app = FeatureTestSupport.setUp();
        byte[] now = image(1);
        // One window is open now and one opens in an hour; only the first should become ready.
        content.publishSplash("now", now, at(-HOUR), at(HOUR), "https://m.bank.example/a");
        content.publishSplash("later", image(2), at(HOUR), at(2 * HOUR), "https://m.bank.example/b");
        SplashImageManager.getInstance(app).init(bank.url() + "/tesla", "splashImages");
        await(() -> ready(app, "now") != null);
        SplashImage s = ready(app, "now");
        // The stored file must match the published bytes exactly.
        assertEquals(MD5Utils.getFileMD5(s.path), host.bank.BankServer.hex(host.bank.BankServer.digest("MD5", now)));
        assertEquals("https://m.bank.example/a", s.loadUrl);
        assertTrue(SplashImageManager.getInstance(app).checkReady(SplashImageManager.getInstance(app).getCurrentTime(),
                s.splashStart, s.splashEnd));
        // The later image is still recorded in the table but is not offered as ready.
        await(() -> new SplashImageDbHandler(app).query().stream().anyMatch(i -> "later".equals(i.imgId) && i.status == 2));
        assertNull(ready(app, "later"));
    }

    @Test
    public void fileCacheDeletesExpiredFiles() throws Exception {
        Application app = FeatureTestSupport.setUp();
        File keep = new File(app.getFilesDir(), "keep.bin");
        File old = new File(app.getFilesDir(), "old.bin");
        Files.write(keep.toPath(), new byte[]{1});
        Files.write(old.toPath(), new byte[]{2});
        FileCacheManager cache = FileCacheManager.getInstance(app);
        // Server time is set ten hours back, so expiry has to follow server time rather than the
        // device clock.
        long serverTime = System.currentTimeMillis() - 10 * HOUR;
        cache.setServerTime(serverTime);
        cache.init();
        assertTrue(cache.add(keep.getPath(), serverTime + 2 * HOUR));
        assertTrue(cache.add(old.getPath(), serverTime + HOUR));
        // Registering a file that does not exist is refused.
        assertFalse(cache.add(new File(app.getFilesDir(), "none").getPath(), serverTime + HOUR));
        // One minute past old's expiry, an hour before keep's.
        cache.setServerTime(serverTime + HOUR + 60_000);
        await(() -> {
            // Repeated on every poll until a scan runs after the new server time.
            FileCacheManager.getInstance(app).scan(); // taken when the worker is free
            return !old.exists();
        });
        assertTrue(keep.exists());
        assertTrue(cache.isValid(keep.getPath()));
        assertFalse(cache.isValid(old.getPath()));
        // the next start reads the registrations back
        FeatureTestSupport.restart("resource.FileCacheManager");
        // Set before init so the entries read back are checked against this time.
        FileCacheManager.getInstance(app).setServerTime(serverTime + HOUR + 60_000);
        FileCacheManager.getInstance(app).init();
        await(() -> FileCacheManager.getInstance(app).isValid(keep.getPath()));
        assertFalse(FileCacheManager.getInstance(app).getFileCacheMap().containsKey(old.getPath()));
    }

    @Test
    public void marketingBannersFromCacheThenServer() throws Exception {
        Application app = FeatureTestSupport.setUp();
        content.publishBanner("home", "mk1", "Savings", 1, at(-HOUR), at(HOUR), "https://m.bank.example/save");
        content.publishBanner("home", "mk2", "Loans", 2, at(-HOUR), at(HOUR), "https://m.bank.example/loan");
        content.publishBanner("mine", "mk3", "Soon", 1, at(HOUR), at(2 * HOUR), "https://m.bank.example/soon");
        // A thread-safe list, so adds from callback threads never conflict with the test's reads.
        List<String> got = new CopyOnWriteArrayList<>();
        MarketingDataCallback record = new MarketingDataCallback() {
            public void onSuccess(String loadType, List<MarketingDataBean> data) {
                for (MarketingDataBean b : data) {
                    got.add(loadType + ":" + b.getFuncType() + ":" + b.getMkId() + ":" + b.getTitle() + ":" + b.getJumpData());
                }
            }

            public void onError(Throwable e) {
                got.add("error " + e.getMessage());
            }
        };
        // One callback for two positions; "mine" has only a future banner, so only the two home
        // banners arrive.
        FfMarketingManager.getInstance().addMarketingDataCallback("home", record);
        FfMarketingManager.getInstance().addMarketingDataCallback("mine", record);
        FfMarketingManager.getInstance().init(app, Arrays.asList("home", "mine"), bank.url() + "/tesla");
        // Nothing is cached on the first start, so only server data arrives.
        await(() -> got.size() == 2);
        assertEquals(Arrays.asList("server:home:mk1:Savings:https://m.bank.example/save",
                "server:home:mk2:Loans:https://m.bank.example/loan"), got);
        // next start: the cached banners first, then the server's
        got.clear();
        // Only the marketing singleton is reset and its cache survives; this time only "home" is
        // subscribed.
        FeatureTestSupport.restart("paas.marketing.FfMarketingManager");
        FfMarketingManager.getInstance().addMarketingDataCallback("home", record);
        FfMarketingManager.getInstance().init(app, Arrays.asList("home", "mine"), bank.url() + "/tesla");
        // Four events: two from the cache, then two from the server.
        await(() -> got.size() == 4);
        assertTrue(got.get(0).startsWith("cache:home:mk") && got.get(2).startsWith("server:home:mk"));
        // a late subscriber gets the server data at once
        List<String> late = new CopyOnWriteArrayList<>();
        // Subscribing after the load delivers the server's list during the call, as the assertion
        // right after it shows.
        FfMarketingManager.getInstance().addMarketingDataCallback("home", new MarketingDataCallback() {
            public void onSuccess(String loadType, List<MarketingDataBean> data) {
                late.add(loadType + ":" + data.size());
            }

            public void onError(Throwable e) {
            }
        });
        assertEquals(Collections.singletonList("server:2"), late);
    }

    /** Error paths: an image or plugin whose MD5 does not match, a splash image past its end. */
    @Test
    public void badMd5AndExpiredImages() throws Exception {
        Application app = FeatureTestSupport.setUp();
        content.publishSplash("short", image(3), at(-HOUR), at(HOUR), "https://m.bank.example/s");
        content.publishSplash("bad", image(4), at(-HOUR), at(HOUR), "https://m.bank.example/x");
        // Replaces the served file, so the downloaded MD5 differs from the listed one.
        bank.putFile("splash-bad.png", image(5)); // the file served is not the one listed
        plugins.publishPlugin("P-broken", "broken", "broken.bank.example", "1", true, 0,
                Collections.singletonMap("b/index.html", new byte[]{1}));
        // Likewise the plugin zip, so its check fails too.
        bank.putFile("plugin-broken-1.zip", image(6));
        SplashImageManager.getInstance(app).init(bank.url() + "/tesla", "splashImages");
        FwPluginManager.getInstance(app).init();
        await(() -> ready(app, "short") != null);
        String badUrl = bank.url() + "/files/splash-bad.png";
        await(() -> DownloadManager.getInstance(app).getDownloadTaskInfo(badUrl) != null
                && DownloadManager.getInstance(app).getDownloadTaskInfo(badUrl).getDownloadState() == DownloadState.FAILED);
        assertNull(ready(app, "bad"));
        await(() -> {
            FwPlugin p = FwPluginManager.getInstance(app).getWebPluginMap().get("broken");
            // Three download attempts are expected before the plugin is marked INVALID.
            return p != null && p.status == FwPluginStatus.INVALID && p.downloadCount == 3;
        });
        // A plugin that fails its check leaves nothing unpacked.
        assertFalse(new File(FwPluginManager.getInstance(app).getWebPluginPath(), "broken.bank.example").exists());

        // past its end (server time) the image is deleted at the next start
        String path = ready(app, "short").path;
        // Moves server time past short's end.
        content.advanceClock(2 * HOUR);
        FeatureTestSupport.restart("splash.SplashImageManager");
        SplashImageManager.getInstance(app).init(bank.url() + "/tesla", "splashImages");
        await(() -> !new File(path).exists());
        await(() -> new SplashImageDbHandler(app).query().stream().noneMatch(i -> "short".equals(i.imgId)));
        assertTrue(SplashImageManager.getInstance(app).getReadyImages().isEmpty());
        // Restores the shared content area's clock so later tests see normal time.
        content.advanceClock(-2 * HOUR);
    }
}
