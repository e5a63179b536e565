package com.obnoza.client.work.zxing;

import android.Manifest;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.obnoza.client.utils.ToastUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.dcloud.feature.sdk.DCUniMPJSCallback;

/**
 * desc: 二维码扫描辅助类
 */
public class ScanQRCodeHelper {

    /**
     * Type value that marks a scan as requested by uniApp.
     */
    public static final String TYPE_FROM_UNI_APP = "TYPE_FROM_UNI_APP";

    private static ScanQRCodeHelper mInstance;

    /** 来自 uniApp 的扫描：结果经回调交回 */
    private String mType;
    private DCUniMPJSCallback mCallback;

    public static ScanQRCodeHelper getIns() {
        if (mInstance == null) {
            synchronized (ScanQRCodeHelper.class) {
                if (mInstance == null) {
                    // Single shared instance. The pending type and callback therefore apply to the
                    // most recent scan request.
                    mInstance = new ScanQRCodeHelper();
                }
            }
        }
        return mInstance;
    }

    public void toScanQRCode(FragmentActivity activity) {
        // A plain scan clears any earlier uniApp type and callback, so its result stays on the
        // scan page.
        toScanQRCode(activity, null, null);
    }

    /**
     * 申请相机权限后打开扫描页面，来自 uniApp 时结果经回调交回
     */
    public void toScanQRCode(FragmentActivity activity, String type, DCUniMPJSCallback callback) {
        RxPermissions rxPermissions = new RxPermissions(activity);
        rxPermissions.request(Manifest.permission.CAMERA)
                .subscribe(isGranted -> {
                    if (isGranted) {
                        // Type and callback are stored only after the permission is granted. A
                        // denied request leaves the earlier ones in place.
                        mType = type;
                        mCallback = callback;
                        activity.startActivity(new Intent(activity, ScanQRCodeActivity.class));
                    } else {
                        ToastUtil.show("请允许权限后继续！");
                    }
                });
    }

    /**
     * 扫描结果：来自 uniApp 的交给回调并返回 true；否则返回 false，由扫描页显示
     */
    boolean toUniApp(String text) {
        // Both the uniApp type and a callback are required. Otherwise the caller shows the text
        // itself.
        if (!TYPE_FROM_UNI_APP.equals(mType) || mCallback == null) {
            return false;
        }
        mCallback.invoke(text);
        // The callback is dropped after one use, so only the first result is delivered. mType
        // stays set.
        mCallback = null;
        return true;
    }
}
