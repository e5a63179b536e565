/*
 * Hosts the login screens as fragments in a single container. The first screen is the fingerprint
 * screen when fingerprint login was enabled, otherwise the username/password screen. A screen
 * requested by a SwitchLoginFragmentEvent is created and added the first time it is needed. After
 * that it is kept and toggled with hide/show instead of being replaced. mCurrFragmentShow records
 * the visible fragment, and that fragment is hidden on the next switch. The timeout flag read from
 * the launching intent is passed to every fragment this activity creates.
 */
package com.obnoza.client.work.user.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.jaeger.library.StatusBarUtil;
import com.obnoza.client.R;
import com.obnoza.client.base.BaseActivity;
import com.obnoza.client.work.user.UserDataManager;
import com.obnoza.client.work.user.login.event.SwitchLoginFragmentEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginActivity extends BaseActivity {

    /**
     * Extra key written by show() and read back in init().
     */
    private static final String EXTRA_IS_FROM_LOGIN_TIME_OUT = "EXTRA_IS_FROM_LOGIN_TIME_OUT";

    /**
     * Visible fragment in fl_login_container; assigned in init() and again after each switch.
     */
    private Fragment mCurrFragmentShow;

    /**
     * 指纹登录界面
     */
    private Fragment mFingerprintFragment;

    /**
     * 密码登录界面
     */
    private Fragment mPasswordFragment;

    /**
     * 验证码登录界面
     */
    private Fragment mVerifyFragment;

    /**
     * 界面是否初始时，根据登录超时跳转到本界面
     */
    private boolean mIsFromLoginTimeOut;

    /**
     * Launch helper: the flag travels as an intent extra and reaches each login fragment through
     * its newInstance bundle.
     */
    public static void show(Context context, boolean isFromLoginTimeOut){
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(EXTRA_IS_FROM_LOGIN_TIME_OUT, isFromLoginTimeOut);
        context.startActivity(intent);
    }


    @Override
    protected int getLayoutID() {
        return R.layout.activity_login;
    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    @Override
    protected boolean isRegisterEvent() {
        return true;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        StatusBarUtil.setLightMode(LoginActivity.this);
        Intent intent = getIntent();
        // Falls back to false when the extra is missing, for example when the activity is started
        // without show().
        mIsFromLoginTimeOut = intent.getBooleanExtra(EXTRA_IS_FROM_LOGIN_TIME_OUT, false);

        /**
         * 查看之前是否设置过指纹进行交互
         */
        boolean isOpenFingerprint = UserDataManager.getIns().getFingerprintStatus();
        // Only one fragment field is filled here; the other stays null until the switch handler
        // creates it. Example: with fingerprint enabled, mPasswordFragment is null, so the first
        // 2000 event builds and adds a new password fragment.
        if (isOpenFingerprint) {
            mCurrFragmentShow = mFingerprintFragment = LoginFingerprintFragment.newInstance(mIsFromLoginTimeOut);
        } else {
            mCurrFragmentShow = mPasswordFragment = LoginUserNamePwdFragment.newInstance(mIsFromLoginTimeOut);
        }

        FragmentManager supportFragmentManager = getSupportFragmentManager();
        // The first fragment is added without a back-stack entry, so Back does not remove it from
        // the container.
        supportFragmentManager.beginTransaction()
                .add(R.id.fl_login_container, mCurrFragmentShow)
                .commit();
    }

    /**
     * MAIN thread mode keeps the fragment transaction on the UI thread. Only codes 2000 and 1000
     * are handled; any other code leaves tempFragment null.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSwitchLoginFragmentEvent(SwitchLoginFragmentEvent event) {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();

        Fragment tempFragment = null;
        switch (event.toFragmentType) {
            // 密码登录界面
            case 2000:
                // On the first request the fragment is added in the same transaction that then
                // shows it; later requests reuse the existing instance.
                if (mPasswordFragment == null) {
                    mPasswordFragment = LoginUserNamePwdFragment.newInstance(mIsFromLoginTimeOut);
                    fragmentTransaction.add(R.id.fl_login_container, mPasswordFragment);
                }
                tempFragment = mPasswordFragment;
                break;

            // 验证码登录界面
            case 1000:
                if (mVerifyFragment == null) {
                    mVerifyFragment = LoginVertifyFragment.newInstance(mIsFromLoginTimeOut);
                    fragmentTransaction.add(R.id.fl_login_container, mVerifyFragment);
                }
                tempFragment = mVerifyFragment;
                break;

        }

        // Hiding the old fragment and showing the new one in a single commit makes them switch
        // together. mCurrFragmentShow is updated afterwards so the next event hides the fragment
        // that is actually visible.
        fragmentTransaction.hide(mCurrFragmentShow);
        fragmentTransaction.show(tempFragment);
        fragmentTransaction.commit();
        mCurrFragmentShow = tempFragment;
    }

}
