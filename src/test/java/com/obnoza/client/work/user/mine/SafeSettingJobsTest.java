package com.obnoza.client.work.user.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;

import appbackend.AppBackend;

import com.obnoza.client.R;
import com.obnoza.client.bean.user.login.LoginData;
import com.obnoza.client.bean.user.login.LoginParam;
import com.obnoza.client.net.function.user.UserAPIHelper;
import com.obnoza.client.net.retrofit.interceptors.ServiceUrlReIntercept;
import com.obnoza.client.utils.sharedPreferences.SPUtil;
import com.obnoza.client.work.main.MainActivity;
import com.obnoza.client.work.user.UserDataManager;
import com.obnoza.client.work.user.login.LoginActivity;
import com.obnoza.client.work.user.mine.modifyPwd.ModifyPwdActivity;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import rx.Subscriber;
import start.Screen;

/** Safe settings (fingerprint on/off, change password) and fingerprint login, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SafeSettingJobsTest {
    private static final String NEW_PWD = "abc123!";
    private AppBackend backend;
    private Screen screen;

    @Before
    public void setUp() throws Exception {
        backend = new AppBackend(0, Arrays.asList("testuser:test123456:张三:13800000000"));
        SPUtil.putString(ServiceUrlReIntercept.SP_KEY_SERVICE_URL, backend.url());
        UserDataManager.getIns().saveLoginData(null);
        // The account is cleared too, so the greeting waited for in login() comes from this login.
        UserDataManager.getIns().setAccountBean(null);
    }

    @After
    public void tearDown() {
        // screen stays null when a test fails before launching.
        if (screen != null) {
            screen.close();
        }
        backend.stop();
    }

    /** Password + code login from the login screen shown, up to the main screen. */
    private void login() {
        screen.type("et_login_pwd", "test123456").click("tv_login_get_verify");
        assertTrue(screen.until(() -> backend.lastCode() != null));
        screen.type("et_login_verify", backend.lastCode()).click("cb_login_protocol").click("btn_login_login");
        assertTrue(screen.until(() -> screen.activity() instanceof MainActivity));
        screen.click("ll_main_tab_fourth");
        assertTrue(screen.until(() -> "张三，您好！".equals(screen.text("tv_tab_mine_user_name"))));
    }

    private void loginToSafeSettings() {
        screen = Screen.launcher();
        login();
        screen.click("ll_tab_mine_safe_setting");
    }

    @Test
    public void safeSettingsTurnFingerprintLoginOnAfterARecognisedFingerAndOff() {
        loginToSafeSettings();
        screen.click("ll_safe_setting_fingerprint");
        // Before Screen.fingerprintDevice() the device has no usable fingerprint, so turning it on
        // is refused.
        assertEquals("设备不支持指纹识别，或未录入指纹、未设置锁屏密码", screen.toast());
        assertFalse(UserDataManager.getIns().getFingerprintStatus());

        Screen.fingerprintDevice();
        screen.click("ll_safe_setting_fingerprint");
        assertEquals("请验证指纹", screen.toast());
        // A failed finger leaves the setting off and the box unticked.
        screen.finger(false);
        assertFalse(UserDataManager.getIns().getFingerprintStatus());
        assertTrue(screen.texts().contains("[ ]"));
        screen.finger(true);
        assertTrue(UserDataManager.getIns().getFingerprintStatus());
        assertTrue(screen.texts().contains("[x]"));

        screen.click("ll_safe_setting_fingerprint");
        assertFalse(UserDataManager.getIns().getFingerprintStatus());
        assertTrue(screen.texts().contains("[ ]"));
        screen.click("ll_safe_setting_fingerprint").finger(true);
        // With fingerprint login on, the next start opens the fingerprint screen showing the saved
        // username.
        screen.restart();
        assertEquals("testuser", screen.text("tv_login_fingerprint_username"));
    }

    @Test
    public void changePasswordSavesTheNewOneAndLoginFollowsIt() {
        loginToSafeSettings();
        screen.click("ll_safe_setting_modify_pwd");
        assertEquals(ModifyPwdActivity.class, screen.activity().getClass());
        // The name is masked after its first character: 张三 shows as 张*.
        assertEquals("张*", screen.text("tv_modify_pwd_username"));
        screen.type("et_modify_pwd", "abcdefg");
        // abcdefg is letters only and lights just the first bar; the other two stay grey.
        assertEquals(Arrays.asList(R.color.cF19A9A, R.color.cD5D5D5, R.color.cD5D5D5), bars());
        screen.type("et_modify_pwd", NEW_PWD);
        // abc123! has letters, digits and a symbol, which lights all three bars.
        assertEquals(Arrays.asList(R.color.cF19A9A, R.color.cDE4949, R.color.cD30000), bars());
        screen.click("iv_modify_pwd_open_status");
        // The eye icon shows the password as plain text.
        assertTrue(screen.texts().contains("[" + NEW_PWD + "]"));

        screen.click("btn_modify_pwd_save");
        assertTrue(screen.until(() -> screen.texts().contains("密码修改成功")));
        assertEquals(AppBackend.sha256(NEW_PWD), UserDataManager.getIns().getLoginPassword());
        // After the change the old password is refused and the new one accepted.
        assertTrue(login("test123456") instanceof Throwable);
        assertTrue(login(NEW_PWD) instanceof LoginData);
    }

    @Test
    public void changePasswordRefusesWhatTheCodeChecksAndAWrongCurrentPassword() {
        loginToSafeSettings();
        screen.click("ll_safe_setting_modify_pwd");
        screen.click("btn_modify_pwd_save");
        assertEquals("新密码不能为空！", screen.toast());
        screen.type("et_modify_pwd", "abc12").click("btn_modify_pwd_save");
        assertEquals("密码长度不少于6位！", screen.toast());
        // 17 letters and digits pass the length check but fail the format check.
        screen.type("et_modify_pwd", "abcdefgh12345678x").click("btn_modify_pwd_save");
        assertEquals("密码格式不符合要求，请重新填写！", screen.toast());
        screen.type("et_modify_pwd", "abcdefgh").click("btn_modify_pwd_save").settle(500);
        // abcdefg is too weak, so no request goes out and no progress dialog is shown.
        assertNull("too weak: nothing is sent", ShadowDialog.getLatestDialog());

        String stale = AppBackend.sha256("changed-elsewhere1");
        // The saved password is sent as currentPassword; a stale one is refused by the server.
        UserDataManager.getIns().savePassword(stale);
        screen.type("et_modify_pwd", NEW_PWD).click("btn_modify_pwd_save");
        assertTrue(screen.until(() -> screen.texts().contains("密码修改失败")));
        // A refused change keeps the saved password and leaves the server's password as it was.
        assertEquals(stale, UserDataManager.getIns().getLoginPassword());
        assertTrue(login("test123456") instanceof LoginData);
    }

    @Test
    public void fingerprintLoginAtTheNextStartAndOffAfterLogout() {
        Screen.fingerprintDevice();
        // Credentials and the fingerprint flag are saved as a previous session would leave them.
        LoginParam saved = new LoginParam();
        saved.username = "testuser";
        saved.password = AppBackend.sha256("test123456");
        UserDataManager.getIns().saveUserNamePwd(saved);
        UserDataManager.getIns().saveFingerprintStatus(true);

        screen = Screen.launcher();
        assertEquals("testuser", screen.text("tv_login_fingerprint_username"));
        // A failed finger stays on the login activity; nothing appears, so wait a fixed time.
        screen.click("iv_login_fingerprint").finger(false).settle(500);
        assertEquals(LoginActivity.class, screen.activity().getClass());
        screen.finger(true);
        assertTrue(screen.until(() -> screen.activity() instanceof MainActivity));

        // Logging out turns fingerprint login off, so after a new login and a restart the password
        // screen shows.
        screen.click("ll_main_tab_fourth").click("btn_tab_mine_login_out");
        login();
        screen.restart();
        assertEquals("logout turned fingerprint login off", "欢迎登录", screen.texts().get(0));
    }

    @Test
    public void fingerprintScreenSwitchesToPasswordLogin() {
        // The password is never checked here, because the test only switches the login method.
        UserDataManager.getIns().saveUserNamePwd(new LoginParam() {{ username = "testuser"; password = "x"; }});
        UserDataManager.getIns().saveFingerprintStatus(true);
        screen = Screen.launcher();
        screen.click("ll_fingerprint_change_method");
        assertTrue(screen.texts().containsAll(Arrays.asList("验证码登录", "密码登录")));
        screen.click("ll_dialog_password_login");
        assertEquals("欢迎登录", screen.texts().get(0));
    }

    /** The colours of the three strength bars. */
    private java.util.List<Integer> bars() {
        java.util.List<Integer> out = new java.util.ArrayList<>();
        for (String id : new String[] {"tv_modify_pwd_strength_low", "tv_modify_pwd_strength_middle", "tv_modify_pwd_strength_height"}) {
            // Each bar's background colour is mapped back to its resource; a colour that matches
            // none adds nothing, so the list comes out shorter and the comparison fails.
            int color = ((ColorDrawable) screen.view(id).getBackground()).getColor();
            for (int res : new int[] {R.color.cF19A9A, R.color.cDE4949, R.color.cD30000, R.color.cD5D5D5}) {
                if (screen.activity().getResources().getColor(res) == color) {
                    out.add(res);
                }
            }
        }
        return out;
    }

    /** The app's own password login call (POST /auth/login): the login data, or the error. */
    private Object login(String password) {
        LoginParam p = new LoginParam();
        p.username = "testuser";
        // Hashed as the app does before sending, since the server keeps SHA-256 hex.
        p.password = AppBackend.sha256(password);
        AtomicReference<Object> result = new AtomicReference<>();
        UserAPIHelper.getIns().login(p, new Subscriber<LoginData>() {
            public void onCompleted() {}
            public void onError(Throwable e) { result.set(e); }
            public void onNext(LoginData d) { result.set(d); }
        });
        assertTrue(screen.until(() -> result.get() != null));
        return result.get();
    }
}
