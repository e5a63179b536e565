package com.obnoza.client.work.user.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obnoza.client.R;
import com.obnoza.client.base.BaseFragment;
import com.obnoza.client.bean.user.login.LoginData;
import com.obnoza.client.bean.user.login.LoginParam2;
import com.obnoza.client.net.function.user.UserAPIHelper;
import com.obnoza.client.net.retrofit.callback.CusNetThrowable;
import com.obnoza.client.net.retrofit.callback.CusSub;
import com.obnoza.client.utils.ToastUtil;
import com.obnoza.client.work.main.MainActivity;
import com.obnoza.client.work.user.UserDataManager;
import com.obnoza.client.work.user.login.helper.LoginHelper;

/**
 * 验证码登录界面：手机号 + 短信验证码
 */
public class LoginVertifyFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Countdown length in seconds before the get-code text can be tapped again.
     */
    private static final int COUNT_DOWN_TOTAL_TIME = 60;

    private EditText mEtPhone;
    private EditText mEtCode;
    private TextView mTvGetCode;

    /**
     * Created in lazyInit on the UI thread, so countdown ticks run there and may touch mTvGetCode.
     */
    private Handler mHandler;
    private Runnable mCountDownRunnable;
    private int mCountDownTime;

    /**
     * The flag travels in the arguments bundle that LoginHelper builds.
     */
    public static LoginVertifyFragment newInstance(boolean isFromLoginTimeOut) {
        Bundle bundle = LoginHelper.getIns().initFgtBundle(isFromLoginTimeOut);
        LoginVertifyFragment fragment = new LoginVertifyFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_login_verify;
    }

    @Override
    protected void lazyInit() {
        // Views are looked up here, not in a binding class. So getView() must already be set when
        // lazyInit runs.
        mHandler = new Handler();
        View root = getView();
        mEtPhone = root.findViewById(R.id.et_verify_login_phone);
        mEtCode = root.findViewById(R.id.et_verify_login_code);
        mTvGetCode = root.findViewById(R.id.tv_verify_login_get_code);
        mTvGetCode.setOnClickListener(this);
        root.findViewById(R.id.btn_verify_login).setOnClickListener(this);
        root.findViewById(R.id.ll_verify_change_method).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_verify_login_get_code:
                getVerifyCode();
                break;

            case R.id.btn_verify_login:
                login();
                break;

            case R.id.ll_verify_change_method:
                DialogLoginHelper.getIns().show(getContext(), DialogLoginHelper.TYPE_CHAGE_METHOD_IN_VERIFY);
                break;
        }
    }

    private void getVerifyCode() {
        String phone = mEtPhone.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.show("请输入手机号！");
            return;
        }
        UserAPIHelper.getIns().getLoginPhoneVerifyCode(phone, new CusSub<Object>() {
            @Override
            public void onSuc(Object o) {
                // Starts at 60. The first tick, one second after success, shows "(59S)". The tick
                // at 60 s shows "(0S)", and the tick at 61 s re-enables the text with the resend
                // label.
                mCountDownTime = COUNT_DOWN_TOTAL_TIME;
                mCountDownRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (mCountDownTime > 0) {
                            mCountDownTime--;
                            mTvGetCode.setText("(" + mCountDownTime + "S)");
                            mTvGetCode.setEnabled(false);
                            mHandler.postDelayed(this, 1000);
                        } else {
                            mTvGetCode.setEnabled(true);
                            mTvGetCode.setText("重新发送");
                        }
                    }
                };
                // The first tick is delayed too, so the text stays unchanged and enabled for the
                // first second.
                mHandler.postDelayed(mCountDownRunnable, 1000);
            }

            @Override
            public void onFailed(CusNetThrowable cusNetThrowable) {
                ToastUtil.show("获取手机验证码失败！");
            }
        });
    }

    private void login() {
        String phone = mEtPhone.getText().toString().trim();
        String code = mEtCode.getText().toString().trim();
        // Phone is checked before code, so an empty phone is reported even when the code is also
        // empty.
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.show("请输入手机号！");
            return;
        }
        if (TextUtils.isEmpty(code)) {
            ToastUtil.show("请输入验证码！");
            return;
        }
        LoginParam2 param = new LoginParam2();
        param.username = phone;
        param.code = code;
        param.rememberMe = "";
        UserAPIHelper.getIns().login2(param, new CusSub<LoginData>() {
            @Override
            public void onSuc(LoginData loginData) {
                // The login data is saved before MainActivity starts, so it can read it at once.
                UserDataManager.getIns().saveLoginData(loginData);
                startActivity(new Intent(getContext(), MainActivity.class));
                // Finishing the host activity takes the login screen out of the back stack.
                getActivity().finish();
            }

            @Override
            public void onFailed(CusNetThrowable cusNetThrowable) {
                ToastUtil.showByLong("登录验证失败！");
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this, pending ticks would keep updating mTvGetCode after the view is destroyed.
        // The null check covers the case where no code was ever requested.
        if (mCountDownRunnable != null) {
            mHandler.removeCallbacks(mCountDownRunnable);
        }
    }
}
