package com.obnoza.client.work.zxing;

import android.os.Bundle;

import com.obnoza.client.R;
import com.obnoza.client.base.BaseActivity;

/**
 * desc: 二维码扫描页面
 */
public class ScanQRCodeActivity extends BaseActivity {

    @Override
    protected int getLayoutID() {
        return R.layout.activity_scan_qrcode;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
    }
}
