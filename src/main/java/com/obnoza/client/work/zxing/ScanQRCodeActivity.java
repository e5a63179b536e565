package com.obnoza.client.work.zxing;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.obnoza.client.R;
import com.obnoza.client.base.BaseActivity;
import com.obnoza.client.utils.ToastUtil;

/**
 * desc: 二维码扫描页面：相机预览帧交给 zxing 识别，识别到后显示结果（来自 uniApp 时交回并关闭）
 */
public class ScanQRCodeActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Opens the default camera when the preview surface exists, decodes frames one at a time, and
     * releases the camera as soon as a code is read.
     */
    private TextView mTvResult;
    private Camera mCamera;
    /**
     * One reader is reused for every frame. It is reset after each attempt.
     */
    private final QRCodeReader mReader = new QRCodeReader();

    @Override
    protected int getLayoutID() {
        return R.layout.activity_scan_qrcode;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        mTvResult = (TextView) findViewById(R.id.tv_scan_result);
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.sv_scan_preview);
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open() returns null when there is no back-facing camera. The resulting
            // NullPointerException falls into the catch below.
            mCamera = Camera.open();
            // Rotates the preview for a portrait screen. Frame data passed to onPreviewFrame is
            // not rotated.
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
            // A one-shot callback delivers a single frame. Each failed decode has to re-arm it.
            mCamera.setOneShotPreviewCallback(this);
        } catch (Exception e) {
            ToastUtil.show("无法打开相机！");
            closeCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releases the camera when the surface goes away, so the next surfaceCreated can open it
        // again.
        closeCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Uses the whole frame with no crop or mirroring. In the preview's YUV data, the first
        // width*height bytes are the luminance the source reads.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        String text;
        try {
            text = mReader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            //本帧未识别到二维码，取下一帧
            camera.setOneShotPreviewCallback(this);
            return;
        } finally {
            // Runs on both success and failure, so state from this frame does not affect the next
            // attempt.
            mReader.reset();
        }
        // The camera is closed before the result is handled, so no further frames arrive.
        closeCamera();
        // A uniApp request gets the text through its callback and the page closes. Otherwise the
        // text is shown here.
        if (ScanQRCodeHelper.getIns().toUniApp(text)) {
            finish();
        } else {
            mTvResult.setText(text);
        }
    }

    private void closeCamera() {
        if (mCamera != null) {
            // Also clears a pending one-shot callback before the camera is released.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
}
