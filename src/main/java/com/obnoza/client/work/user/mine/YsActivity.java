package com.obnoza.client.work.user.mine;

import android.os.Bundle;

import com.obnoza.client.R;
import com.obnoza.client.base.BaseActivity;

/**
 * 隐私政策
 */
public class YsActivity extends BaseActivity {

    /**
     * The privacy policy content is entirely in the layout. init has nothing to prepare.
     */
    @Override
    protected int getLayoutID() {
        return R.layout.activity_ys;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
    }
}
