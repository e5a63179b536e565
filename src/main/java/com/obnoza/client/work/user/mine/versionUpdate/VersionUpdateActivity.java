package com.obnoza.client.work.user.mine.versionUpdate;

import android.os.Bundle;

import com.obnoza.client.R;
import com.obnoza.client.base.BaseActivity;

/**
 * 版本更新
 */
public class VersionUpdateActivity extends BaseActivity {

    @Override
    protected int getLayoutID() {
        return R.layout.activity_version_update;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
    }
}
