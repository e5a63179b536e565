package com.landania.firefly.remoteui;

import android.app.Application;

import com.landania.firefly.FireflyTestSupport;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.bank.BankServer;
import host.firefly.StatisticsServer;
import start.FireflyExample;

/** Starts firefly's remote UI as the example's caller does, on a fresh process state (a new "start" of the app). */
final class RemoteUiTestSupport {
    /**
     * Kept across starts and tests; configure needs one, and only the first start creates it.
     */
    private static StatisticsServer statistics;

    private RemoteUiTestSupport() {
    }

    /** Records the listener's calls, with the menu ids the manager holds at each. */
    static class Recorder implements RemoteUiManager.RemoteUiListener {
        final List<String> events = new ArrayList<>();

        private void add(String event) {
            List<String> ids = new ArrayList<>();
            // Ids are read when each callback runs, so every event shows the model as that call
            // saw it.
            for (RemoteMenu menu : RemoteUiManager.getInstance(RuntimeEnvironment.getApplication()).getMenuList()) {
                ids.add(menu.getMenuId());
            }
            events.add(event + ids);
        }

        public void update() {
            add("update");
        }

        public void onFinish() {
            add("finish");
        }

        public void error(int errCode, String desc) {
            events.add("error " + errCode);
        }

        public void onLoadLocalSuc() {
            add("localSuc");
        }

        public void onLoadLocalErr(int errorcode) {
            events.add("localErr " + errorcode);
        }

        public void onLoadLocalFinish() {
            events.add("localFinish");
        }

        boolean ended() {
            // matches() needs the whole string, so localFinish does not count; a start ends only
            // at finish or error.
            return !events.isEmpty() && events.get(events.size() - 1).matches("(finish|error).*");
        }
    }

    /** A new start: firefly's singletons dropped, configured as the example does, RemoteUiManager.init called. */
    static Application start(BankServer bank, Recorder recorder) throws Exception {
        FireflyTestSupport.resetSingletons();
        for (String name : new String[]{"remoteui.RemoteUiManager", "work.WorkManager", "utils.images.ImageLoader",
                "utils.images.core.RxImageLoader", "resource.ResourceManager", "login.SecurityManager", "login.LoginManager"}) {
            // Clearing each static sInstance makes the next getInstance build a new one, as in a
            // new process.
            Field f = Class.forName("com.landania.firefly." + name).getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        if (statistics == null) {
            statistics = new StatisticsServer(0);
        }
        Application app = RuntimeEnvironment.getApplication();
        FireflyExample.configure(app, statistics);
        FireflyExample.configureBank();
        FireflyExample.initRemoteUi(app, bank.url(), recorder);
        // Returns only after the load ends, so callers always see either a loaded model or a
        // reported error.
        await(recorder::ended);
        return app;
    }

    /** Runs the main looper until done (the workers' messages arrive there). */
    static void await(BooleanSupplier done) throws InterruptedException {
        FireflyExample.await(done);
    }
}
