/*
 * Fingerprint login screen. It shows the saved username and, after FingerprintHelper reports a
 * successful scan, logs in with the saved LoginParam and opens MainActivity. It can also open the
 * login-method dialog, which offers both the verify-code and password options. lazyInit is the
 * only place mLoginParam is read, and reqLogin sends that same object, so lazyInit must have run
 * before a login request is made.
 */
package com.obnoza.client.work.user.login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.obnoza.client.R;
import com.obnoza.client.base.BaseFragment;
import com.obnoza.client.bean.user.login.LoginData;
import com.obnoza.client.bean.user.login.LoginParam;
import com.obnoza.client.net.function.user.UserAPIHelper;
import com.obnoza.client.net.retrofit.callback.CusNetThrowable;
import com.obnoza.client.net.retrofit.callback.CusSub;
import com.obnoza.client.work.helper.fingerprint.FingerprintHelper;
import com.obnoza.client.work.helper.fingerprint.IFingerprintCallback;
import com.obnoza.client.work.main.MainActivity;
import com.obnoza.client.work.user.UserDataManager;
import com.obnoza.client.work.user.login.helper.LoginHelper;

public class LoginFingerprintFragment extends BaseFragment {

    TextView mTvUsername;

    private LoginParam mLoginParam;

    /**
     * The arguments bundle is built by LoginHelper from the timeout flag, the same way the other
     * login fragments build theirs.
     */
    public static LoginFingerprintFragment newInstance(boolean isFromLoginTimeOut){
        Bundle bundle = LoginHelper.getIns().initFgtBundle(isFromLoginTimeOut);
        LoginFingerprintFragment loginFingerprintFragment = new LoginFingerprintFragment();
        loginFingerprintFragment.setArguments(bundle);
        return loginFingerprintFragment;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_login_fingerprint;
    }

    @Override
    protected void lazyInit() {
        Log.i("devlog", "lazyInit: ");
        // mLoginParam is assigned only here; its username is displayed, and reqLogin later sends
        // the whole object.
        mLoginParam = UserDataManager.getIns().getLoginParam();
        String username = mLoginParam.username;
        mTvUsername.setText(username);
    }

    /**
     * With TYPE_CHAGE_METHOD_IN_FINGERPRINT the dialog shows both alternative methods; tapping the
     * fingerprint icon starts a scan.
     */
    void onViewClick(View view){
        switch (view.getId()) {
            case R.id.ll_fingerprint_change_method:
                DialogLoginHelper.getIns().show(getContext(), DialogLoginHelper.TYPE_CHAGE_METHOD_IN_FINGERPRINT);
                break;

            case R.id.iv_login_fingerprint:
                fingerprintAuthticate();
                break;
        }

    }

    /**
     * Only onSuc is overridden, so a login request is made only after the helper reports a
     * successful scan.
     */
    private void fingerprintAuthticate() {
        FingerprintHelper.getIns().authenticate(new IFingerprintCallback() {
            @Override
            public void onSuc() {
                reqLogin();
            }
        });
    }

    private void reqLogin() {
        // On success the login data is saved before MainActivity starts, and the host activity is
        // finished so Back does not return to login. onFailed does nothing, so the user stays on
        // this screen.
        UserAPIHelper.getIns().login(mLoginParam, new CusSub<LoginData>() {
            @Override
            public void onSuc(LoginData loginData) {
                UserDataManager.getIns().saveLoginData(loginData);
                Intent intent = new Intent(getContext(), MainActivity.class);
                startActivity(intent);
                getActivity().finish();
            }

            @Override
            public void onFailed(CusNetThrowable cusNetThrowable) {}
        });
    }

}
