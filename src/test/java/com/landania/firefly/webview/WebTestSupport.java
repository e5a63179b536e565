package com.landania.firefly.webview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.landania.firefly.AppConfigManager;
import com.landania.firefly.FireflyTestSupport;
import com.landania.firefly.login.LoginManager;
import com.landania.firefly.network.TeslaResponseWithJson;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import host.bank.BankServer;
import host.bank.PluginArea;
import host.bank.WebArea;
import host.firefly.ShadowWebViewEngine;
import host.firefly.StatisticsServer;
import start.FireflyExample;

/** One bank stand-in (with its web area) for the page, keypad and secure-edit tests; firefly set up as the example does. */
public final class WebTestSupport {
    /**
     * Created on the first setUp only and kept for every later test.
     */
    public static BankServer bank;
    public static WebArea web;
    public static PluginArea plugins;
    private static StatisticsServer statistics;

    private WebTestSupport() {
    }

    public static Application setUp() throws Exception {
        if (bank == null) {
            web = new WebArea();
            plugins = new PluginArea();
            // Port 0 lets the OS pick a free port, which bank.url() then reflects.
            bank = new BankServer(0, web, plugins);
            // Loads the sample plugin packages, such as "home", that WebPageTest fetches.
            plugins.samples();
            bank.addUser("alice", "alice-pass", "Alice Example");
            statistics = new StatisticsServer(0);
        }
        // Any static field whose type is its own class holds a singleton. Clearing it makes the
        // next getInstance build one for this test's Application.
        FireflyTestSupport.resetSingletons();
        for (String name : new String[]{"network.OkHttpClientFactory", "login.SecurityManager", "login.LoginManager",
                "plugin.FwPluginManager", "work.WorkManager", "download.DownloadManager"}) {
            Class<?> c = Class.forName("com.landania.firefly." + name);
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // Local web is turned on only by tests that configure features, so every test starts with
        // it off.
        AppConfigManager.sIsUseLocalWeb = false;
        Application app = RuntimeEnvironment.getApplication();
        // Order matters: general configuration first, then the bank, then web with the bank's URL.
        FireflyExample.configure(app, statistics);
        FireflyExample.configureBank();
        FireflyExample.configureWeb(app, bank.url());
        return app;
    }

    /** Key agreement and login as alice (the session's key and passguard random come from here). */
    public static void login(Application app) throws Exception {
        AtomicReference<TeslaResponseWithJson> reply = new AtomicReference<>();
        LoginManager.getInstance(app).login(bank.url() + "/tesla", "getRandom", "login",
                "{\"loginName\":\"alice\",\"password\":\"alice-pass\"}", reply::set);
        // The reply arrives on the main thread, so waiting must keep the looper running.
        await(() -> reply.get() != null);
        if (!reply.get().isSuccess()) {
            throw new AssertionError(reply.get().getErrorMsg());
        }
    }

    /** Starts the page screen the app's last startActivity asked for and lets its page load. */
    public static WebviewActivity openStarted(Application app) {
        return startedController(app).get();
    }

    public static ActivityController<WebviewActivity> startedController(Application app) {
        // Consumes the intent of the most recent startActivity, so each call opens the next screen
        // asked for.
        Intent intent = shadowOf(app).getNextStartedActivity();
        // setup() creates, starts and resumes the screen, and idle() then lets its first page
        // load.
        ActivityController<WebviewActivity> controller = Robolectric.buildActivity(WebviewActivity.class, intent).setup();
        idle();
        return controller;
    }

    public static ShadowWebViewEngine engine(WebviewActivity act) {
        return ShadowWebViewEngine.of(act.mWebView);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done (results posted to the main thread arrive there). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Gives up after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            // The sleep gives background threads time between looper runs.
            Thread.sleep(5);
        }
    }
}
