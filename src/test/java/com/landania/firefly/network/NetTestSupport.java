package com.landania.firefly.network;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.landania.firefly.AppConfigManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import host.bank.BankServer;

/** One bank stand-in for the network tests; firefly's singletons started anew for each test. */
final class NetTestSupport {
    static BankServer server;

    private NetTestSupport() {
    }

    static synchronized BankServer server() throws Exception {
        if (server == null) {
            server = new BankServer(0);
            server.addUser("alice", "alice-pass", "Alice Example");
        }
        return server;
    }

    static Application setUp() throws Exception {
        try {
            com.landania.firefly.db.DBInstance.getInstance(null).destroy();
        } catch (java.io.IOException none) {
            // not open
        }
        com.landania.firefly.db.DBHelper.sTableInfos.clear();
        for (String name : new String[]{"AppManager", "config.GlobalConfig", "db.DbUpgradeManager", "FwConstants","network.OkHttpClientFactory", "network.OkHttpClientFactoryWithNoVerify",
                "login.SecurityManager", "login.LoginManager", "download.DownloadManager", "upload.UploadManager",
                "plugin.FwPluginManager"}) {
            Class<?> c = Class.forName("com.landania.firefly." + name);
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        NetClient.sIsRunSsl = false;
        NetClient.setNetClientStrategy(new FfDefaultNetClientStrategy());
        AppConfigManager.sNoVerifyUrlSet.clear();
        AppConfigManager.sEncryptTransIdSet.clear();
        AppConfigManager.sEncryptTransIdSet.add("userInfo");
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until done (results posted to the main thread arrive there). */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
