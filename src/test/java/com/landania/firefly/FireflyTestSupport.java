package com.landania.firefly;

import com.landania.firefly.config.GlobalConfig;
import com.landania.firefly.db.DBHelper;
import com.landania.firefly.db.DBInstance;
import com.landania.firefly.db.DbUpgradeManager;

import java.lang.reflect.Field;

/** Firefly keeps process-wide singletons; Robolectric gives each test a new application, so tests start them anew. */
public final class FireflyTestSupport {
    private FireflyTestSupport() {
    }

    public static void resetSingletons() throws Exception {
        // a worker of the test before may still be at its last step (a DB write after its last message), where it asks
        // for a singleton: let it end first, so that it does not make the new one with the old application
        Field pool = ThreadPoolManager.class.getDeclaredField("mThreadPool");
        pool.setAccessible(true);
        java.util.concurrent.ThreadPoolExecutor workers =
                (java.util.concurrent.ThreadPoolExecutor) pool.get(ThreadPoolManager.getInstance());
        // Polls every 5 ms for up to 10 s. After the limit it goes on even if workers are still
        // active.
        for (long end = System.currentTimeMillis() + 10000; workers.getActiveCount() > 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
        }
        try {
            // This reaches any open instance without a context. An IOException is taken to mean
            // none was open.
            DBInstance.getInstance(null).destroy();
        } catch (java.io.IOException noInstance) {
            // none open
        }
        // sTableInfos is static, so table infos from the previous application are cleared before
        // the next database is built.
        DBHelper.sTableInfos.clear();
        // Each listed class must declare a static field named sInstance, or setup fails with
        // NoSuchFieldException.
        for (Class<?> c : new Class<?>[]{AppManager.class, GlobalConfig.class, DbUpgradeManager.class, FwConstants.class}) {
            Field f = c.getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // statistics not yet initialised (an earlier test's init would take the online-config request)
        Field context = com.landania.firefly.gd.tmd.UmsAgent.class.getDeclaredField("sContext");
        context.setAccessible(true);
        context.set(null, null);
    }
}
