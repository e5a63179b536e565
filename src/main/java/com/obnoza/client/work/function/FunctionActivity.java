/*
 * An activity that only returns activity_function as its layout ID and does nothing in init.
 */
package com.obnoza.client.work.function;

import android.os.Bundle;

import com.obnoza.client.R;
import com.obnoza.client.base.BaseActivity;

/**
 * desc: 功能页面
 */
public class FunctionActivity extends BaseActivity {

    @Override
    protected int getLayoutID() {
        return R.layout.activity_function;
    }

    @Override
    protected void init(Bundle savedInstanceState) {

    }
}
