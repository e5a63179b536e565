/*
 * Username/password screen that also requires an SMS verify code. The user first requests a code,
 * which validates account and password and sends the password as a SHA-256 hash. The user then
 * submits the code to log in. The login button is enabled only while the protocol checkbox is
 * ticked and the relevant fields are filled; a TextWatcher and a checkbox listener added in
 * onActivityCreated drive this. A successful code request starts a one-second Handler countdown on
 * the get-code text, which onDestroyView cancels. ButterKnife binds the click handler in
 * onCreateView and is unbound in onDestroyView.
 */
package com.obnoza.client.work.user.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.obnoza.client.R;
import com.obnoza.client.base.BaseFragment;
import com.obnoza.client.bean.user.login.LoginByPhoneVerifyCodeParam;
import com.obnoza.client.bean.user.login.LoginByPhoneVerifyCodeParam2;
import com.obnoza.client.bean.user.login.LoginData;
import com.obnoza.client.bean.user.login.LoginParam;
import com.obnoza.client.bean.user.login.LoginParam2;
import com.obnoza.client.net.function.user.UserAPIHelper;
import com.obnoza.client.net.retrofit.callback.CusNetThrowable;
import com.obnoza.client.net.retrofit.callback.CusSub;
import com.obnoza.client.utils.BuildTypeUtil;
import com.obnoza.client.utils.StringUtil;
import com.obnoza.client.utils.ToastUtil;
import com.obnoza.client.utils.sharedPreferences.SPUtil;
import com.obnoza.client.work.main.MainActivity;
import com.obnoza.client.work.user.UserDataManager;
import com.obnoza.client.work.user.login.helper.LoginHelper;
import com.obnoza.client.work.user.utils.PasswordUtil;

import rx.Subscriber;

public class LoginUserNamePwdFragment extends BaseFragment {

    EditText mEtUsername;

    EditText mEtPwd;
    EditText mEtVerify;
    CheckBox cbProtocol;

    TextView tvProtocol;
    Button btnLoginLogin;
    Button tvCheckNet;
    LinearLayout llUsernamePwdChangeMethod;

    private Handler mHandler;
    TextView mTvGetVerifyCode;

    /**
     * mCountDownTime holds the seconds left. mCountDownRunnable is kept so onDestroyView can
     * remove it from mHandler.
     */
    private Runnable mCountDownRunnable;
    private final int COUNT_DOWN_TOTAL_TIME = 60;
    private final int COUNT_DOWN_TOTAL_TIME2 = 7;
    private int mCountDownTime;
    private int mCountDownTime2;
    Unbinder unbinder;

    public static LoginUserNamePwdFragment newInstance(boolean isFromLoginTimeOut) {
        Bundle bundle = LoginHelper.getIns().initFgtBundle(isFromLoginTimeOut);
        LoginUserNamePwdFragment loginUserNamePwdFragment = new LoginUserNamePwdFragment();
        loginUserNamePwdFragment.setArguments(bundle);
        return loginUserNamePwdFragment;
    }

    /**
     * Runs when LoginActivity hides or shows this fragment. The three inputs are cleared in both
     * directions, so leaving and returning starts with empty fields.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        mEtUsername.setText("");
        mEtPwd.setText("");
        mEtVerify.setText("");
    }

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_login_username_pwd2;
    }

    @Override
    protected void lazyInit() {
        // mHandler is created here, so the countdown in getPhoneVerifyCode depends on lazyInit
        // having run first.
        mHandler = new Handler();
        // Debug builds prefill a test username and show the server-toggle button.
        if (BuildTypeUtil.isDebug()) {
            mEtUsername.setText("testuser");
            tvCheckNet.setVisibility(View.VISIBLE);
        }
        // The button starts unclickable; only the listeners registered in onActivityCreated make
        // it clickable.
        btnLoginLogin.setClickable(false);
        btnLoginLogin.setBackgroundResource(R.drawable.shape_btn_bg_login);
    }

    @OnClick({R.id.btn_login_login, R.id.ll_username_pwd_change_method, R.id.tvProtocol, R.id.tv_check_net, R.id.tv_login_get_verify})
    void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_login_login:
                login();
                break;

            // 切换登录方式
            case R.id.ll_username_pwd_change_method:
                changeLoginMethod();
                break;

            // The braces give `intent` its own scope inside the switch; this opens the agreement
            // text screen.
            case R.id.tvProtocol:
                {
                    Intent intent = new Intent(getContext(), PreviewCreditContractActivity.class);
                    startActivity(intent);
                    break;
                }
            case R.id.tv_check_net:
                // Flips the stored "isTest" flag, which reads as true when unset. Example: the
                // first tap stores false, the next stores true.
                boolean isTest = SPUtil.getBoolean("isTest", true);
                SPUtil.putBoolean("isTest", !isTest);
                ToastUtil.show("服务器切换成功");
                break;

            case R.id.tv_login_get_verify:
                getPhoneVerifyCode();
                break;


            default:
                break;
        }
    }

    /**
     * Checks run in order — non-empty account, non-empty password, then password length through
     * PasswordUtil — and stop at the first failure with a toast. Only the SHA-256 hash of the
     * password is put in the request.
     */
    private void getPhoneVerifyCode() {
        String phone = mEtUsername.getText().toString();
        String pwd = mEtPwd.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.show("请输入登录账号！");
            return;
        }

        if (TextUtils.isEmpty(pwd)) {
            ToastUtil.show("请输入密码！");
            return;
        }

        if (!PasswordUtil.isPwdLengthAble(pwd)) {
            ToastUtil.show("密码长度不少于6位！");
            return;
        }

        String pwdSha256Str = PasswordUtil.encryptBySha256(pwd);

        LoginByPhoneVerifyCodeParam2 param = new LoginByPhoneVerifyCodeParam2();
        param.username = phone;
        param.password = pwdSha256Str;

        UserAPIHelper.getIns().getLoginPhoneVerifyCode2(param, new CusSub() {
            @Override
            public void onSuc(Object o) {

                // Countdown trace: it starts at 60, and each run decrements the count, shows it,
                // disables the text and reposts itself one second later. Run 1 shows "(59S)" and
                // run 60 shows "(0S)". Run 61 takes the else branch, re-enables the text and shows
                // the resend label, about 61 seconds after success.
                mCountDownTime = COUNT_DOWN_TOTAL_TIME;
                mCountDownRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (mCountDownTime > 0) {
                            mCountDownTime--;
                            mTvGetVerifyCode.setText("(" + String.valueOf(mCountDownTime) + "S)");
                            mTvGetVerifyCode.setEnabled(false);
                            mHandler.postDelayed(this, 1000);
                        } else {
                            mTvGetVerifyCode.setEnabled(true);
                            mTvGetVerifyCode.setText("重新发送");
                        }
                    }
                };
                mHandler.postDelayed(mCountDownRunnable, 1000);
            }

            @Override
            public void onFailed(CusNetThrowable cusNetThrowable) {
                ToastUtil.show("获取手机验证码失败！");
            }
        });
    }

    /**
     * Username and password are trimmed but the verify code is not. Validation matches
     * getPhoneVerifyCode, plus a non-empty code check. The request itself carries only the
     * username and code. loginParam, which holds the hashed password, is saved only after the
     * login succeeds.
     */
    private void login() {
        String username = mEtUsername.getText().toString().trim();
        String password = mEtPwd.getText().toString().trim();
        String verifyCode = mEtVerify.getText().toString();
        if (TextUtils.isEmpty(username)) {
            ToastUtil.show("请输入用户名！");
            return;
        }

        if (TextUtils.isEmpty(password)) {
            ToastUtil.show("请输入密码！");
            return;
        }

        if (!PasswordUtil.isPwdLengthAble(password)) {
            ToastUtil.show("密码长度不少于6位！");
            return;
        }

        if (TextUtils.isEmpty(verifyCode)) {
            ToastUtil.show("请输入验证码！");
            return;
        }

        String pwdSha256Str = PasswordUtil.encryptBySha256(password);
        LoginParam loginParam = new LoginParam();
        loginParam.username = username;
        loginParam.password = pwdSha256Str;

        LoginParam2 loginParam2 = new LoginParam2();
        loginParam2.username = username;
        loginParam2.rememberMe = "";
        loginParam2.code = verifyCode;

        LoginByPhoneVerifyCodeParam param = new LoginByPhoneVerifyCodeParam();
        param.username = username;
        param.code = verifyCode;
        // Plain rx Subscriber. onError logs the message and shows a long toast. onNext stores the
        // login data and the username/hash pair, starts MainActivity and finishes the host
        // activity.
        UserAPIHelper.getIns().loginByPhoneVerifyCode(param, new Subscriber<LoginData>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Log.i("ContentValues", "onError: e = " + e.getMessage());
                ToastUtil.showByLong("登录验证失败！");


            }

            @Override
            public void onNext(LoginData loginData) {
                UserDataManager.getIns().saveLoginData(loginData);
                UserDataManager.getIns().saveUserNamePwd(loginParam);
                Intent intent = new Intent(getContext(), MainActivity.class);
                startActivity(intent);
                getActivity().finish();
            }


        });
    }

    private void changeLoginMethod() {
        DialogLoginHelper.getIns().show(getContext(), DialogLoginHelper.TYPE_CHAGE_METHOD_IN_PASSWORD);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // The unbinder is kept so onDestroyView can release the binding made here.
        unbinder = ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Setting the count to 0 makes any run still pending take the else branch. Removing the
        // callback stops further posts once the views are destroyed. The null check covers the
        // case where no code was ever requested successfully.
        mCountDownTime = 0;
        if (mCountDownRunnable != null) {
            mHandler.removeCallbacks(mCountDownRunnable);
        }
        unbinder.unbind();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Acts only while the protocol box is ticked. Any code text makes the button clickable and
        // empty code text makes it unclickable; username and password are not checked here. When
        // the box is unticked, typing leaves the button as it was.
        mEtVerify.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (cbProtocol.isChecked()) {
                    if (charSequence.length() > 0) {
                        btnLoginLogin.setClickable(true);
                        btnLoginLogin.setBackgroundResource(R.drawable.shape_btn_bg_login_select);
                    } else {
                        btnLoginLogin.setClickable(false);
                        btnLoginLogin.setBackgroundResource(R.drawable.shape_btn_bg_login);
                    }

                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        cbProtocol.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                // Ticking enables the button only when username, password and code are all
                // non-empty after trimming. Unticking always disables it.
                if (isChecked) {
                    if (!StringUtil.isEmpty(mEtUsername.getText().toString().trim())
                            && !StringUtil.isEmpty(mEtPwd.getText().toString().trim())
                            && !StringUtil.isEmpty(mEtVerify.getText().toString().trim())
                    ) {
                        btnLoginLogin.setClickable(true);
                        btnLoginLogin.setBackgroundResource(R.drawable.shape_btn_bg_login_select);
                    } else {
                        btnLoginLogin.setClickable(false);
                        btnLoginLogin.setBackgroundResource(R.drawable.shape_btn_bg_login);
                    }

                } else {
                    btnLoginLogin.setClickable(false);
                    btnLoginLogin.setBackgroundResource(R.drawable.shape_btn_bg_login);
                }
            }
        });

        // Wraps the agreement titles in coloured font tags so that Html.fromHtml renders them
        // highlighted inside tvProtocol.
        String html_protocol = "我已阅读并同意《示例服务隐私协议》和《示例服务隐私协议》".replace("《示例服务隐私协议》", "<font color='#409EFF'>《示例服务隐私协议》</font>");
        String html_protocol2 = html_protocol.replace("《示例服务隐私协议》", "<font color='#409EFF'>《示例服务隐私协议》</font>");
        tvProtocol.setText(Html.fromHtml(html_protocol2));

    }
}
