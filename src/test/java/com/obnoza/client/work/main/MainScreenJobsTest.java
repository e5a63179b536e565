package com.obnoza.client.work.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.TextView;

import appbackend.AppBackend;

import com.obnoza.client.BuildConfig;
import com.obnoza.client.R;
import com.obnoza.client.bean.user.account.AccountBean;
import com.obnoza.client.net.function.user.UserAPIHelper;
import com.obnoza.client.net.retrofit.interceptors.ServiceUrlReIntercept;
import com.obnoza.client.utils.sharedPreferences.SPUtil;
import com.obnoza.client.work.firstPage.message.MessageActivity;
import com.obnoza.client.work.main.tabHome.TabHomeFragt;
import com.obnoza.client.work.main.tabMine.TabMineFragt;
import com.obnoza.client.work.main.tabWaitDone.TabWaitDoneFragt;
import com.obnoza.client.work.main.tabWorkPlatform.TabWorkPlatformFragt;
import com.obnoza.client.work.uniApp.UniAppConstant;
import com.obnoza.client.work.user.UserDataManager;
import com.obnoza.client.work.user.login.LoginActivity;
import com.obnoza.client.work.user.mine.YsActivity;
import com.obnoza.client.work.user.mine.safeSetting.SafeSettingActivity;
import com.obnoza.client.work.user.mine.versionUpdate.VersionUpdateActivity;
import com.obnoza.client.work.zxing.ScanQRCodeActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import io.dcloud.feature.sdk.DCUniMPJSCallback;
import io.dcloud.feature.sdk.DCUniMPSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit2.HttpException;
import rx.Subscriber;
import start.Screen;

/** The main screen's jobs, from the launcher through login, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {
    /** What the QR code in the sample picture of the stand-in camera says. */
    private static final File QR_SAMPLE = new File("stubs/host/host/app/qr-sample.png");
    /**
     * The text the scanner must show when the sample picture is decoded.
     */
    private static final String QR_TEXT = "obnoza:demo/0001";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private AppBackend backend;
    private Screen screen;

    @Before
    public void setUp() throws Exception {
        // The user entry gives the login name, password, display name and phone that the tests
        // below log in with and expect.
        backend = new AppBackend(0, Arrays.asList("testuser:test123456:张三:13800000000"));
        // Points the app at this backend and drops any saved login, so the launcher opens on
        // login.
        SPUtil.putString(ServiceUrlReIntercept.SP_KEY_SERVICE_URL, backend.url());
        UserDataManager.getIns().saveLoginData(null);
        screen = Screen.launcher();
    }

    @After
    public void tearDown() throws Exception {
        // Clears the camera picture and closes the screen before the backend stops.
        screen.camera(null).close();
        backend.stop();
    }

    private void login() {
        // The code is issued by the backend, so wait until it has one before typing it. The
        // agreement box must be ticked or login stays disabled.
        screen.type("et_login_pwd", "test123456").click("tv_login_get_verify");
        assertTrue(screen.until(() -> backend.lastCode() != null));
        screen.type("et_login_verify", backend.lastCode()).click("cb_login_protocol").click("btn_login_login");
        assertTrue(screen.until(() -> screen.activity() instanceof MainActivity));
    }

    @Test
    public void tabsSwitchFragmentsIconsAndColours() {
        login();
        String[] tabs = {"first", "second", "third", "fourth"};
        Class<?>[] fragments = {TabHomeFragt.class, TabWaitDoneFragt.class, TabWorkPlatformFragt.class, TabMineFragt.class};
        int[][] icons = {{R.drawable.ic_main_tab_normal_home, R.drawable.ic_main_tab_selected_home},
                {R.drawable.ic_main_tab_normal_wait_done, R.drawable.ic_main_tab_selected_wait_done},
                {R.drawable.home_page_no, R.drawable.home_page}, {R.drawable.my, R.drawable.my_check}};
        Resources res = screen.activity().getResources();
        // Step 0 only checks the state right after login, with the third tab selected. The rest
        // visit every tab and end on the third again, so each one is seen both selected and
        // unselected.
        int[] order = {2, 0, 1, 3, 2};
        for (int step = 0; step < order.length; step++) {
            int selected = order[step];
            if (step > 0) {
                screen.click("ll_main_tab_" + tabs[selected]);
            }
            for (int i = 0; i < 4; i++) {
                Fragment f = ((MainActivity) screen.activity()).getSupportFragmentManager().findFragmentByTag(fragments[i].getSimpleName());
                // Only the selected tab's fragment is shown. The icon pairs are normal at index 0
                // and selected at index 1.
                assertEquals(tabs[i], i == selected, !f.isHidden());
                ImageView icon = (ImageView) screen.view("iv_main_tab_" + tabs[i]);
                assertEquals(res.getDrawable(icons[i][i == selected ? 1 : 0]).getConstantState(), icon.getBackground().getConstantState());
                int colour = res.getColor(i == selected ? R.color.c409EFF : R.color.c202A32);
                assertEquals(colour, ((TextView) screen.view("tv_main_tab_" + tabs[i])).getCurrentTextColor());
            }
            // The backend returns no pending items, so this tab shows its empty text.
            if (selected == 1) {
                assertTrue(screen.texts().contains("暂无代办事项"));
            }
        }
        // made again (a configuration change): the restored tabs are used, not four more
        screen.recreate();
        assertEquals(4, ((MainActivity) screen.activity()).getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void homeTickerScrollsAndMessageOpens() {
        login();
        screen.click("ll_main_tab_first");
        // The second ticker line starts empty and holds the next message within 4.5 s.
        assertEquals("This is a text_0", screen.text("tv_msg1"));
        assertEquals("", screen.text("tv_msg2"));
        screen.waitSeconds(4.5);
        assertEquals("This is a text_1", screen.text("tv_msg2"));
        screen.click("rl_tab_home_message");
        assertEquals(MessageActivity.class, screen.activity().getClass());
        screen.back();
        assertEquals(MainActivity.class, screen.activity().getClass());
    }

    @Test
    public void homeScanAsksForTheCameraAndShowsTheDecodedText() throws Exception {
        login();
        // Refusing the camera keeps the user on the main screen with a toast.
        screen.click("ll_main_tab_first").click("iv_tab_home_scan").answerPermissions(false);
        assertEquals("请允许权限后继续！", screen.toast());
        assertEquals(MainActivity.class, screen.activity().getClass());

        screen.click("iv_tab_home_scan").answerPermissions(true);
        assertEquals(ScanQRCodeActivity.class, screen.activity().getClass());
        // An all-black 200x200 picture has no code, so the prompt stays.
        File blank = tmp.newFile("blank.png");
        ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", blank);
        screen.camera(blank).waitSeconds(0.5);
        assertEquals("将二维码对准摄像头，即可自动扫描", screen.text("tv_scan_result"));
        screen.camera(QR_SAMPLE).waitSeconds(0.5);
        assertEquals(QR_TEXT, screen.text("tv_scan_result"));
    }

    @Test
    public void uniAppScanHandsTheTextToTheMiniProgram() throws Exception {
        login();
        // Granted ahead of time so no prompt interrupts the mini-program's request. After a
        // decode, the scanner closes and hands the text to the callback.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        DCUniMPJSCallback callback = new DCUniMPJSCallback();
        DCUniMPSDK.getInstance().sendUniMPEvent(UniAppConstant.EVENT_FROM_UNI_SCAN, null, callback);
        screen.settle(100);
        assertEquals(ScanQRCodeActivity.class, screen.activity().getClass());
        screen.camera(QR_SAMPLE).waitSeconds(0.5);
        assertEquals(MainActivity.class, screen.activity().getClass());
        assertEquals(QR_TEXT, callback.result);
    }

    @Test
    public void mineTabShowsAccountVersionAndOpensItsEntries() {
        login();
        screen.click("ll_main_tab_fourth");
        // The name arrives from the account call, so wait for the greeting.
        assertTrue(screen.until(() -> "张三，您好！".equals(screen.text("tv_tab_mine_user_name"))));
        assertEquals("13800000000", screen.text("tv_tab_mine_user_phone"));
        assertEquals("v" + BuildConfig.VERSION_NAME, screen.text("tv_tab_mine_version"));
        assertEquals("张三", UserDataManager.getIns().getAccountBean().getName());

        screen.click("ll_tab_mine_zc");
        assertEquals(YsActivity.class, screen.activity().getClass());
        assertTrue(screen.text("tv_ys").startsWith("隐私政策"));
        // Back returns to the main screen so the next entry can be opened.
        screen.back().click("ll_tab_mine_safe_setting");
        assertEquals(SafeSettingActivity.class, screen.activity().getClass());
        screen.back().click("ll_tab_mine_version_upgrade");
        assertEquals(VersionUpdateActivity.class, screen.activity().getClass());
    }

    @Test
    public void logoutClearsTheLoginAndLaterCallsAreRefused() {
        login();
        MainActivity main = (MainActivity) screen.activity();
        // Logout must finish the main screen, clear the stored login and name, and leave the old
        // token refused with 401.
        screen.click("ll_main_tab_fourth").click("btn_tab_mine_login_out");
        assertEquals(LoginActivity.class, screen.activity().getClass());
        assertTrue(main.isFinishing());
        assertNull(UserDataManager.getIns().getLoginData());
        assertEquals("", UserDataManager.getIns().getLoginParam().username);
        assertEquals(401, ((HttpException) account()).code());
    }

    @Test
    public void expiredTokenTakesTheUserBackToLogin() {
        login();
        MainActivity main = (MainActivity) screen.activity();
        assertTrue(account() instanceof AccountBean);
        // With a zero token life, the account call behind the mine tab fails and sends the user to
        // login marked as a timeout.
        backend.tokenSeconds = 0;
        screen.click("ll_main_tab_fourth");
        assertTrue(screen.until(() -> screen.activity() instanceof LoginActivity));
        assertTrue(screen.activity().getIntent().getBooleanExtra("EXTRA_IS_FROM_LOGIN_TIME_OUT", false));
        assertTrue(main.isFinishing());
        // Restored so the second login gets a token that lasts.
        backend.tokenSeconds = 1799;
        login();
    }

    /** The app's own account call: the account, or the error. */
    private Object account() {
        // Holds either the AccountBean or the error. Wait until one arrives.
        AtomicReference<Object> result = new AtomicReference<>();
        UserAPIHelper.getIns().getAccountData(new Subscriber<AccountBean>() {
            public void onCompleted() {}
            public void onError(Throwable e) { result.set(e); }
            public void onNext(AccountBean a) { result.set(a); }
        });
        assertTrue(screen.until(() -> result.get() != null));
        return result.get();
    }
}
