package com.landania.firefly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import org.robolectric.RuntimeEnvironment;

import com.landania.firefly.analysis.BehavioralStatistics;
import com.landania.firefly.config.GlobalConfig;
import com.landania.firefly.data.JumpWebData;
import com.landania.firefly.db.DBInstance;
import com.landania.firefly.gd.tmd.UmsConstants;
import com.landania.firefly.monitor.CMBCMonitorService;
import com.landania.firefly.network.HttpsSignDBHandler;
import com.landania.firefly.network.HttpsSignInfo;
import com.landania.firefly.network.NetworkConfig;
import com.landania.firefly.remoteui.RemoteUiJump;
import com.landania.firefly.wakeup.AppWakeUpType;
import com.landania.firefly.wakeup.FfWakeUpManager;
import com.landania.firefly.webview.WebviewActivity;
import com.landania.firefly.work.WorkManager;
import com.landania.firefly.work.WorkerListener;

import host.firefly.StatisticsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class FireflyFoundationTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        FireflyTestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        // sDBVersion is static and the upgrade test raises it to 2, so every test starts again at
        // 1.
        AppConfigManager.sDBVersion = 1;
    }

    @After
    public void tearDown() throws Exception {
        FireflyTestSupport.resetSingletons();
    }

    @Test
    public void preferencesPlainAesAndLocallyEncryptedRoundTrip() {
        GlobalConfig config = GlobalConfig.getInstance(app);
        assertTrue(config.putString("s", "plain"));
        config.putInt("i", 7);
        config.putBoolean("b", true);
        config.putFloat("f", 1.5f);
        assertEquals("plain", config.getString("s", null));
        assertEquals(7, config.getInt("i", 0));
        assertTrue(config.getBoolean("b", false));
        assertEquals(1.5f, config.getFloat("f", 0), 0f);
        assertTrue(config.remove("s"));
        assertEquals("gone", config.getString("s", "gone"));

        // A 16-character ASCII key is 16 bytes, which is a valid AES key length.
        String aesKey = "0123456789abcdef";
        config.putStringEncypt("as", "secret", aesKey);
        config.putIntEncypt("ai", 42, aesKey);
        config.putFloatEncrypt("af", 2.25f, aesKey);
        // The raw stored value must differ from the plaintext; only the decrypting getter with the
        // same key gives it back.
        assertNotEquals("secret", config.getString("as", null));
        assertEquals("secret", config.getStringDecrypt("as", null, aesKey));
        assertEquals(42, config.getIntDecrypt("ai", 0, aesKey));
        assertEquals(2.25f, config.getFloatDecrypt("af", 0, aesKey), 0f);
        // A key that was never stored yields the given default instead of a decryption result.
        assertEquals(5, config.getIntDecrypt("missing", 5, aesKey));

        // These overloads take no key argument, but the stored value is still not the plaintext.
        config.putStringEncypt("ls", "local");
        config.putIntEncypt("li", 9);
        assertNotEquals("local", config.getString("ls", null));
        assertEquals("local", config.getStringDecrypt("ls", null));
        assertEquals(9, config.getIntDecrypt("li", 0));
    }

    @Test
    public void databaseCreatesEveryTableAndKeepsRows() throws Exception {
        // This is the sqlcipher class, written out in full because
        // android.database.sqlite.SQLiteDatabase is imported for the upgrade test.
        net.sqlcipher.database.SQLiteDatabase db = DBInstance.getInstance(app).getDB();
        assertNotNull(db);
        List<String> tables = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null)) {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        }
        for (String t : Arrays.asList("marketing_data", "table_splash_image", "table_file_cache", "table_signs",
                "table_plugin_web", "table_whitelist", "table_plugin_inner", "table_plugin_web_info",
                "table_mini_app_sha", "table_remote_tab", "table_remote_banner", "table_widget",
                "table_remote_menu", "table_download")) {
            assertTrue(t + " in " + tables, tables.contains(t));
        }

        HttpsSignDBHandler handler = new HttpsSignDBHandler(app);
        HttpsSignInfo a = new HttpsSignInfo();
        a.id = "1";
        a.sign = "aa11";
        a.isActive = true;
        HttpsSignInfo b = new HttpsSignInfo();
        b.id = "2";
        b.sign = "bb22";
        assertTrue(handler.insert(Arrays.asList(a, b)));
        List<HttpsSignInfo> rows = handler.query();
        assertEquals(2, rows.size());
        // The first row returned is the first one inserted. Row b keeps the default isActive.
        assertEquals("aa11", rows.get(0).sign);
        handler.deleteAll();
        assertTrue(handler.query().isEmpty());
    }

    @Test
    public void upgradeAddsDeclaredColumnAndKeepsRows() throws Exception {
        // a database of the previous version whose whitelist table has no "extra" column yet
        java.io.File file = app.getDatabasePath(AppConfigManager.sDBName);
        file.getParentFile().mkdirs();
        // The old file is written with the plain Android SQLite class at the same path that
        // DBInstance opens next.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE table_whitelist (_id INTEGER PRIMARY KEY AUTOINCREMENT, scheme TEXT, host TEXT,"
                + " port TEXT, path TEXT, isActive INTEGER, issuedBy_CName TEXT, issuedBy_OName TEXT,"
                + " issuedTo_CName TEXT, issuedTo_OName TEXT)");
        old.execSQL("INSERT INTO table_whitelist (scheme, host) VALUES ('https', 'bank.example')");
        // With sDBVersion set to 1 by setUp, the file's user_version becomes 3.
        old.setVersion(AppConfigManager.sDBVersion + 2);
        old.close();

        // This is raised after the old file is closed and before the first getInstance, so that
        // the first open sees version 2.
        AppConfigManager.sDBVersion = 2;
        net.sqlcipher.database.SQLiteDatabase db = DBInstance.getInstance(app).getDB();
        try (Cursor c = db.rawQuery("SELECT host, extra FROM table_whitelist", null)) {
            assertTrue(c.moveToNext());
            assertEquals("bank.example", c.getString(0));
            // The existing row survives, and the added "extra" column reads null for it.
            assertNull(c.getString(1));
        }
        // The upgrade records sDBVersion (2) in GlobalConfig under this key, apart from the SQLite
        // user_version.
        assertEquals(2, GlobalConfig.getInstance(app).getInt("ff_inner_db_version_key", -1));
    }

    @Test
    public void namedWorkerRunsAndReportsOnMainThread() throws Exception {
        WorkManager wm = WorkManager.getInstance(app);
        CountDownLatch sent = new CountDownLatch(1);
        List<String> got = new ArrayList<>();
        wm.registerWorkListener("test_worker", new WorkerListener() {
            @Override
            public void onStart(Bundle data) {
                // onStart must run on the main looper even though workers are started from the
                // test thread.
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                String job = data.getString("job", "none");
                // The reply is sent from a pool thread to show that onMessage is still delivered
                // on the main looper.
                ThreadPoolManager.getInstance().execute(() -> {
                    Bundle msg = new Bundle();
                    msg.putString("result", job + " done");
                    wm.sendMessageToHost("test_worker", msg);
                    sent.countDown();
                });
            }

            @Override
            public void onMessage(Bundle msg) {
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                got.add(msg.getString("result"));
                wm.unregisterWorkerListener("test_worker");
            }
        });
        Bundle data = new Bundle();
        data.putString("job", "sum");
        wm.startWorker("test_worker", data);
        // An unregistered name with null data must neither throw nor reach the test_worker
        // listener.
        wm.startWorker("unknown_worker", null);
        // The latch covers only the send. Delivery is queued on the main looper, so the looper is
        // idled before got is read.
        assertTrue(sent.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("sum done"), got);

        wm.sendMessageToHost("test_worker", new Bundle());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
    }

    @Test
    public void statisticsReachTheStatisticsServer() throws Exception {
        // This is a separate server on a free port, so the requests read here come only from this
        // test.
        StatisticsServer server = new StatisticsServer(0);
        try {
            BehavioralStatistics.init(app, server.url());
            assertEquals(server.url(), UmsConstants.urlPrefix);
            BehavioralStatistics.onError(app, "boom");
            BehavioralStatistics.uploadErrorMessage(app, getClass(), new IllegalStateException("bad state"), "where");
            BehavioralStatistics.postWebPage(app, "http://127.0.0.1/page.html", "h5");
            BehavioralStatistics.onResume(app);
            BehavioralStatistics.onPause(app);

            // Each await waits up to 5000 ms for a request to that path and returns its body.
            assertNotNull(server.await("/ums/postClientData", 5000));
            assertNotNull(server.await("/ums/getOnlineConfiguration", 5000));
            assertTrue(server.await("/ums/postWebPage", 5000).contains("page.html"));
            assertTrue(server.await("/ums/postActivityLog", 5000).contains("duration"));
            long deadline = System.currentTimeMillis() + 5000;
            List<String> errors = new ArrayList<>();
            // The received list is rescanned from scratch every 20 ms until two error logs arrive
            // or 5 s pass, which is why errors is cleared on each round.
            while (errors.size() < 2 && System.currentTimeMillis() < deadline) {
                errors.clear();
                for (String[] r : server.received()) {
                    if (r[0].equals("/ums/postErrorLog")) {
                        errors.add(r[1]);
                    }
                }
                Thread.sleep(20);
            }
            // The error logs are expected in call order: onError first, then uploadErrorMessage.
            assertTrue(errors.get(0).contains("boom"));
            assertTrue(errors.get(1).contains("bad state") && errors.get(1).contains("obnoza-firefly"));
            assertNotEquals(BehavioralStatistics.DEBUG_URL, UmsConstants.urlPrefix);
        } finally {
            server.stop();
        }
    }

    @Test
    public void autoExitFinishesActivitiesAndServicesAfterBackground() throws Exception {
        AppManager.getInstance(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 1, new String[]{app.getPackageName()});
        // IMPORTANCE_CACHED reports the app's only process as in the background, which is the
        // state this test expects to arm the exit alarm.
        proc.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(proc));

        ServiceController<CMBCMonitorService> service = Robolectric.buildService(CMBCMonitorService.class)
                .create().startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        long deadline = System.currentTimeMillis() + 5000;
        // The alarm is armed asynchronously after the service starts, so this polls for up to 5 s.
        while (alarms.peekNextScheduledAlarm() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull("exit alarm armed", alarm);
        long delay = alarm.triggerAtTime - System.currentTimeMillis();
        // This checks an alarm set 180000 ms (3 min) ahead. The lower bound of 170000 leaves up to
        // 10 s between arming and this check.
        assertTrue(delay > 170_000 && delay <= 180_000);

        // Firing the PendingIntent directly avoids advancing the clock by 3 minutes. Idling the
        // main looper then runs its handling.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void wakeUpParamsReachTheCheckingScreen() {
        FragmentActivity screen = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<Object[]> calls = new ArrayList<>();
        FfWakeUpManager wake = FfWakeUpManager.getInstance();
        Uri link = Uri.parse("obnoza://open?page=transfer");
        // The first check has only a URI (TYPE_URL), and the second has only extras (TYPE_APP).
        // After clearAppWakeUpInfo the third check must not call back, so there are 2 calls in
        // total.
        wake.setAppWakeUpParam(link, null);
        wake.appWakeUpCheck(screen, (type, uri, bundle) -> calls.add(new Object[]{type, uri, bundle}));
        Bundle extras = new Bundle();
        extras.putString("from", "partner");
        wake.setAppWakeUpParam(null, extras);
        wake.appWakeUpCheck(screen, (type, uri, bundle) -> calls.add(new Object[]{type, uri, bundle}));
        wake.clearAppWakeUpInfo();
        wake.appWakeUpCheck(screen, (type, uri, bundle) -> calls.add(new Object[]{type, uri, bundle}));

        assertEquals(2, calls.size());
        assertEquals(AppWakeUpType.TYPE_URL, calls.get(0)[0]);
        assertEquals(link, calls.get(0)[1]);
        assertEquals(AppWakeUpType.TYPE_APP, calls.get(1)[0]);
        assertEquals("partner", ((Bundle) calls.get(1)[2]).getString("from"));
    }

    @Test
    public void networkSettingsDownloadTypeAndJumpWebData() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // On a connected mobile network, downloads are refused by default. Only Wi-Fi passes
        // isDownloadNetworkTypeValid.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertFalse("wifi only by default", AppManager.getInstance(app).isDownloadNetworkTypeValid());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(AppManager.getInstance(app).isDownloadNetworkTypeValid());

        // sNetworkType is static and resetSingletons does not touch it, so it stays INTERNATIONAL
        // after this test.
        AppConfigManager.sNetworkType = NetworkConfig.NET_TYPE_SM;
        assertTrue(AppConfigManager.isNetworkSmMode());
        AppConfigManager.sNetworkType = NetworkConfig.NET_TYPE_INTERNATIONAL;
        assertFalse(AppConfigManager.isNetworkSmMode());

        JumpWebData data = new JumpWebData();
        data.title = "Rates";
        data.titleFlag = true;
        data.url = "http://127.0.0.1/rates.html";
        data.loginFlag = "1";
        // Robolectric records the started intent instead of launching it, and
        // getNextStartedActivity returns that recorded intent.
        RemoteUiJump.gotoWebviewActivity(app, data);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), started.getComponent().getClassName());
        // The data travels as a Parcelable under "jump_web_data", and each field must survive the
        // trip.
        JumpWebData got = started.getParcelableExtra("jump_web_data");
        assertEquals("Rates", got.title);
        assertTrue(got.titleFlag);
        assertEquals("http://127.0.0.1/rates.html", got.url);
        assertEquals("1", got.loginFlag);
    }
}
