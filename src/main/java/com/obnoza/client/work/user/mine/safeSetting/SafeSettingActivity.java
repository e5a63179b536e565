package com.obnoza.client.work.user.mine.safeSetting;

import android.os.Bundle;

import com.obnoza.client.R;
import com.obnoza.client.base.BaseActivity;

/**
 * 安全设置
 */
public class SafeSettingActivity extends BaseActivity {

    @Override
    protected int getLayoutID() {
        return R.layout.activity_safe_setting;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
    }
}
