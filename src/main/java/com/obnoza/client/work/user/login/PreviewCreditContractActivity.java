package com.obnoza.client.work.user.login;

import android.os.Bundle;

import com.obnoza.client.R;
import com.obnoza.client.base.BaseActivity;

/**
 * 服务与隐私协议
 */
public class PreviewCreditContractActivity extends BaseActivity {

    /**
     * Everything on this screen comes from the layout. Nothing is set up at runtime.
     */
    @Override
    protected int getLayoutID() {
        return R.layout.activity_preview_credit_contract;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
    }
}
