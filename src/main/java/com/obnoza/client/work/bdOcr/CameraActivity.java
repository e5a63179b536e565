package com.obnoza.client.work.bdOcr;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obnoza.client.MyApp;
import com.obnoza.client.R;
import com.obnoza.client.base.BaseActivity;
import com.obnoza.client.bean.bd.BdOcrResultBean;
import com.obnoza.client.net.function.bdOcr.BdOcrApiHelper;
import com.obnoza.client.net.retrofit.callback.CusNetThrowable;
import com.obnoza.client.net.retrofit.callback.CusSub;
import com.obnoza.client.utils.ToastUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import io.dcloud.feature.sdk.DCUniMPJSCallback;

/**
 * desc: 百度 Ocr 拍照识别页面：相机拍照，再按识别类型请求百度识别（需要由 license 获取的 access token），
 * 结果（或错误）以 BdOcrResultBean 的 json 交回 uniApp
 */
public class CameraActivity extends BaseActivity implements SurfaceHolder.Callback {

    private static final String EXTRA_TASK_TYPE = "EXTRA_TASK_TYPE";

    /** 回调不能放进 Intent，静态持有 */
    private static DCUniMPJSCallback sUniMPJSCallback;

    private String mTaskType;
    private Camera mCamera;

    public static void show(FragmentActivity activity, String taskType, DCUniMPJSCallback uniMPJSCallback) {
        // A later show replaces this callback, so only the latest caller gets a result.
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
        mTaskType = getIntent().getStringExtra(EXTRA_TASK_TYPE);
        ((SurfaceView) findViewById(R.id.sv_camera_preview)).getHolder().addCallback(this);
        findViewById(R.id.btn_camera_take).setOnClickListener(v -> {
            if (mCamera != null) {
                // Disabled so a second tap cannot take another picture while one is pending. It is
                // not re-enabled, because the activity finishes afterwards.
                v.setEnabled(false);
                mCamera.takePicture(null, null, (data, camera) -> {
                    // The camera is released before recognition, which may take some time.
                    closeCamera();
                    recognise(data);
                });
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera = Camera.open();
            // Turns the preview 90 degrees for portrait use.
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (Exception e) {
            ToastUtil.show("无法打开相机！");
            // Releases a camera that opened but then failed later in setup.
            closeCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // closeCamera does nothing if the camera was already released after capture or failure.
        closeCamera();
    }

    private void closeCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * 识别前需要 access token（MyApp 启动时由 license 获取），没有时再获取一次
     */
    private void recognise(byte[] jpeg) {
        // A cached token is used as it is; only a missing one triggers a new fetch.
        if (MyApp.token != null) {
            request(jpeg);
            return;
        }
        OCR.getInstance(this).initAccessToken(new OnResultListener<AccessToken>() {
            @Override
            public void onResult(AccessToken result) {
                MyApp.token = result.getAccessToken();
                // The listener may run off the main thread, so both the request and the failure
                // path switch back to it.
                runOnUiThread(() -> request(jpeg));
            }

            @Override
            public void onError(OCRError error) {
                runOnUiThread(() -> fail(error.getErrorCode(), error.getMessage()));
            }
        }, getApplicationContext());
    }

    /**
     * 百度 iOCR 识别：每种识别类型对应同名模板
     */
    private void request(byte[] jpeg) {
        Map<String, String> params = new HashMap<>();
        // NO_WRAP keeps the base64 text on a single line.
        params.put("image", Base64.encodeToString(jpeg, Base64.NO_WRAP));
        // The task type is sent as the template id.
        params.put("templateSign", mTaskType);
        BdOcrApiHelper.getIns().getRecognise(params, MyApp.token, new CusSub<JsonObject>() {
            @Override
            public void onSuc(JsonObject json) {
                // A non-zero error_code inside an otherwise successful response is still treated
                // as a failure.
                if (json.has("error_code") && json.get("error_code").getAsInt() != 0) {
                    fail(json.get("error_code").getAsInt(), json.get("error_msg").getAsString());
                    return;
                }
                // Keeps the service's field order; a repeated word_name keeps the last word.
                Map<String, String> words = new LinkedHashMap<>();
                for (JsonElement ret : json.getAsJsonObject("data").getAsJsonArray("ret")) {
                    words.put(ret.getAsJsonObject().get("word_name").getAsString(), ret.getAsJsonObject().get("word").getAsString());
                }
                toUniApp("success", words);
            }

            @Override
            public void onFailed(CusNetThrowable cusNetThrowable) {
                // -1 marks network or request failures, as distinct from the service's own error
                // codes.
                fail(-1, cusNetThrowable.getMessage());
            }
        });
    }

    private void fail(int errorCode, String errorMsg) {
        ToastUtil.show("识别失败：" + errorMsg);
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("error_code", errorCode);
        error.put("error_msg", errorMsg);
        toUniApp("fail", error);
    }

    /**
     * status is "success" or "fail", and data holds either the recognised words or the error code
     * and message.
     */
    private <T> void toUniApp(String status, T data) {
        BdOcrResultBean<T> result = new BdOcrResultBean<>();
        result.status = status;
        result.data = data;
        if (sUniMPJSCallback != null) {
            sUniMPJSCallback.invoke(new Gson().toJson(result));
            // Cleared so each show delivers at most one result.
            sUniMPJSCallback = null;
        }
        // Finishes even when no callback is waiting.
        finish();
    }
}
