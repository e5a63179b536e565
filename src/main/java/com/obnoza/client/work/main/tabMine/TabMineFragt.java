/*
 * Holds the "mine" tab, which shows the app version, the user's greeting and phone number, and
 * routes four clickable rows. lazyInit sets the version text and requests account data; on success
 * it fills the name and phone and stores the AccountBean in UserDataManager. The click handler
 * opens safety settings, version update, YsActivity, or logs out. Logout clears the fingerprint
 * flag and the login message, opens LoginActivity, and finishes the host activity so Back cannot
 * return here.
 */
package com.obnoza.client.work.main.tabMine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obnoza.client.R;
import com.obnoza.client.base.BaseFragment;
import com.obnoza.client.bean.user.account.AccountBean;
import com.obnoza.client.net.function.user.UserAPIHelper;
import com.obnoza.client.utils.DeviceInfoUtil;
import com.obnoza.client.utils.sharedPreferences.SPUtil;
import com.obnoza.client.work.user.UserDataManager;
import com.obnoza.client.work.user.login.LoginActivity;
import com.obnoza.client.work.user.mine.YsActivity;
import com.obnoza.client.work.user.mine.safeSetting.SafeSettingActivity;
import com.obnoza.client.work.user.mine.versionUpdate.VersionUpdateActivity;

import butterknife.BindView;
import butterknife.OnClick;
import rx.Subscriber;

public class TabMineFragt extends BaseFragment {
    /**
     * Arguments are an empty bundle; the fragment reads nothing from them.
     */
    public static TabMineFragt newInstance() {
        Bundle args = new Bundle();
        TabMineFragt fragment = new TabMineFragt();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_main_tab_mine;
    }

    @Override
    protected void lazyInit() {
        // 获取版本号
        String versionName = DeviceInfoUtil.getVersionName();
        // For example, a version name of 1.2.0 displays as v1.2.0.
        versionName = "v" + versionName;
        mTvVersion.setText(versionName);

        // onError and onCompleted do nothing, so on failure the name and phone keep whatever text
        // the layout gives them.
        UserAPIHelper.getIns().getAccountData(new Subscriber<AccountBean>() {

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(AccountBean accountBean) {
                // Appends a full-width comma and a greeting to the account name.
                mTvUserName.setText(accountBean.getName() + "，您好！");
                mTvUserPhone.setText(accountBean.getMobile());
                // Stores the account in the UserDataManager singleton so other screens can read
                // it.
                UserDataManager.getIns().setAccountBean(accountBean);
            }
        });
    }

    @OnClick({R.id.ll_tab_mine_safe_setting, R.id.ll_tab_mine_version_upgrade, R.id.ll_tab_mine_zc, R.id.btn_tab_mine_login_out})
    void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.ll_tab_mine_safe_setting:
                safeSetting();
                break;

            case R.id.ll_tab_mine_version_upgrade:
                versionUpgrade();
                break;

            case R.id.btn_tab_mine_login_out:
                loginOut();
                break;

            case R.id.ll_tab_mine_zc:
                Intent i = new Intent(getContext(), YsActivity.class);
                startActivity(i);
                break;
        }
    }

    private void versionUpgrade() {
        Intent i = new Intent(getContext(), VersionUpdateActivity.class);
        startActivity(i);
    }

    private void safeSetting() {
        Intent i = new Intent(getContext(), SafeSettingActivity.class);
        startActivity(i);
    }

    private void loginOut() {
        // Both stored login states are cleared before LoginActivity opens.
        UserDataManager.getIns().saveFingerprintStatus(false);
        UserDataManager.getIns().cleanLoginMessage();
        Intent i = new Intent(getContext(), LoginActivity.class);
        startActivity(i);
        // Finishing the host activity removes this tab screen from the back stack.
        getActivity().finish();
    }

    @BindView(R.id.tv_tab_mine_user_name)
    TextView mTvUserName;
    @BindView(R.id.tv_tab_mine_user_phone)
    TextView mTvUserPhone;
    @BindView(R.id.tv_tab_mine_version)
    TextView mTvVersion;
}
