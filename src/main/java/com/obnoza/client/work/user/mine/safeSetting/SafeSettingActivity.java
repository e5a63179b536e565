package com.obnoza.client.work.user.mine.safeSetting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;

import com.obnoza.client.R;
import com.obnoza.client.base.BaseActivity;
import com.obnoza.client.utils.ToastUtil;
import com.obnoza.client.work.helper.fingerprint.FingerprintHelper;
import com.obnoza.client.work.user.UserDataManager;
import com.obnoza.client.work.user.mine.modifyPwd.ModifyPwdActivity;

/**
 * 安全设置：修改密码、指纹登录开关
 */
public class SafeSettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Reflects the stored fingerprint setting. It changes only together with a save.
     */
    private Switch mSwFingerprint;

    @Override
    protected int getLayoutID() {
        return R.layout.activity_safe_setting;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // Clicks are taken on the rows, not the switch, so the switch changes only through
        // switchFingerprint.
        findViewById(R.id.ll_safe_setting_modify_pwd).setOnClickListener(this);
        findViewById(R.id.ll_safe_setting_fingerprint).setOnClickListener(this);
        mSwFingerprint = (Switch) findViewById(R.id.sw_safe_setting_fingerprint);
        // Starts from the saved status, so a later isChecked() tells whether fingerprint login is
        // currently on.
        mSwFingerprint.setChecked(UserDataManager.getIns().getFingerprintStatus());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_safe_setting_modify_pwd:
                startActivity(new Intent(this, ModifyPwdActivity.class));
                break;

            case R.id.ll_safe_setting_fingerprint:
                switchFingerprint();
                break;
            default:
                break;
        }
    }

    /**
     * 关闭直接保存；开启需设备支持指纹，并验证指纹成功后保存
     */
    private void switchFingerprint() {
        // Turning it off needs no verification. The status is saved first, then the switch is
        // updated.
        if (mSwFingerprint.isChecked()) {
            UserDataManager.getIns().saveFingerprintStatus(false);
            mSwFingerprint.setChecked(false);
            return;
        }

        // Leaves the switch off when the device cannot use fingerprints.
        if (!FingerprintHelper.getIns().isSupportFingerprint()) {
            ToastUtil.show("设备不支持指纹识别，或未录入指纹、未设置锁屏密码");
            return;
        }

        ToastUtil.show("请验证指纹");
        // Saving and checking happen only in the success callback. If verification never succeeds,
        // the setting stays off.
        FingerprintHelper.getIns().authenticate(() -> {
            UserDataManager.getIns().saveFingerprintStatus(true);
            mSwFingerprint.setChecked(true);
            ToastUtil.show("指纹登录已开启");
        });
    }
}
