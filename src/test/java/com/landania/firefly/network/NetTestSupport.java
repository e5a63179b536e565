package com.landania.firefly.network;


import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.landania.firefly.AppConfigManager;
import com.landania.firefly.FireflyTestSupport;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import host.bank.BankServer;
import host.firefly.StatisticsServer;
import start.FireflyExample;

/** One bank stand-in for the network tests; firefly's singletons started anew and set up as the example does. */
final class NetTestSupport {
    static BankServer server;
    private static StatisticsServer statistics;

    private NetTestSupport() {
    }

    /**
     * Starts one server for all tests in the run and keeps it. Port 0 lets the system pick a free
     * port, so read server.url() only after this call. synchronized so two callers can't start two
     * servers.
     */
    static synchronized BankServer server() throws Exception {
        if (server == null) {
            server = new BankServer(0);
            server.addUser("alice", "alice-pass", "Alice Example");
            statistics = new StatisticsServer(0);
        }
        return server;
    }

    static Application setUp() throws Exception {
        server();
        FireflyTestSupport.resetSingletons();
        // Clears each static field typed as its own class, so the next getInstance builds a fresh
        // singleton on this test's Application. This runs before configure so the example's setup
        // meets the new instances.
        for (String name : new String[]{"network.OkHttpClientFactory", "network.OkHttpClientFactoryWithNoVerify", "login.SecurityManager",
                "login.LoginManager", "download.DownloadManager", "upload.UploadManager", "plugin.FwPluginManager"}) {
            Class<?> c = Class.forName("com.landania.firefly." + name);
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // These statics outlive a test; reset them so SSL and URL choices don't leak into the next
        // test.
        NetClient.sIsRunSsl = false;
        AppConfigManager.sNoVerifyUrlSet.clear();
        AppConfigManager.sEncryptTransIdSet.clear();
        Application app = RuntimeEnvironment.getApplication();
        FireflyExample.configure(app, statistics);
        FireflyExample.configureBank();
        return app;
    }

    /** Runs the main looper until done (results posted to the main thread arrive there). */
    static void await(BooleanSupplier done) throws InterruptedException {
        FireflyExample.await(done);
    }
}
