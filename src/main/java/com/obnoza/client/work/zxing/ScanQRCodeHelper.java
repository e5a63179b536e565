package com.obnoza.client.work.zxing;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import io.dcloud.feature.sdk.DCUniMPJSCallback;

/**
 * desc: 二维码扫描辅助类
 */
public class ScanQRCodeHelper {

    public static final String TYPE_FROM_UNI_APP = "TYPE_FROM_UNI_APP";

    private static ScanQRCodeHelper mInstance;

    /** 来自 uniApp 的扫描：结果经回调交回 */
    private String mType;
    private DCUniMPJSCallback mCallback;

    public static ScanQRCodeHelper getIns() {
        if (mInstance == null) {
            synchronized (ScanQRCodeHelper.class) {
                if (mInstance == null) {
                    mInstance = new ScanQRCodeHelper();
                }
            }
        }
        return mInstance;
    }

    public void toScanQRCode(FragmentActivity activity) {
        toScanQRCode(activity, null, null);
    }

    public void toScanQRCode(FragmentActivity activity, String type, DCUniMPJSCallback callback) {
        mType = type;
        mCallback = callback;
        activity.startActivity(new Intent(activity, ScanQRCodeActivity.class));
    }
}
