package com.obnoza.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnoza.client.work.user.login.LoginActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.Screen;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private Screen screen;

    @After
    public void close() {
        screen.close();
    }

    @Test
    public void manifestStartsMyAppAndTheLauncherShowsPasswordLogin() {
        // The launcher intent resolves through the manifest, so the application class and first
        // activity are the ones declared there.
        screen = Screen.launcher();
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
        assertEquals(LoginActivity.class, screen.activity().getClass());
        assertEquals(Arrays.asList("欢迎登录", "[testuser]", "[请输入密码]", "[请输入验证码]", "获取验证码", "[ ]",
                "我已阅读并同意《示例服务隐私协议》和《示例服务隐私协议》", "登录", "切换服务器", "切换登录方式"), screen.texts());
        // Password, code and agreement are still empty here, so login must not be clickable.
        assertFalse("login stays disabled until the form is complete", screen.view("btn_login_login").isClickable());
    }
}
