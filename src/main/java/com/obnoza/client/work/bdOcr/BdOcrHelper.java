/*
 * A lazily created singleton that asks for camera and storage-read permissions through
 * RxPermissions. When they are granted, it opens CameraActivity with the task type and an optional
 * uniApp callback. When they are denied, it shows a toast.
 */
package com.obnoza.client.work.bdOcr;

import android.Manifest;
import android.support.v4.app.FragmentActivity;

import com.obnoza.client.utils.ToastUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.dcloud.feature.sdk.DCUniMPJSCallback;

/**
 * desc: 百度 Ocr 识别辅助类
 */
public class BdOcrHelper {

    private static BdOcrHelper mInstance;

    public static BdOcrHelper getIns() {
        // Double-checked creation: the class lock is taken only while no instance exists yet.
        if (mInstance == null) {
            synchronized (BdOcrHelper.class) {
                if (mInstance == null)
                    mInstance = new BdOcrHelper();
            }
        }
        return mInstance;
    }

    public void toBdOcrCode(FragmentActivity activity, String taskType) {
        toBdOcrCode(activity, taskType, null);
    }

    /**
     * 申请相机和存储权限后打开识别页面，可通过回调向uniApp传输结果
     */
    public void toBdOcrCode(FragmentActivity activity, String taskType, DCUniMPJSCallback uniMPJSCallback) {
        RxPermissions rxPermissions = new RxPermissions(activity);
        rxPermissions.request(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(isGranted -> {
                    // request emits one combined value, which is true only if every requested
                    // permission is granted.
                    if (isGranted) {
                        CameraActivity.show(activity, taskType, uniMPJSCallback);
                    } else {
                        ToastUtil.show("请允许权限后继续！");
                    }
                });
    }

}
