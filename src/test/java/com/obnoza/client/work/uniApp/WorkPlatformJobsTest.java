package com.obnoza.client.work.uniApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import appbackend.AppBackend;
import appbackend.MicroAppRoutes;

import com.obnoza.client.net.retrofit.interceptors.ServiceUrlReIntercept;
import com.obnoza.client.utils.sharedPreferences.SPUtil;
import com.obnoza.client.work.bdOcr.CameraActivity;
import com.obnoza.client.work.main.MainActivity;
import com.obnoza.client.work.user.UserDataManager;
import com.obnoza.client.work.user.mine.versionUpdate.VersionUpdateActivity;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipInputStream;

import io.dcloud.feature.sdk.DCUniMPJSCallback;
import io.dcloud.feature.sdk.DCUniMPSDK;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.Screen;

/** The work platform, starting mini-programs, their events, OCR and the app upgrade, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class WorkPlatformJobsTest {
    private static final String RECEIVE = "__UNI__EB9EDBA";
    private static final String COLLECT = "__UNI__C9020CC";

    private AppBackend backend;
    private MicroAppRoutes microApps;
    private Screen screen;
    /**
     * The list of started mini-programs is read through this SDK object, so it is kept for the
     * whole test.
     */
    private final DCUniMPSDK sdk = DCUniMPSDK.getInstance();
    private List<String> started;

    @Before
    public void setUp() throws Exception {
        // No roles field, so the user gets ROLE_USER only; the work-platform listing test depends
        // on that.
        backend = new AppBackend(0, Arrays.asList("testuser:test123456:张三:13800000000"));
        microApps = backend.route(MicroAppRoutes.class);
        // Must be set before the launcher starts, so the app's first request already goes to this
        // backend's free port.
        SPUtil.putString(ServiceUrlReIntercept.SP_KEY_SERVICE_URL, backend.url());
        // Clears any saved login so the launcher starts at the password login screen.
        UserDataManager.getIns().saveLoginData(null);
        screen = Screen.launcher();
        screen.type("et_login_pwd", "test123456").click("tv_login_get_verify");
        // The code request is asynchronous; the code exists only once the server has issued it.
        assertTrue(screen.until(() -> backend.lastCode() != null));
        screen.type("et_login_verify", backend.lastCode()).click("cb_login_protocol").click("btn_login_login");
        assertTrue(screen.until(() -> screen.activity() instanceof MainActivity));
        // Cleared so the counts in each test start at zero, after the login above.
        started = sdk.startedApps;
        started.clear();
    }

    @After
    public void tearDown() throws Exception {
        screen.camera(null).close();
        backend.stop();
    }

    @Test
    public void workPlatformListsTheMicroAppsOfTheUsersRolesWithTheirIcons() {
        assertTrue(screen.until(() -> screen.texts().contains("收件")));
        List<String> texts = screen.texts();
        // The header, the section title, then the user's apps in listing order.
        assertEquals(Arrays.asList("工作平台", "业务办理", "收件", "文件采集"), texts.subList(0, 4));
        // This user has only ROLE_USER, so an app for ROLE_MANAGER must not be listed.
        assertFalse("ROLE_MANAGER's app", texts.contains("审批"));
        for (String item : new String[] {"iv_work_platform_item_logo@1", "iv_work_platform_item_logo@2"}) {
            ImageView logo = (ImageView) screen.view(item);
            // Icons load asynchronously, so wait for a bitmap before checking its size.
            assertTrue(screen.until(() -> logo.getDrawable() instanceof BitmapDrawable));
            assertEquals(96, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
        }
    }

    @Test
    public void startingAMiniProgramInstallsItsNewerPackageFirst() throws Exception {
        // Recorded as appid|start page|extra JSON; this item opens fileIn and asks for the page to
        // close at once.
        String startRecord = RECEIVE + "|pages/fileIn/fileIn|{\"isImmediateClosePage\":true}";
        // first start: nothing installed, the package comes slowly (the callback must outlive a garbage collection)
        microApps.fileDelayMs = 500;
        screen.click("ll_work_platform_item@1").answerPermissions(true);
        System.gc();
        assertTrue(screen.until(() -> started.size() == 1));
        assertEquals(startRecord, started.get(0));
        assertEquals("1.0.2", installed(RECEIVE));
        // Every file the server sent is listed, so one entry means exactly one download so far.
        assertEquals(Arrays.asList(MicroAppRoutes.wgtFile(RECEIVE, "1.0.2")), microApps.served);
        microApps.fileDelayMs = 0;

        // same version: no download
        screen.click("ll_work_platform_item@1");
        assertTrue(screen.until(() -> started.size() == 2));
        // Still one served file: the installed version equals the published one, so nothing is
        // fetched.
        assertEquals(1, microApps.served.size());

        // another mini-program at the version the first one has: it has its own version, so it is installed too
        microApps.publishWgt(COLLECT, "1.0.2");
        screen.click("ll_work_platform_item@2");
        assertTrue(screen.until(() -> started.size() == 3));
        assertEquals("1.0.2", installed(COLLECT));

        // a newer version is installed; one the server fails to send leaves the installed one, and it still starts
        microApps.publishWgt(RECEIVE, "1.0.3");
        screen.click("ll_work_platform_item@1");
        assertTrue(screen.until(() -> started.size() == 4));
        assertEquals("1.0.3", installed(RECEIVE));
        microApps.publishWgt(RECEIVE, "1.0.4");
        // The listing now announces 1.0.4, but its file is gone, so the download fails.
        microApps.removeFile(MicroAppRoutes.wgtFile(RECEIVE, "1.0.4"));
        screen.click("ll_work_platform_item@1");
        assertTrue(screen.until(() -> started.size() == 5));
        assertEquals(startRecord, started.get(4));
        // The failed download keeps 1.0.3 installed, and the start still goes ahead.
        assertEquals("1.0.3", installed(RECEIVE));

        // an item without a start page opens the mini-program at its own first page
        UniAppSDKManager.getIns().startApp(new UniAppStartParam((FragmentActivity) screen.activity(), COLLECT));
        assertTrue(screen.until(() -> started.size() == 6));
        // With no page and no extra, both parts are recorded as null.
        assertEquals(COLLECT + "|null|null", started.get(5));
    }

    /** The version in the manifest.json of the mini-program's run path. */
    private String installed(String appid) throws Exception {
        byte[] manifest = Files.readAllBytes(new File(sdk.runPath(appid), "manifest.json").toPath());
        return new JSONObject(new String(manifest, StandardCharsets.UTF_8)).getJSONObject("version").getString("name");
    }

    @Test
    public void miniProgramEventsGetTheTokensAndOpenOcrAfterThePermissionCheck() throws Exception {
        DCUniMPJSCallback login = screen.event("loginInfo");
        JSONObject tokens = new JSONObject((String) login.result);
        assertEquals(UserDataManager.getIns().getLoginData().getAccess_token(), tokens.getString("accessToken"));
        assertEquals(UserDataManager.getIns().getLoginData().getRefresh_token(), tokens.getString("refreshToken"));

        screen.event("baidu-ocr-bank-card");
        screen.answerPermissions(false);
        assertEquals("请允许权限后继续！", screen.toast());
        assertEquals(MainActivity.class, screen.activity().getClass());
        screen.event("baidu-ocr-vehicle-certificate");
        screen.answerPermissions(true);
        assertEquals(CameraActivity.class, screen.activity().getClass());
        assertEquals("certificate", screen.activity().getIntent().getStringExtra("EXTRA_TASK_TYPE"));
    }

    @Test
    public void ocrTakesThePictureAndEndsAtTheRefusedLicenceWithTheErrorToTheMiniProgram() throws Exception {
        DCUniMPJSCallback ocr = screen.event("baidu-ocr-id-card-front");
        screen.answerPermissions(true);
        assertEquals(CameraActivity.class, screen.activity().getClass());
        // The taken picture goes to the OCR, which answers with a licence error; waitSeconds gives
        // the asynchronous reply time to reach the mini-program.
        screen.camera(new File("stubs/host/host/app/qr-sample.png")).click("btn_camera_take").waitSeconds(0.5);
        JSONObject result = new JSONObject((String) ocr.result);
        assertEquals("fail", result.getString("status"));
        assertTrue(result.getJSONObject("data").getString("error_msg").contains("aip.license"));
        assertTrue(screen.toast().startsWith("识别失败："));
        assertEquals(MainActivity.class, screen.activity().getClass());
    }

    @Test
    public void appUpgradeDownloadsADifferentVersionAndAsksToInstallIt() throws Exception {
        screen.click("ll_main_tab_fourth").click("ll_tab_mine_version_upgrade").answerPermissions(true);
        assertEquals(VersionUpdateActivity.class, screen.activity().getClass());
        assertEquals("当前版本 v1.0.0", screen.text("tv_version_update_current"));
        // The download is asynchronous; the install intent is the sign that it finished.
        assertTrue(screen.until(() -> !screen.otherIntents.isEmpty()));
        Intent install = screen.otherIntents.get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Without the read grant the installer could not open the file provider's content Uri.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = install.getData();
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "myzj.apk");
        // external_cache in the Uri is the app's external cache dir, where the APK was written.
        assertEquals("content://com.obnoza.client.fileProvider/external_cache/myzj.apk", uri.toString());
        try (ZipInputStream apk = new ZipInputStream(new FileInputStream(file))) {
            // An APK is a zip; its manifest carries versionName 1.1.0, which differs from the
            // current 1.0.0.
            assertEquals("AndroidManifest.xml", apk.getNextEntry().getName());
            assertTrue(new String(apk.readAllBytes(), StandardCharsets.UTF_8).contains("versionName=\"1.1.0\""));
        }

        // the same version as the app's: nothing to do; a release whose file the server fails to send: no install
        microApps.publishApk("1.0.0", "");
        // Nothing is expected to appear here, so wait a fixed time instead of a condition.
        screen.back().click("ll_tab_mine_version_upgrade").settle(1000);
        microApps.publishApk("1.2.0", "");
        microApps.removeFile(MicroAppRoutes.apkFile("1.2.0"));
        screen.back().click("ll_tab_mine_version_upgrade").settle(1000);
        // Still one install intent and one served file: the same version is not fetched, and the
        // missing 1.2.0 file leads to no install.
        assertEquals(1, screen.otherIntents.size());
        assertEquals(1, microApps.served.size());
    }
}
