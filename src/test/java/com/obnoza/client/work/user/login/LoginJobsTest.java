package com.obnoza.client.work.user.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import appbackend.AppBackend;

import com.obnoza.client.bean.user.account.AccountBean;
import com.obnoza.client.bean.user.login.LoginParam;
import com.obnoza.client.net.function.user.UserAPIHelper;
import com.obnoza.client.net.retrofit.interceptors.ServiceUrlReIntercept;
import com.obnoza.client.utils.sharedPreferences.SPUtil;
import com.obnoza.client.work.main.MainActivity;
import com.obnoza.client.work.user.UserDataManager;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.HttpException;
import rx.Subscriber;
import start.Screen;

/** The login jobs from the launcher, through the real fragments, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    private AppBackend backend;
    private Screen screen;

    @Before
    public void setUp() throws Exception {
        // The password is kept as its SHA-256 hex, so the app must send it hashed.
        backend = new AppBackend(0, Arrays.asList("testuser:test123456:张三:13800000000"));
        SPUtil.putString(ServiceUrlReIntercept.SP_KEY_SERVICE_URL, backend.url());
        UserDataManager.getIns().saveLoginData(null);
        screen = Screen.launcher();
    }

    @After
    public void tearDown() {
        screen.close();
        backend.stop();
    }

    /** Password + code: get code (countdown), type the code the server printed, tick the protocol box. */
    private void passwordAndCode(String password) {
        screen.type("et_login_pwd", password).click("tv_login_get_verify");
        assertTrue(screen.until(() -> backend.lastCode() != null));
        // After 1.5 s the 60-second-style countdown reads in the fifties, for example (58S), which
        // the pattern below matches.
        screen.waitSeconds(1.5);
        assertTrue(screen.text("tv_login_get_verify").matches("\\(5\\dS\\)"));
        assertFalse(screen.view("tv_login_get_verify").isEnabled());
        screen.type("et_login_verify", backend.lastCode());
        assertFalse("login needs the protocol box", screen.view("btn_login_login").isClickable());
        // Tick then untick: the button must go back to not clickable.
        screen.click("cb_login_protocol").click("cb_login_protocol");
        assertFalse("unticked again", screen.view("btn_login_login").isClickable());
        screen.click("cb_login_protocol");
    }

    @Test
    public void passwordAndSmsCodeLoginOpensMainAndSavesCredentials() {
        passwordAndCode("test123456");
        screen.click("btn_login_login");
        assertTrue(screen.until(() -> screen.activity() instanceof MainActivity));
        LoginParam saved = UserDataManager.getIns().getLoginParam();
        assertEquals("testuser", saved.username);
        // The saved password is the SHA-256 hex of the typed one, never the plain text.
        assertEquals(AppBackend.sha256("test123456"), saved.password);
    }

    @Test
    public void passwordLoginRefusesWhatTheCodeChecks() {
        screen.type("et_login_username", "").click("tv_login_get_verify");
        assertEquals("请输入登录账号！", screen.toast());
        screen.type("et_login_username", "testuser").click("tv_login_get_verify");
        assertEquals("请输入密码！", screen.toast());
        screen.type("et_login_pwd", "12345").click("tv_login_get_verify");
        assertEquals("密码长度不少于6位！", screen.toast());
        screen.type("et_login_pwd", "wrong-password").click("tv_login_get_verify");
        // A wrong password gets no code, so lastCode stays null.
        assertTrue(screen.until(() -> "获取手机验证码失败！".equals(screen.toast())));
        assertEquals(null, backend.lastCode());

        passwordAndCode("test123456");
        String code = backend.lastCode();
        // Any code that differs from the real one; 000001 when the real one happens to be 000000.
        screen.type("et_login_verify", "000000".equals(code) ? "000001" : "000000").click("btn_login_login");
        assertTrue(screen.until(() -> "登录验证失败！".equals(screen.toast())));
        // The refused attempt does not use up the real code, so it still logs in.
        screen.type("et_login_verify", code).click("btn_login_login");
        assertTrue(screen.until(() -> screen.activity() instanceof MainActivity));
    }

    @Test
    public void smsCodeOnlyLogin() {
        screen.click("ll_username_pwd_change_method").click("ll_dialog_verify_login");
        screen.type("et_verify_login_phone", "13800000000").click("tv_verify_login_get_code");
        assertTrue(screen.until(() -> backend.lastCode() != null));
        screen.type("et_verify_login_code", backend.lastCode()).click("btn_verify_login");
        assertTrue(screen.until(() -> screen.activity() instanceof MainActivity));
    }

    @Test
    public void loginMethodDialogSwitchesBothWays() {
        screen.click("ll_username_pwd_change_method");
        assertTrue(screen.texts().containsAll(Arrays.asList("选择登录方式", "验证码登录", "取消")));
        assertFalse(screen.texts().contains("密码登录"));
        screen.click("ll_dialog_verify_login");
        assertEquals("[请输入手机号]", screen.texts().get(1));
        screen.click("ll_verify_change_method");
        assertTrue(screen.texts().contains("密码登录"));
        screen.click("ll_dialog_password_login");
        assertEquals("欢迎登录", screen.texts().get(0));
    }

    @Test
    public void protocolTextOpensTheAgreement() {
        screen.click("tvProtocol");
        assertEquals(PreviewCreditContractActivity.class, screen.activity().getClass());
        assertTrue(screen.text("tv_agreement").startsWith("示例服务隐私协议"));
    }

    @Test
    public void afterLoginRequestsCarryTheTokenCookie() {
        // Before login there is no access_token cookie, so the account call fails with 401.
        assertEquals(401, ((HttpException) account()).code());
        passwordAndCode("test123456");
        screen.click("btn_login_login");
        assertTrue(screen.until(() -> screen.activity() instanceof MainActivity));
        assertEquals("张三", ((AccountBean) account()).getName());
    }

    /** The app's own account call: the account, or the error. */
    private Object account() {
        // The subscriber runs on another thread; it holds either the account or the error, and the
        // test waits until one is set.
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
