package com.obnoza.client.work.bdOcr;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.obnoza.client.R;
import com.obnoza.client.base.BaseActivity;

import io.dcloud.feature.sdk.DCUniMPJSCallback;

/**
 * desc: 百度 Ocr 拍照识别页面
 */
public class CameraActivity extends BaseActivity {

    private static final String EXTRA_TASK_TYPE = "EXTRA_TASK_TYPE";

    /** 回调不能放进 Intent，静态持有 */
    private static DCUniMPJSCallback sUniMPJSCallback;

    public static void show(FragmentActivity activity, String taskType, DCUniMPJSCallback uniMPJSCallback) {
        sUniMPJSCallback = uniMPJSCallback;
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.putExtra(EXTRA_TASK_TYPE, taskType);
        activity.startActivity(intent);
    }

    @Override
    protected int getLayoutID() {
        return R.layout.activity_camera;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
    }
}
