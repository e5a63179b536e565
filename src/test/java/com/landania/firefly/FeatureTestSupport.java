package com.landania.firefly;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import host.bank.BankServer;
import host.bank.ContentArea;
import host.bank.PluginArea;
import host.firefly.StatisticsServer;
import start.FireflyExample;

/** One bank stand-in (with the plugin and content areas) for the feature tests; firefly set up as the example does. */
public final class FeatureTestSupport {
    public static BankServer bank;
    public static PluginArea plugins;
    public static ContentArea content;
    private static StatisticsServer statistics;

    private FeatureTestSupport() {
    }

    public static Application setUp() throws Exception {
        // The bank and statistics servers are built once per JVM and reused by later calls. Only
        // the singletons below are dropped on each call. Port 0 lets the OS pick a free port.
        if (bank == null) {
            plugins = new PluginArea();
            content = new ContentArea();
            bank = new BankServer(0, plugins, content);
            statistics = new StatisticsServer(0);
        }
        FireflyTestSupport.resetSingletons();
        // Runs after resetSingletons and before the configure calls, so that these singletons are
        // rebuilt with the current test application.
        restart("network.OkHttpClientFactory", "download.DownloadManager", "work.WorkManager", "plugin.FwPluginManager",
                "splash.SplashImageManager", "resource.FileCacheManager", "paas.marketing.FfMarketingManager");
        Application app = RuntimeEnvironment.getApplication();
        FireflyExample.configure(app, statistics);
        FireflyExample.configureFeatures(app, bank.url());
        FireflyExample.device(app);
        return app;
    }

    /** Drops firefly singletons (as a new process would start without them). */
    public static void restart(String... classes) throws Exception {
        // Names are relative to com.landania.firefly, and an unknown name throws
        // ClassNotFoundException. Only static fields whose declared type is exactly that class are
        // nulled.
        for (String name : classes) {
            Class<?> c = Class.forName("com.landania.firefly." + name);
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }
}
